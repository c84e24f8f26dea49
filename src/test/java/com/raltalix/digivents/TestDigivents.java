/*
 * Test Application that resets process-wide singletons before each onCreate. After each test it
 * disconnects the live server, then polls until no other thread has app frames on its stack and
 * the main looper is idle. awaitWorkers is public static, so tests can call it as well; afterTest
 * turns its timeout into a printed warning.
 */
package com.raltalix.digivents;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.StatsManager;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The Application of every test (robolectric.properties). Each test starts a new Application in the
 * same JVM, where a device starts a new process: JVM-wide state bound to the previous one is
 * dropped first, and after the test the app's worker threads are awaited, so that nothing they
 * post reaches the next test; an open live connection is closed first.
 */
public class TestDigivents extends Digivents implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        // The singletons are nulled by reflection before super.onCreate, so objects bound to the
        // previous test's Application are not reused.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(StatsManager.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        IoUtils.init();
        // A still-initialised ImageLoader is destroyed so it is not left bound to the previous
        // Application.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        super.onCreate();
    }

    /**
     * Idles the main looper until, twice 25 ms apart, no other thread runs app code and nothing is
     * left to run on the main looper (at most 10 s).
     */
    public static void awaitWorkers() throws InterruptedException {
        // Each pass idles and sleeps 25 ms, so the cap of 400 passes is about 10 s. quiet drops to
        // 0 on any busy pass, and two consecutive quiet passes end the wait.
        for (int n = 0, quiet = 0; quiet < 2; n++) {
            if (n == 400) throw new AssertionError("app worker threads still running");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            quiet = busy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getValue()) {
                String c = f.getClassName();
                // The current thread is excluded because it runs the test itself. Stubserver
                // frames are ignored so the server's request threads don't count as app work.
                if (t.getKey() != Thread.currentThread() && c.startsWith("com.raltalix.digivents.")
                        && !c.startsWith("com.raltalix.digivents.stubserver.")) return true;
            }
        }
        return false;
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /** Only warns on a timeout, so that a failed test still reports its own error. */
    @Override
    public void afterTest(Method method) {
        getDigiventsLiveServer().disconnect();
        try {
            awaitWorkers();
        } catch (AssertionError | InterruptedException e) {
            System.err.println(method.getName() + ": " + e.getMessage());
        }
    }
}
