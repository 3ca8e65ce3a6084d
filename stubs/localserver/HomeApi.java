// Stands in for the app's backend: home screens: config, notifications, the user's courses.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class HomeApi implements Api {
    @Override
    public void register(LocalServer s) {
        // -> {post_first, languages}: the app settings, for anyone
        s.handle("app_config", (r, st) -> Reply.ok(Reply.map("post_first", 1, "languages", st.seed.get("languages"))));
        // user_id + access_token + nid -> the notifications newer than nid
        s.handle("notification_list", (r, st) -> {
            if (st.auth(r) == null) return Reply.tokenRefused();
            long after = Long.parseLong(r.p("nid", "0"));
            List<JsonElement> list = new ArrayList<>();
            for (JsonElement n : st.seed.getAsJsonArray("notifications")) {
                if (n.getAsJsonObject().get("nid").getAsLong() > after) list.add(n);
            }
            return Reply.ok(list);
        });
        // user_id + access_token -> the courses the user keeps (course ids in the bucket "user_courses")
        s.handle("user_course_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            Map<Integer, List<String>> kept = st.bucket("user_courses", TreeMap::new);
            List<JsonObject> list = new ArrayList<>();
            for (String id : kept.getOrDefault(u.id, new ArrayList<>())) {
                JsonObject course = course(st, id);
                if (course != null) list.add(course);
            }
            return Reply.ok(list);
        });
    }

    /** The seed course with this id, or null. */
    static JsonObject course(State st, String courseId) {
        for (JsonElement c : st.seed.getAsJsonArray("courses")) {
            if (c.getAsJsonObject().get("course_id").getAsString().equals(courseId)) return c.getAsJsonObject();
        }
        return null;
    }
}
