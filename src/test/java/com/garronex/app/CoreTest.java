/*
 * Tests Core's config writing, controller calls, tunnel start and stop, and failure handling
 * against the programs in stubs/. Each test gets a listening socket whose port serves as a
 * reachable node, and a port that was bound and then closed, which serves as an unreachable one.
 * tearDown stops the core before closing the socket.
 */
package com.garronex.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Core's jobs with the stand-ins in stubs/; nodes are ports the test listens on (live) or has closed (dead). */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    Application app;
    ServerSocket live;
    int dead;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Core looks up its programs in nativeLibraryDir, so pointing it at stubs/ decides which
        // programs get launched.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        live = new ServerSocket(0);
        // The port is bound only to learn a free number, then released, so later connections to it
        // are refused.
        ServerSocket s = new ServerSocket(0); dead = s.getLocalPort(); s.close();
    }
    @After public void tearDown() throws Exception { Core.stop(); live.close(); }

    /** The xl provider file with nodes given as name, port, name, port... */
    static void nodes(File f, Object... namePort) throws Exception {
        StringBuilder b = new StringBuilder("proxies:\n");
        for (int i = 0; i < namePort.length; i += 2)
            b.append("  - {name: ").append(namePort[i]).append(", type: socks5, server: 127.0.0.1, port: ").append(namePort[i + 1]).append("}\n");
        Files.writeString(f.toPath(), b);
    }
    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void waitFor(String what, BooleanSupplier ok) throws Exception {
        // Up to 300 rounds with a 50 ms sleep, about 15 s. Each round first runs the pending
        // main-looper posts, which is where the screen's ui.post callbacks take effect.
        for (int i = 0; i < 300; i++) { Shadows.shadowOf(Looper.getMainLooper()).idle(); if (ok.getAsBoolean()) return; Thread.sleep(50); }
        fail("timed out waiting for " + what);
    }
    /** This JVM's running children whose command line names the program. */
    static long children(String program) {
        // Matches on the joined argument list. A child whose arguments cannot be read counts as
        // not matching.
        return ProcessHandle.current().children().filter(p -> p.info().arguments().map(a -> String.join(" ", a).contains(program)).orElse(false)).count();
    }
    String config() throws Exception { return Files.readString(new File(Core.workDir(app), "config.yaml").toPath()); }

    @Test public void writeConfigByMode() throws Exception {
        Core.writeConfig(app, true);
        String g = config();
        // Global mode sends all remaining traffic to the group, and direct mode (checked below)
        // sends it to DIRECT.
        assertTrue(g.endsWith("  - MATCH," + Core.GROUP + "\n"));
        for (String s : new String[]{"mixed-port: " + Core.SOCKS_PORT, "external-controller: 127.0.0.1:" + Core.CTRL_PORT, "secret: \"" + Core.SECRET + "\"", Core.subFile(app).getAbsolutePath()})
            assertTrue(s, g.contains(s));
        ClassLoader otherInstall = new java.net.URLClassLoader(new java.net.URL[]{new File("target/classes").toURI().toURL()}, ClassLoader.getPlatformClassLoader());
        // Core loaded again from target/classes in a separate class loader must have a different
        // SECRET. This shows the secret is made when the class loads, not fixed in code.
        assertNotEquals(Core.SECRET, otherInstall.loadClass(Core.class.getName()).getField("SECRET").get(null));
        Core.writeConfig(app, false);
        assertTrue(config().endsWith("  - MATCH,DIRECT\n"));
    }

    @Test public void controllerJobs() throws Exception {
        nodes(Core.subFile(app), "live", live.getLocalPort(), "dead", dead);
        Core.writeConfig(app, true);
        // -1 starts the core without a TUN descriptor.
        assertTrue(Core.start(app, -1));
        assertTrue(Core.running());
        JSONArray all = Core.proxies().getJSONObject("proxies").getJSONObject(Core.GROUP).getJSONArray("all");
        // The group lists the auto and failover groups first, then the nodes in file order.
        assertEquals("[\"" + Core.GROUP_AUTO + "\",\"" + Core.GROUP_FAIL + "\",\"live\",\"dead\"]", all.toString());
        assertEquals(Core.GROUP_AUTO, Core.current(Core.GROUP));
        Core.select(Core.GROUP, "live");
        assertEquals("live", Core.current(Core.GROUP));
        // Selecting an unknown name must throw, with the controller's 400 status in the message.
        try { Core.select(Core.GROUP, "nope"); fail(); } catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().contains("400")); }

        JSONObject d = Core.groupDelays(Core.GROUP_AUTO);
        assertTrue(d.getInt("live") > 0);
        // The group delay result leaves out nodes that failed. The single-node call reports -1 and
        // a non-empty error instead.
        assertFalse(d.has("dead"));
        Object[] dx = Core.delayEx("dead");
        assertEquals(-1, dx[0]);
        assertFalse(((String) dx[1]).isEmpty());

        nodes(Core.subFile(app), "fresh", live.getLocalPort());
        // Rewriting the file and reloading the provider brings in the new node without a restart.
        assertTrue(Core.reloadProvider());
        assertTrue(Core.proxies().getJSONObject("proxies").getJSONObject(Core.GROUP_AUTO).getJSONArray("all").toString().contains("fresh"));
    }

    @Test public void tunnelRunsOnTheDescriptorAndStopEndsBoth() throws Exception {
        Core.writeConfig(app, false);
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
        assertTrue(Core.start(app, tun.getFd()));
        // The log line shows the tunnel child received the descriptor under the number CHILD_FD.
        waitFor("tunnel log", () -> Core.lastLog(app).contains("device fd " + Core.CHILD_FD + " open"));
        assertEquals(1, children("libtun2socks.so"));
        Core.stop();
        assertFalse(Core.running());
        // Stop must end both child programs, not only the running flag.
        assertEquals(0, children("libtun2socks.so") + children("libmihomo.so"));
        tun.close();
    }

    @Test public void startFailsWithoutProgramsAndEnsureRunningStarts() throws Exception {
        // An empty directory means no programs, so start must fail and leave nothing running.
        app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("empty").toString();
        Core.writeConfig(app, true);
        assertFalse(Core.start(app, -1));
        assertFalse(Core.running());
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // With the programs back, ensureRunning starts the core itself.
        assertTrue(Core.ensureRunning(app));
        assertTrue(Core.running());
    }
}
