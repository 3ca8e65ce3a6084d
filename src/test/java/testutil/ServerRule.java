package testutil;

import android.os.Looper;

import cn.zalnera.AppConfig2;

import com.nostra13.universalimageloader.core.ImageLoader;

import localserver.Account;
import localserver.LocalServer;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the local server in-process on a free port and points the app's server address at it. */
public class ServerRule extends ExternalResource {
    public LocalServer server;

    @Override
    protected void before() throws Throwable {
        server = LocalServer.start(0);
        AppConfig2.serverUrl = server.baseUrl();
        AppConfig2.translateUrl = server.baseUrl() + "translate";
        AppConfig2.wxApiUrl = server.baseUrl() + "sns/";
        AppConfig2.speechTokenUrl = server.baseUrl() + "oauth/2.0/token";
        AppConfig2.chatUploadUrl = server.baseUrl() + "chat_upload";
    }

    @Override
    protected void after() {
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
