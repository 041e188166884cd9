// Stand-in for Paper's Bukkit: the console is the only player and holds every permission
package org.bukkit;

import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final BukkitScheduler scheduler = new BukkitScheduler();

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static void broadcast(Component message, String permission) {
        Logger.getLogger("Server").info(((TextComponent) message).content());
    }
}
