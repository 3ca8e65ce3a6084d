// Stands in for the app's backend: session endpoints (user_session, card_like_process, device_register).
package localserver;

import java.util.ArrayList;
import java.util.List;

public final class CoreApi implements Api {
    @Override
    public void register(LocalServer s) {
        // user_id + access_token -> the user map, carrying the same token
        s.handle("user_session", (r, st) -> {
            Account u = st.auth(r);
            return u == null ? Reply.tokenRefused() : Reply.ok(u.toMap(r.p("access_token")));
        });
        // user_id + access_token -> the call is recorded (user id, time); data {cardlikes}
        s.handle("card_like_process", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<long[]> calls = st.bucket("card_like_process", ArrayList::new);
            calls.add(new long[] { u.id, System.currentTimeMillis() });
            return Reply.ok(Reply.map("cardlikes", String.valueOf(u.cardlikes)));
        });
        // user_id + access_token + device + os -> the device is recorded for the user
        s.handle("device_register", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<String[]> devices = st.bucket("device_register", ArrayList::new);
            devices.add(new String[] { String.valueOf(u.id), r.p("device"), r.p("os") });
            return Reply.ok(null);
        });
    }
}
