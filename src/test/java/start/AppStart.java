/*
 * Runs the app's cold start end to end. It starts the local and chat servers and points
 * AppConfig2's service addresses at the local one. It then builds MainActivity and advances
 * Robolectric's main-looper clock in two steps, listing the texts of each stage through Screens.
 * Finally snapshot composes every window into target/start.png, and the local server is stopped.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.zalnera.AppConfig2;

import com.lanroza.activity.MainActivity;

import localserver.ChatServer;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import testutil.Screens;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the local server and the chat server (prosody), then the app under Robolectric from
 * the manifest (the Application, then the launcher activity); prints the visible texts of each
 * screen it passes and writes a PNG of the last one to target/start.png. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take a free port, so baseUrl is read back rather than assumed.
        LocalServer server = LocalServer.start(0);
        AppConfig2.serverUrl = server.baseUrl();
        AppConfig2.translateUrl = server.baseUrl() + "translate";
        AppConfig2.wxApiUrl = server.baseUrl() + "sns/";
        AppConfig2.speechTokenUrl = server.baseUrl() + "oauth/2.0/token";
        AppConfig2.chatUploadUrl = server.baseUrl() + "chat_upload";
        System.out.println("local server: " + server.baseUrl());
        // ChatServer.start's return value is what the app's XMPP client is given as its trusted
        // certificate.
        AppConfig2.xmppTrustCert = ChatServer.start();
        System.out.println("chat server: prosody on " + AppConfig2.xmppHost + ":" + ChatServer.PORT + ", domain " + AppConfig2.xmppDomain);

        Robolectric.buildActivity(MainActivity.class).setup();
        // idleFor advances the paused looper's clock and runs the tasks due by then, so 1.2 s in,
        // the splash is still up; the next step reaches 3.2 s in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        print("splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print("after the splash");
        snapshot(new File("target/start.png"));
        server.stop();
    }

    private static void print(String title) {
        System.out.println("== screen: " + title);
        for (String text : Screens.allTexts()) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }

    /** Draws every window, the later ones (popups) over the first, into one PNG. */
    private static void snapshot(File file) throws Exception {
        List<View> roots = Screens.rootViews();
        // The first root sets the bitmap's size; with no window at all, get(0) throws.
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            canvas.save();
            // Only the windows after the first, with window layout params, are dimmed under and
            // moved; the first is drawn at the origin.
            if (root != base && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                // Alpha 96 of 255 lays about 38% black over everything drawn so far, as a dialog's
                // dim would.
                canvas.drawColor(Color.argb(96, 0, 0, 0));
                // Gravity.CENTER is both the horizontal and the vertical centre bits, so both must
                // be set. For example, a 1080×1920 base and an 800×600 popup give a shift of 140,
                // 660; otherwise the params' x and y are used.
                boolean centered = (params.gravity & Gravity.CENTER) == Gravity.CENTER;
                canvas.translate(centered ? (base.getWidth() - root.getWidth()) / 2f : params.x,
                        centered ? (base.getHeight() - root.getHeight()) / 2f : params.y);
            }
            root.draw(canvas);
            // Restoring drops this window's translation, so the next window starts again from the
            // origin.
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
