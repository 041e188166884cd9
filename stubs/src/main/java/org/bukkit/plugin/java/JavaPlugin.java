// Stand-in for Paper's JavaPlugin: its files are in plugins/<name>/ under the working directory
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
    private final Map<String, Object> description = new Yaml().load(this.getClass().getClassLoader().getResourceAsStream("plugin.yml"));
    private final File configFile = new File(new File("plugins", this.getName()), "config.yml");
    private boolean enabled;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return (String) this.description.get("name");
    }

    public PluginMeta getPluginMeta() {
        return new PluginMeta(this.description);
    }

    public Logger getLogger() {
        return Logger.getLogger(this.getName());
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) this.onEnable();
        else this.onDisable();
    }

    public void saveDefaultConfig() throws IOException {
        if (this.configFile.exists()) return;
        this.configFile.getParentFile().mkdirs();
        try (InputStream defaults = this.getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(defaults, this.configFile.toPath());
        }
    }

    /**
     * Unlike Bukkit, which caches the config and fills missing keys from the jar's config.yml,
     * this rereads the file on each call without defaults and throws if it is absent.
     */
    public FileConfiguration getConfig() throws IOException {
        try (FileReader reader = new FileReader(this.configFile)) {
            return new FileConfiguration(new Yaml().load(reader));
        }
    }
}
