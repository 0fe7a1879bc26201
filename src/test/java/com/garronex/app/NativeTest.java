/*
 * Tests the native process calls with /bin/sh children. spawnProcess takes a command line, a
 * descriptor, the number that descriptor gets in the child, and a log path, and returns a pid.
 * pollProcess returns 0 while the child runs and 1 once it has exited.
 */
package com.garronex.app;

import static org.junit.Assert.*;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libvpnshim through Native, as Core calls it, on real children (in Robolectric's class loader, which holds the library). */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    static File temp() throws Exception { File f = File.createTempFile("shim", ".log"); f.deleteOnExit(); return f; }
    static int spawn(String script, int fd, int childFd, File log) {
        return Native.spawnProcess(new String[]{"/bin/sh", "-c", script}, fd, childFd, log.getAbsolutePath());
    }
    static void awaitExit(int pid) throws Exception {
        // Polls for up to 100 × 50 ms, about 5 s, then requires the exited state.
        for (int i = 0; i < 100 && Native.pollProcess(pid) == 0; i++) Thread.sleep(50);
        assertEquals(1, Native.pollProcess(pid));
    }

    @Test public void outputGoesToLogAndDescriptorIsHandedOnAsChildFd() throws Exception {
        assertTrue(Native.ok());
        File log = temp(), dev = temp();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(dev, ParcelFileDescriptor.MODE_READ_WRITE);
        // stdout goes to the log file. The write through /proc/self/fd/CHILD_FD lands in the
        // device file, which shows the descriptor was passed on under that number.
        awaitExit(spawn("echo to-log; echo to-device > /proc/self/fd/" + Core.CHILD_FD, pfd.getFd(), Core.CHILD_FD, log));
        pfd.close();
        assertEquals("to-log\n", Files.readString(log.toPath()));
        assertEquals("to-device\n", Files.readString(dev.toPath()));
    }

    @Test public void pollIsZeroWhileRunningAndOneAfterKill() throws Exception {
        // -1 for both descriptors starts the child without one.
        int pid = spawn("sleep 30", -1, -1, temp());
        assertTrue(pid > 0);
        assertEquals(0, Native.pollProcess(pid));
        Native.killProcess(pid);
        awaitExit(pid);
        assertEquals("a reaped child still polls as exited", 1, Native.pollProcess(pid));
    }

    @Test public void missingProgramPollsExited() throws Exception {
        // A program that cannot be run still gets a positive pid, which then polls as exited.
        int pid = Native.spawnProcess(new String[]{"/nonexistent/prog"}, -1, -1, temp().getAbsolutePath());
        assertTrue(pid > 0);
        awaitExit(pid);
    }
}
