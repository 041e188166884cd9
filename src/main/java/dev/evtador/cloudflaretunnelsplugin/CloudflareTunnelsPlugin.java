/*
 * Keeps a cloudflared tunnel process running beside a Paper/Bukkit server. On enable, the config
 * values are read into a record, and the binary for the configured version is downloaded into a
 * cache directory if it is absent. That binary is then started with the tunnel token, and its exit
 * handler may respawn it, either at once or after a delay run through the server scheduler. On
 * disable, shouldRun is cleared so the exit handler stops respawning, and pkill ends cloudflared
 * children of this JVM. The shouldRun and isBrokenState flags refuse a new enable when the
 * previous run was not torn down.
 */
package dev.evtador.cloudflaretunnelsplugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class CloudflareTunnelsPlugin extends JavaPlugin implements Listener {
    /**
     * Set true just before the first spawn and false at the start of onDisable; the exit handler
     * reads it to decide whether to restart.
     */
    private boolean shouldRun = false;
    /**
     * Set only when pkill fails; after that, every onEnable call on this instance throws.
     */
    private boolean isBrokenState = false;

    private Process exec(String[] cmdline) {
        try {
            // Stderr is merged into stdout and both are discarded, since cloudflared writes its
            // own log through --logfile.
            return new ProcessBuilder(cmdline).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            // Hide the tunnel token before the command line is logged
            String[] shown = cmdline.clone();
            // The bound i + 1 < length keeps shown[i + 1] in range, so a trailing "--token" with
            // no value is left as is.
            for (int i = 0; i + 1 < shown.length; i++) {
                if ("--token".equals(shown[i])) shown[i + 1] = "***";
            }
            logError("Failed to execute command: " + String.join(" ", shown), e);
            return null;
        }
    }

    private File getCacheDir() {
        // The relative path resolves against the server process's working directory.
        File file = new File("cloudflared-cache");
        if (!file.exists()) file.mkdirs();
        // Throws if the name is taken by a file, or if mkdirs could not create the directory.
        if (!file.isDirectory()) throw new RuntimeException("cloudflared-cache is not a directory");
        return file;
    }

    private File getOrMakeCloudflaredExecutable(Configuration config) {
        // Binaries are cached per version, so changing download.version fetches a new file while
        // old ones stay.
        File file = new File(getCacheDir(), "cloudflared-" + config.version);
        // An existing file is reused without checking its content; failed downloads are deleted so
        // they are not reused.
        if (file.exists() && file.isFile()) return file;
        if (file.exists() && file.isDirectory()) throw new RuntimeException("cloudflared-" + config.version + " is a directory");
        // The download URL template contains a VERSION placeholder
        if (!downloadFile(config.downloadUrlTemplate.replace("VERSION", config.version), file) || !file.exists() || !file.isFile()) throw new RuntimeException("Failed to download cloudflared-" + config.version);
        if (!file.setExecutable(true)) throw new RuntimeException("Failed to make cloudflared-" + config.version + " executable");
        return file;
    }

    private boolean downloadFile(String urlString, File where) {
        getLogger().info("Downloading cloudflared, please wait (from " + urlString + ")");
        URL url;
        try {
            // URI.create throws an unchecked IllegalArgumentException on bad syntax; either
            // failure reaches the catch in onEnable.
            url = URI.create(urlString).toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        try (
                ReadableByteChannel bytes = Channels.newChannel(url.openStream());
                FileOutputStream outputStream = new FileOutputStream(where);
        ) {
            // Writes from position 0 with a count of Long.MAX_VALUE, which in effect copies the
            // blocking stream until it ends.
            outputStream.getChannel().transferFrom(bytes, 0, Long.MAX_VALUE);
            getLogger().info("Downloaded cloudflared");
            return true;
        } catch (IOException e) {
            logError(null, e);
            where.delete();
            return false;
        }
    }

    private Process spawnCloudflared(Configuration config) {
        File cloudflared = getOrMakeCloudflaredExecutable(config);
        // Copied into an ArrayList because List.of is immutable and a flag may be appended.
        ArrayList<String> args = new ArrayList<>(List.of(
                cloudflared.getPath(),
                "tunnel",
                "--loglevel", config.logLevel,
                "--logfile", new File("cloudflared.log").getPath(),
                "--no-autoupdate",
                "run",
                "--token", config.token
        ));
        if (config.disableCertCheck) args.add("--no-tls-verify");
        return exec(args.toArray(String[]::new));
    }

    public void onEnable() {
        try {
            // Either flag still being set means the earlier enable/disable cycle did not finish
            // cleanly.
            if (this.isBrokenState || this.shouldRun) {
                throw new RuntimeException("Please restart (not reload!) the server, broken state detected.");
            }
            // Writes the bundled config.yml only when none exists yet.
            this.saveDefaultConfig();
            if (!this.getConfig().getBoolean("installed")) {
                throw new RuntimeException("Please configure this plugin and set 'installed: true' before starting the server");
            }

            // Missing keys come back as null strings, false or 0.
            var config = new Configuration(
                    this.getConfig().getString("download.url"),
                    this.getConfig().getString("download.version"),
                    this.getConfig().getString("token"),
                    this.getConfig().getBoolean("restart.auto-restart"),
                    this.getConfig().getInt("restart.interval-seconds"),
                    this.getConfig().getBoolean("notify-ops-on-exit"),
                    this.getConfig().getString("log-level"),
                    this.getConfig().getBoolean("disable-tls")
            );

            // Set before spawning so that an early exit already sees it true and may restart.
            this.shouldRun = true;
            this.cloudflaredLoop(config);
        } catch (Exception e) {
            this.logError("An exception occured in onEnable. Stopping plugin.", e);
            // Disabling from inside onEnable runs onDisable in JavaPlugin; if shouldRun was never
            // set, that only logs a warning.
            this.setEnabled(false);
        }
    }

    private void cloudflaredLoop(Configuration config) {
        this.getLogger().info("Spawning cloudflared...");
        var process = this.spawnCloudflared(config);

        // onExit completes on a thread outside the server's main thread, so this handler runs
        // there.
        process.onExit().thenRun(() -> {
            this.getLogger().info("Cloudflared exiting with code " + process.exitValue());
            // False when onDisable is stopping the tunnel, so the kill does not trigger a respawn.
            if (!this.shouldRun) return;
            if (!config.autoRestart) {
                this.getLogger().info("Not restarting automatically (feature disabled)");
                if (config.notifyOps) Bukkit.broadcast(Component.text("Cloudflared died. Not restarting."), "bukkit.broadcast.admin");
                return;
            }
            if (config.notifyOps) Bukkit.broadcast(Component.text("Cloudflared died, restarting..."), "bukkit.broadcast.admin");
            // For example, 15 seconds becomes 15 * 20 = 300 ticks.
            if (config.restartInterval > 0) {
                this.getLogger().info("Restarting automatically in " + config.restartInterval + " seconds");
                // Seconds converted to server ticks (20 per second)
                Bukkit.getScheduler().runTaskLater(this, () -> this.cloudflaredLoop(config), config.restartInterval * 20L);
            } else {
                this.getLogger().info("Restarting automatically now");
                // An interval of zero or less respawns at once on this exit-handler thread.
                this.cloudflaredLoop(config);
            }
        }).exceptionally(e -> {
            // Receives exceptions thrown inside the handler, such as a spawn or download failure
            // during a restart.
            this.logError(null, (Exception) e);
            return null;
        });
    }

    public void onDisable() {
        try {
            if (!this.shouldRun) {
                this.getLogger().warning("shouldRun is false, assuming cloudflared is not running. Check for errors above!");
                return;
            }

            this.shouldRun = false;

            // -P limits matches to direct children of this JVM named cloudflared, so other
            // cloudflared processes on the host are untouched; pkill also exits non-zero when
            // nothing matched.
            Process process = this.exec(new String[]{"pkill", "-P", String.valueOf(ProcessHandle.current().pid()), "cloudflared"});
            int result;
            try {
                result = process.waitFor();
            } catch (InterruptedException e) {
                this.logError(null, e);
                // An interrupted wait is treated like a failed kill.
                result = 1;
            }
            if (result != 0) {
                // Marks the state as broken so later enables are refused.
                this.isBrokenState = true;
                throw new RuntimeException("Failed to stop cloudflared");
            }
            this.getLogger().info("Stopped cloudflared");
        } catch (Exception e) {
            this.logError("An exception occured in onDisable. Cloudflared may not have stopped properly.", e);
        }
    }

    private void logError(String message, Exception e) {
        var authors = String.join(", ", this.getPluginMeta().getAuthors());
        var repo = this.getPluginMeta().getWebsite();
        Logger logger = this.getLogger();
        logger.severe("--------------------------------------");
        logger.severe("An error has occured in " + this.getName() + ":");
        if (message != null) logger.severe(message);
        if (message != null) logger.severe("--- More details:");
        logger.severe(e.getClass().getName() + ": " + e.getMessage());
        logger.severe("");
        // The stack is logged frame by frame through the plugin logger; cause chains are not
        // printed.
        for (StackTraceElement element : e.getStackTrace()) {
            logger.severe("\t at " + element.toString());
        }
        logger.severe("");
        logger.severe("If this is a bug, please report it to author(s) " + authors + " at " + repo);
        logger.severe("--------------------------------------");
    }

    /**
     * Values are read once per enable, and every restart reuses this instance, so config edits
     * take effect only after a new enable.
     */
    private record Configuration(String downloadUrlTemplate, String version, String token, boolean autoRestart, int restartInterval, boolean notifyOps, String logLevel, boolean disableCertCheck) {
    }
}
