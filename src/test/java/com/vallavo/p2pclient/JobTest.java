package com.vallavo.p2pclient;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.AccountServerStub;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the program runs as under its host (Robolectric creates DemoApplication, which starts
 * BridgeService), with the account server stand-in on this machine (reached through the JVM proxy setting) and the
 * device stand-in behind NativeCaller. Callbacks arrive on background threads, so tests wait for what the user
 * would see. Native graphics: the program decodes snapshots into bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class JobTest {

    @Before
    public void startServer() throws Exception {
        AccountServerStub.state = new ServerState();
        AccountServerStub.start();
        // FileProvider keeps the folders it shares for the process's life; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent == null ? new Intent(RuntimeEnvironment.getApplication(), cls) : intent);
        T a = c.setup().get();
        idle();
        return a;
    }

    /** What another app reads of a file that the intent hands it: a content address it is let read, not a file address. */
    protected static InputStream opened(Intent intent, Uri uri) throws Exception {
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
    }

    /** Runs what is queued on the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background callbacks and the main thread run until the condition holds, or fails after timeoutMs. */
    protected static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        fail("timed out waiting for " + what);
    }
}
