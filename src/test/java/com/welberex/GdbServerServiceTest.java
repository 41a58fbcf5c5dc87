/*
 * Checks that the gdbserver service runs the gdbserver binary from the app's lib folder with the
 * port from its intent, and logs the outcome. With no binary it logs a failure. With a shell
 * script in the binary's place, the script writes its arguments to a file, so the test can check
 * the command line the service built.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GdbServerServiceTest {
    private ServiceController<GdbServerService> start() {
        // The port is passed as a string extra, then startCommand runs with flags 0 and start id
        // 1.
        return Robolectric.buildService(GdbServerService.class, new Intent().putExtra("port", "5039"))
                .create().startCommand(0, 1);
    }

    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GdbServerService.TAG))
            if (item.msg.equals(msg))
                return true;
        return false;
    }

    @Test
    public void missingBinaryIsLogged() {
        start().destroy();
        assertTrue(logged("failed to start gdbserver"));
    }

    @Test
    public void binaryRunsForThePortUntilDestroyed() throws Exception {
        // Created only to find the files folder; lib sits beside it under the same parent.
        ServiceController<GdbServerService> probe = Robolectric.buildService(GdbServerService.class).create();
        File lib = new File(probe.get().getFilesDir().getParent(), "lib");
        lib.mkdirs();
        File started = new File(lib, "started");
        File gdbserver = new File(lib, "gdbserver");
        // The script records its arguments, then keeps running for 30 s, so the process is still
        // alive when the service is destroyed.
        Files.writeString(gdbserver.toPath(), "#!/bin/sh\necho \"$@\" > " + started + "\nexec sleep 30\n");
        gdbserver.setExecutable(true);

        ServiceController<GdbServerService> service = start();
        // Waits at most 30 s for the script to write its arguments.
        for (int i = 0; i < 600 && started.length() == 0; i++)
            Thread.sleep(50);
        service.destroy();
        assertTrue(logged("gdbserver started"));
        assertEquals("tcp:5039 --attach " + android.os.Process.myPid() + "\n", Files.readString(started.toPath()));
        // The fourth log line under the tag carries the process output.
        assertTrue(ShadowLog.getLogsForTag(GdbServerService.TAG).get(3).msg.startsWith("gdbserver output:"));
    }
}
