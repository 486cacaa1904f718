/*
 * Checks the application's crash handling. A recording handler is set as the JVM default, then
 * OnApp.onCreate is called so the app installs its own handler over it, and a thread is made to
 * throw. The test expects the same exception to be handed to the recording handler exactly once.
 * It also expects exactly one onapp_crash_*.txt file in external storage whose text starts with
 * the exception's toString. The earlier default handler is put back in finally, whatever happens.
 */
package com.belmerix.onappdroid;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CrashTest extends AppRun {

    @Test
    public void crashIsWrittenToAFileAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        RuntimeException crash = new IllegalStateException("crash under test");
        try {
            // The application installs its writer over the handler it finds, as at its start.
            ((OnApp) app).onCreate();
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            // join waits for the thread to end, so the uncaught handlers have finished before the
            // assertions read their results.
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        File[] written = Environment.getExternalStorageDirectory()
                .listFiles((dir, name) -> name.startsWith("onapp_crash_") && name.endsWith(".txt"));
        assertEquals(1, written.length);
        String text = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("java.lang.IllegalStateException: crash under test"));
    }
}
