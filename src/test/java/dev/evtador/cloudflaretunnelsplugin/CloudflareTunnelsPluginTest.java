/*
 * Tests load the plugin through the stub server's Main.load with a config.yml written under
 * plugins/CloudflareTunnelsPlugin. They then check messages caught on the root logger, files in
 * the working directory and the JVM's child processes. setUp deletes the plugin files, the
 * cloudflared-cache directory and cloudflared.log, and tearDown waits for every child process to
 * exit. Tests clear the shared LOG buffer before waiting for text that must be new.
 */
package dev.evtador.cloudflaretunnelsplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.craftbukkit.Main;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CloudflareTunnelsPluginTest {
    private static final String STAND_IN = "file:../../stubs/cloudflared?VERSION";
    /**
     * Base64 of a JSON object whose t field is tunnel-7; that id must reach cloudflared.log as
     * tunnelID=tunnel-7, and the encoded text must never appear in the log.
     */
    private static final String TOKEN = Base64.getEncoder().encodeToString("{\"t\":\"tunnel-7\"}".getBytes());
    /**
     * StringBuffer is synchronized, so appends from other threads cannot interleave with the test
     * thread's reads.
     */
    private static final StringBuffer LOG = new StringBuffer();

    static {
        // Registered once, on the root logger, so it catches the plugin's logger and the "Server"
        // broadcasts alike; getMessage keeps the raw, unformatted text.
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord record) {
                LOG.append(record.getMessage()).append('\n');
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // waitFor makes the deletion finish before the test runs, so each test starts with no
        // config, no cached binary and no old log.
        new ProcessBuilder("rm", "-rf", "plugins", "cloudflared-cache", "cloudflared.log").start().waitFor();
        LOG.setLength(0);
    }

    @After
    public void tearDown() throws Exception {
        // Fails the test if child processes are still alive after about 10 s, so none outlive it
        // into the next setUp.
        await(() -> ProcessHandle.current().children().count() == 0);
    }

    private JavaPlugin start(String url, String token, boolean autoRestart) throws Exception {
        new File("plugins/CloudflareTunnelsPlugin").mkdirs();
        // Written before load, so saveDefaultConfig finds the file and keeps it; installed: true
        // lets the plugin go past its first-start wait.
        Files.writeString(Path.of("plugins/CloudflareTunnelsPlugin/config.yml"), "installed: true\ntoken: '" + token
                + "'\ndownload: {url: '" + url + "', version: 2024.12.2}\nrestart: {auto-restart: " + autoRestart
                + ", interval-seconds: 1}\nnotify-ops-on-exit: true\nlog-level: debug\ndisable-tls: true\n");
        return Main.load(this.getClass().getClassLoader());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s in all, then asserts once more so that a
        // condition that never held fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private static boolean logged(String text) {
        return LOG.toString().contains(text);
    }

    @Test
    public void firstStartWritesTheConfigAndWaitsForInstalled() throws Exception {
        JavaPlugin plugin = Main.load(this.getClass().getClassLoader());
        assertTrue(new File("plugins/CloudflareTunnelsPlugin/config.yml").isFile());
        assertTrue(logged("set 'installed: true'"));
        assertFalse(plugin.isEnabled());
    }

    @Test
    public void tunnelRunsFromTheCachedDownloadAndStops() throws Exception {
        // Reading it fails, as a broken download does
        this.start("file:/proc/self/mem", TOKEN, true);
        assertFalse(new File("cloudflared-cache/cloudflared-2024.12.2").exists());
        // Another tunnel, which the stop leaves alone
        new ProcessBuilder("sh", "-c", "ln -s /bin/sleep plugins/cloudflared; (plugins/cloudflared 3 && touch plugins/kept) >/dev/null &").start();
        JavaPlugin plugin = this.start(STAND_IN, TOKEN, true);
        assertTrue(logged("Downloading"));
        assertTrue(new File("cloudflared-cache/cloudflared-2024.12.2").canExecute());
        await(() -> new File("cloudflared.log").length() > 0);
        // Expects the tunnel id from TOKEN, plus the debug log level and the disabled TLS check
        // from the config written by start.
        assertTrue(Files.readString(Path.of("cloudflared.log")).contains("tunnelID=tunnel-7 loglevel=debug tlsVerify=off"));
        plugin.setEnabled(false);
        assertTrue(logged("Stopped cloudflared"));
        await(() -> ProcessHandle.current().children().count() == 0);
        // The wait allows about 10 s, longer than the 3 s sleep, so this holds once that process
        // ends on its own.
        await(() -> new File("plugins/kept").exists());
        LOG.setLength(0);
        plugin.setEnabled(true);
        assertTrue(logged("Spawning cloudflared"));
        // Re-enabling reuses the executable already in cloudflared-cache, so nothing is downloaded
        // a second time.
        assertFalse(logged("Downloading"));
        plugin.setEnabled(false);
    }

    @Test
    public void deadTunnelIsRestartedOrReported() throws Exception {
        JavaPlugin plugin = this.start(STAND_IN, TOKEN, true);
        // Kills every child of the JVM; with auto-restart on, the plugin must notice this and
        // spawn again.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        await(() -> logged("Cloudflared died, restarting..."));
        // Cleared so the next wait matches a new Spawning message, not the one from the first
        // start.
        LOG.setLength(0);
        await(() -> logged("Spawning cloudflared"));
        plugin.setEnabled(false);

        this.start(STAND_IN, "refused", false);
        await(() -> logged("Not restarting automatically (feature disabled)"));
        await(() -> logged("Cloudflared died. Not restarting."));
    }

    @Test
    public void errorsAreReportedWithTheTokenHidden() throws Exception {
        JavaPlugin plugin = this.start("file:nowhere?VERSION", TOKEN, true);
        assertTrue(logged("report it to author(s) evtador at https://github.com/evtador/CloudflareTunnelsPlugin"));
        assertFalse(plugin.isEnabled());

        new File("cloudflared-cache/cloudflared-2024.12.2").createNewFile();
        LOG.setLength(0);
        plugin = this.start(STAND_IN, TOKEN, true);
        assertTrue(logged("--token *** --no-tls-verify"));
        assertFalse(logged(TOKEN));
        assertTrue(logged("Failed to stop cloudflared"));
        plugin.setEnabled(true);
        assertTrue(logged("Please restart (not reload!) the server"));
    }
}
