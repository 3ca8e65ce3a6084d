// Stands in for the app's backend: the JSON envelope every reply uses ({code, msg, data, info}; code 0 = success).
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    /** Code of a refused user_id/access_token pair (the client shows "login out of date" for it). */
    public static final int TOKEN_REFUSED = 20000;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public final int code;
    public final String msg;
    public final Object data;
    public final Object info;
    /** A reply sent as it is (a page, an outside service's JSON), not in the envelope; see raw(). */
    public transient String rawType, rawBody;

    public Reply(int code, String msg, Object data, Object info) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.info = info;
    }

    public static Reply ok(Object data) {
        return new Reply(0, "ok", data, null);
    }

    public static Reply ok(Object data, Object info) {
        return new Reply(0, "ok", data, info);
    }

    public static Reply fail(int code, String msg) {
        return new Reply(code, msg, null, null);
    }

    /** A reply of this content type and body, sent without the envelope. */
    public static Reply raw(String contentType, String body) {
        Reply r = new Reply(0, null, null, null);
        r.rawType = contentType;
        r.rawBody = body;
        return r;
    }

    /** The object as JSON, without the envelope (an outside service's answer). */
    public static Reply json(Object o) {
        return raw("application/json; charset=utf-8", GSON.toJson(o));
    }

    public static Reply tokenRefused() {
        return fail(TOKEN_REFUSED, "登录已失效，请重新登录");
    }

    /** map("k1", v1, "k2", v2, ...) keeping the order given. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return m;
    }

    public String toJson() {
        return GSON.toJson(this);
    }
}
