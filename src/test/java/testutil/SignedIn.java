package testutil;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.AppConfig2;

import com.lanroza.activity.HomeActivity;
import com.lanroza.activity.MainActivity;
import com.lanroza.utils.DatabaseHelper;
import com.lanroza.utils.ValueHolder;
import com.ralvelin.lanroza.model.ContactManager;
import com.ralvelin.lanroza.model.User;

import localserver.Account;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A user with a stored session (as LoginActivity stores it), started as the app starts: the launcher, then the home tabs. */
public final class SignedIn {
    public final ServerRule server;
    public final Account account;
    public final String token;
    public final Context context = RuntimeEnvironment.getApplication();
    /** What the home tabs started on their first resume: the update prompt (the server has a newer version). */
    public Intent updatePrompt;

    public SignedIn(ServerRule server) {
        this.server = server;
        Account[] out = new Account[1];
        token = server.addUser("138" + (10000000 + server.server.state.users.size()), "secret", out);
        account = out[0];
        // what earlier tests left in the app's singletons: their screens' receivers, the contact store, the user
        freshBroadcasts();
        ContactManager.getInstance().close();
        User.getCurrentUser().setUser_id(null);
        AppConfig2.lastCardLikeTime = System.currentTimeMillis();
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", String.valueOf(account.id)).putString("access_token", token).apply();
        context.getSharedPreferences(AppConfig2.prefsPrefix, Context.MODE_PRIVATE).edit().putBoolean("agreement_agreed", true).apply();
        new DatabaseHelper(context, dbName(), null, 1).createTables();
    }

    /** A new LocalBroadcastManager: the receivers of earlier tests' screens stay registered in the old one. */
    public static void freshBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public String dbName() {
        return "user_" + account.id + ".db";
    }

    /** A table of the user's database. */
    public DatabaseHelper table(ValueHolder schema) {
        return new DatabaseHelper(context, dbName(), null, 1, schema);
    }

    /** Runs the launcher (its loads answered) and opens the home tabs it starts, on the given tab. */
    public HomeActivity openHome(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        next.putExtra("position", position);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        updatePrompt = awaitUpdatePrompt(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home;
    }

    /** Waits for the reply to the version request of the home tabs' first resume and takes the update prompt it starts. */
    public static Intent awaitUpdatePrompt(HomeActivity home) {
        ServerRule.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Calls an endpoint as this user (fields: name, value, ...) and returns the reply's text. */
    public String post(String endpoint, String... fields) {
        FormBody.Builder form = new FormBody.Builder().add("user_id", String.valueOf(account.id)).add("access_token", token);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(server.server.baseUrl() + endpoint).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** map(k1, v1, k2, v2, ...) */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return m;
    }
}
