package testutil;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;

import cn.zalnera.AppConfig2;

import com.nostra13.universalimageloader.core.ImageLoader;

import localserver.Account;
import localserver.LocalServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the local server in-process on a free port and points the app's server address at it. */
public class ServerRule extends ExternalResource {
    public LocalServer server;
    // The screens a test left open: closed at its end, so their timers and players don't run into the next test.
    private final List<Activity> open = new ArrayList<>();
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity a, Bundle b) { open.add(a); }
        @Override public void onActivityDestroyed(Activity a) { open.remove(a); }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    };

    @Override
    protected void before() throws Throwable {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker);
        server = LocalServer.start(0);
        AppConfig2.serverUrl = server.baseUrl();
        AppConfig2.translateUrl = server.baseUrl() + "translate";
        AppConfig2.wxApiUrl = server.baseUrl() + "sns/";
        AppConfig2.speechTokenUrl = server.baseUrl() + "oauth/2.0/token";
        AppConfig2.chatUploadUrl = server.baseUrl() + "chat_upload";
    }

    @Override
    protected void after() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity activity : new ArrayList<>(open)) {
            // each step alone: a screen its test already paused or stopped still gets destroyed
            for (Runnable step : new Runnable[] { () -> instrumentation.callActivityOnPause(activity),
                    () -> instrumentation.callActivityOnStop(activity), () -> instrumentation.callActivityOnDestroy(activity) }) {
                try {
                    step.run();
                } catch (RuntimeException alreadyDone) {
                    // that step had happened
                }
            }
        }
        // Images still loading would be shown on this test's screens while the next test starts.
        ImageLoader.getInstance().stop();
        // Photos a test picked but no screen took would be sent by the next test's chat or photo screen.
        AppConfig2.pendingPaths.clear();
        server.stop();
    }

    /** A registered user with the given phone and password, signed in on the server: returns its token. */
    public String addUser(String phone, String password, Account[] out) {
        Account account = server.state.addUser();
        account.phone = phone;
        account.password = password;
        account.nickname = "user" + account.id;
        if (out != null) {
            out[0] = account;
        }
        return server.state.issueToken(account);
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
