package pt.aldalor.turismocentroportugal;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backoffice.BackOfficeServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh back-office replacement, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = BackOfficeServer.start();
        System.setProperty("backoffice.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        OpenHelperManager.setHelper(null);
    }

    /** Runs the main looper until the condition holds (Volley posts its answers there). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
