package jp.co.ralmerix.jointapps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the tests: the stand-in server, and waiting for work on other threads. */
public final class TestSupport {

    private static StubServer server = null;

    private TestSupport() {
    }

    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/catalogue"));
        server.start();
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
        server = null;
    }

    /** Runs the main looper until the condition holds (AsyncTasks finish on their own threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }
}
