/*
 * Helpers for the tests. server wraps StubServer in a JUnit rule that starts it in before and
 * stops it in after. waitFor polls a condition while draining the main looper, so results posted
 * back from other threads get delivered.
 */
package jp.co.ralmerix.jointapps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/** Shared by the tests: the stand-in server, and waiting for work on other threads. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A class rule: the stand-in server runs on its port for the test class. */
    public static ExternalResource server() {
        return new ExternalResource() {
            private StubServer server = null;

            @Override
            protected void before() throws Throwable {
                // The files it serves are read from stubs/catalogue, relative to the working
                // directory.
                server = new StubServer(new File("stubs/catalogue"));
                server.start();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** Runs the main looper until the condition holds (AsyncTasks finish on their own threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds. The condition is checked after each drain of the looper, and
        // the 20 ms sleeps let background threads move on.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is kept, and the loop does not stop for it: every later sleep
                // then throws at once, so the loop spins until the condition holds or time runs
                // out.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }
}
