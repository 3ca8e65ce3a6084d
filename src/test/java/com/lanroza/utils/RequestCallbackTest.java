/*
 * Sends empty-form POSTs through the app's async OkHttp client, each with a RequestCallback
 * wrapping a listener. The listener records every result, every failure message and whether it ran
 * on the main looper. The URLs built by TextHelper.wrap are answered by the ServerRule server.
 * Each test posts and then polls with ServerRule.waitFor until the lists fill. The three lists are
 * the only state shared between the network callbacks and the assertions.
 */
package com.lanroza.utils;

import android.os.Looper;

import cn.zalnera.TextHelper;

import com.ralvelin.lanroza.model.OKHttpClientFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestCallbackTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final List<String> successes = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private final List<Boolean> onMainThread = new ArrayList<>();

    private void post(String url) {
        Request request = new Request.Builder().url(url).post(new FormBody.Builder().build()).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new RequestCallback<>(new ResultListener<String>() {
            @Override
            public void onReqSuccess(String result) {
                // Recorded per callback so a test can check that RequestCallback hands both
                // outcomes back on the main looper, not on OkHttp's worker thread.
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                successes.add(result);
            }

            @Override
            public void onReqFailed(String message) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                failures.add(message);
            }
        }));
    }

    @Test
    public void aSuccessfulReplyReachesTheListenerOnTheMainThread() {
        post(TextHelper.wrap("user_session"));
        ServerRule.waitFor(() -> !successes.isEmpty());
        assertTrue(successes.get(0).contains("\"code\":20000"));
        assertEquals(true, onMainThread.get(0));
    }

    @Test
    public void anHttpErrorAndANetworkFailureAreBothHandedOnAsFailures() throws Exception {
        post(TextHelper.wrap("no_such_endpoint"));
        // Port 1 on the loopback address is expected to have nothing listening, so this call fails
        // at connection time, while the unknown endpoint above gets an HTTP error reply; both must
        // reach onReqFailed.
        post("http://127.0.0.1:1/api/user_session");
        ServerRule.waitFor(() -> failures.size() == 2);
        // The pause and one more waitFor pass give any late callback time to arrive, so exactly
        // two failures and no success also rule out a duplicate or stray delivery.
        Thread.sleep(300);
        ServerRule.waitFor(() -> true);
        assertTrue(successes.isEmpty());
        assertEquals(2, failures.size());
        assertEquals(true, onMainThread.get(0));
    }
}
