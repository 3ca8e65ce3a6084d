// Stands in for the app's backend: courses, lessons, sentences, recordings, teachers.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Content comes from seed.json ("courses" with their lessons and sentences, "teachers"); each lesson's
 * audio is a WAV made at start with a tone under each sentence. State buckets: "course_editors" (course id
 * -> the user who made it on the website), "course_orders" (user id -> bought course ids; the pay flow
 * fills it), "teacher_services" (user id -> teacher id -> {bought, ends} in ms; see addService),
 * "records", "lesson_guides".
 */
public final class CourseApi implements Api {
    static final long DAY = 24 * 3600_000L;
    static final String REFUSED = "购买课程或开通VIP后才能学习这一课";

    /** One uploaded recording of a sentence. */
    static final class Record {
        int uid;
        String courseId, lessonId, sentenceId, stored, recorder;
    }

    @Override
    public void register(LocalServer s) {
        Map<String, String> audio = s.state.bucket("lesson_audio", HashMap::new);
        for (JsonElement c : s.state.seed.getAsJsonArray("courses")) {
            for (JsonElement l : c.getAsJsonObject().getAsJsonArray("lessons")) {
                JsonObject lesson = l.getAsJsonObject();
                String id = lesson.get("lesson_id").getAsString();
                audio.put(id, s.state.storeFile("lesson_" + id + ".wav", wav(lesson)));
            }
        }
        // lang -> the catalogue of that language: sections {category_id, cname, ctype, courses}
        s.handle("course_list", (r, st) -> {
            Map<String, JsonObject> sections = new LinkedHashMap<>();
            for (JsonElement e : st.seed.getAsJsonArray("courses")) {
                JsonObject c = e.getAsJsonObject();
                if (!c.get("lang").getAsString().equals(r.p("lang", "1"))) continue;
                JsonObject section = sections.computeIfAbsent(c.get("category_id").getAsString(), k -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("category_id", k);
                    o.add("cname", c.get("cname"));
                    o.add("ctype", c.get("ctype"));
                    o.add("courses", new JsonArray());
                    return o;
                });
                section.getAsJsonArray("courses").add(detail(st, st.auth(r), c));
            }
            return Reply.ok(new ArrayList<>(sections.values()));
        });
        // user_id + access_token -> the courses the user made on the website
        s.handle("course_uploaded_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement c : st.seed.getAsJsonArray("courses")) {
                if (Integer.valueOf(u.id).equals(editors(st).get(c.getAsJsonObject().get("course_id").getAsString()))) {
                    list.add(detail(st, u, c.getAsJsonObject()));
                }
            }
            return Reply.ok(list);
        });
        // course_id -> the course, with paid for the signed-in user
        s.handle("course", (r, st) -> {
            JsonObject c = HomeApi.course(st, r.p("course_id", ""));
            return c == null ? Reply.fail(1, "课程不存在") : Reply.ok(detail(st, st.auth(r), c));
        });
        // course_id -> its lessons
        s.handle("lesson_list", (r, st) -> {
            JsonObject c = HomeApi.course(st, r.p("course_id", ""));
            if (c == null) return Reply.fail(1, "课程不存在");
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement l : c.getAsJsonArray("lessons")) list.add(lesson(st, st.auth(r), c, l.getAsJsonObject()));
            return Reply.ok(list);
        });
        // lesson_id -> the lesson (lock, guide audio)
        s.handle("lesson", (r, st) -> {
            JsonObject[] found = find(st, r.p("lesson_id", ""));
            return found == null ? Reply.fail(1, "课时不存在") : Reply.ok(lesson(st, st.auth(r), found[0], found[1]));
        });
        // user_id + access_token + lesson_id -> its sentences with start and end times, for a user with the right to it
        s.handle("sentence_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            JsonObject[] found = find(st, r.p("lesson_id", ""));
            if (found == null) return Reply.fail(1, "课时不存在");
            if (!lessonRight(st, u, found[0], found[1])) return Reply.fail(2, REFUSED);
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : found[1].getAsJsonArray("sentences")) {
                JsonObject sentence = e.getAsJsonObject().deepCopy();
                sentence.remove("grammar");
                sentence.add("lesson_id", found[1].get("lesson_id"));
                list.add(sentence);
            }
            return Reply.ok(list);
        });
        // lesson_id -> {sentence_id: grammar note} of the sentences that carry one
        s.handle("lesson_grammar", (r, st) -> {
            JsonObject[] found = find(st, r.p("lesson_id", ""));
            if (found == null) return Reply.fail(1, "课时不存在");
            Map<String, Object> map = new LinkedHashMap<>();
            for (JsonElement e : found[1].getAsJsonArray("sentences")) {
                JsonObject sentence = e.getAsJsonObject();
                if (!sentence.has("grammar")) continue;
                JsonObject g = sentence.getAsJsonObject("grammar");
                map.put(sentence.get("sentence_id").getAsString(), Reply.map("course_name", found[0].get("name").getAsString(),
                        "lesson_title", found[1].get("title").getAsString(), "grammar_title", g.get("grammar_title").getAsString(),
                        "grammar_detail", g.get("grammar_detail").getAsString(), "sentence_id", sentence.get("sentence_id").getAsString(),
                        "lesson_id", found[1].get("lesson_id").getAsString(), "content", sentence.get("content").getAsString(), "flag", "0"));
            }
            return Reply.ok(map);
        });
        // user_id + access_token + course_id [+ lesson_id] -> the user's recordings {sentence_id, uid, file, recorded}
        s.handle("record_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Record rec : records(st)) {
                if (rec.uid == u.id && rec.courseId.equals(r.p("course_id")) && (!r.has("lesson_id") || rec.lessonId.equals(r.p("lesson_id")))) {
                    list.add(Reply.map("sentence_id", rec.sentenceId, "uid", String.valueOf(rec.uid), "file", st.fileUrl(rec.stored), "recorded", rec.recorder));
                }
            }
            return Reply.ok(list);
        });
        // user_id + access_token -> {can_upload}: "1" for a VIP only
        s.handle("record_upload_check", (r, st) -> {
            Account u = st.auth(r);
            return u == null ? Reply.tokenRefused() : Reply.ok(Reply.map("can_upload", u.vip() ? "1" : "0"));
        });
        // multipart user_id, access_token, lesson_id, sentence_id, file, recorder -> stored (VIP only), replacing an older one
        s.handle("record_upload", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            if (!u.vip()) return Reply.fail(3, "备份录音需要VIP");
            JsonObject[] found = find(st, r.p("lesson_id", ""));
            if (found == null || r.file("file") == null || !r.has("sentence_id")) return Reply.fail(1, "缺少录音");
            records(st).removeIf(rec -> rec.uid == u.id && rec.sentenceId.equals(r.p("sentence_id")));
            Record rec = new Record();
            rec.uid = u.id;
            rec.courseId = found[0].get("course_id").getAsString();
            rec.lessonId = r.p("lesson_id");
            rec.sentenceId = r.p("sentence_id");
            rec.stored = r.file("file").name;
            rec.recorder = r.p("recorder", "1");
            records(st).add(rec);
            return Reply.ok(null);
        });
        // user_id + access_token + lesson_id -> {sentence_ids} the user backed up in that lesson
        s.handle("record_backed", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<String> ids = new ArrayList<>();
            for (Record rec : records(st)) {
                if (rec.uid == u.id && rec.lessonId.equals(r.p("lesson_id"))) ids.add(rec.sentenceId);
            }
            return Reply.ok(Reply.map("sentence_ids", String.join(",", ids)));
        });
        // multipart user_id, access_token, lesson_id, file -> {guide_audio}; only the course's maker may
        s.handle("lesson_guide_upload", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            JsonObject[] found = find(st, r.p("lesson_id", ""));
            if (found == null || r.file("file") == null) return Reply.fail(1, "缺少录音");
            if (!Integer.valueOf(u.id).equals(editors(st).get(found[0].get("course_id").getAsString()))) return Reply.fail(2, "不是课程的作者");
            guides(st).put(r.p("lesson_id"), r.file("file").url);
            return Reply.ok(Reply.map("guide_audio", r.file("file").url));
        });
        // user_id + access_token + course_id -> the course leaves the user's shelf
        s.handle("course_hide", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            Map<Integer, List<String>> kept = st.bucket("user_courses", TreeMap::new);
            kept.getOrDefault(u.id, new ArrayList<>()).remove(r.p("course_id", ""));
            return Reply.ok(null);
        });
        // user_id + access_token -> the teachers whose service the user bought, valid = days left
        s.handle("user_teacher_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, long[]> e : services(st, u.id).entrySet()) {
                JsonObject t = teacher(st, e.getKey());
                long left = e.getValue()[1] - System.currentTimeMillis();
                list.add(Reply.map("tid", e.getKey(), "end_date", date(e.getValue()[1]), "valid", String.valueOf(left > 0 ? (left + DAY - 1) / DAY : 0),
                        "create_time", String.valueOf(e.getValue()[0] / 1000), "uid", String.valueOf(u.id), "service_price", t.get("service_price").getAsString(),
                        "service_pid", t.get("service_pid").getAsString(), "nickname", t.get("nickname").getAsString(), "avatar", t.get("tavatar").getAsString()));
            }
            return Reply.ok(list);
        });
        // [user_id + access_token] + page -> 20 teachers a page, end_date of the user's service with each
        s.handle("teacher_list", (r, st) -> {
            Account u = st.auth(r);
            JsonArray all = st.seed.getAsJsonArray("teachers");
            int page = Math.max(1, Integer.parseInt(r.p("page", "1")));
            List<JsonObject> list = new ArrayList<>();
            for (int i = (page - 1) * 20; i < Math.min(all.size(), page * 20); i++) {
                JsonObject t = all.get(i).getAsJsonObject().deepCopy();
                long[] service = u == null ? null : services(st, u.id).get(t.get("user_id").getAsString());
                t.addProperty("end_date", service == null ? "" : date(service[1]));
                list.add(t);
            }
            return Reply.ok(list);
        });
        // user_id + access_token + uid -> {is_teacher, service_price, end_date, end_days} of the user's service with uid
        s.handle("teacher_check", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            JsonObject t = teacher(st, r.p("uid", ""));
            long[] service = services(st, u.id).get(r.p("uid", ""));
            // days left, rounded up; an ended service gives a negative count (the chat then offers renewal)
            long ms = service == null ? 0 : service[1] - System.currentTimeMillis();
            long left = ms >= 0 ? (ms + DAY - 1) / DAY : Math.floorDiv(ms, DAY);
            return Reply.ok(Reply.map("is_teacher", t == null ? "0" : "1", "service_price", t == null ? "" : t.get("service_price").getAsString(),
                    "end_date", service == null ? "" : date(service[1]), "end_days", String.valueOf(left)));
        });
    }

    /**
     * A paid teacher order (the pay flow calls it with the teacher's seed "service_days"): the user's service with the
     * teacher runs days more, from now or from its end while still valid.
     */
    public static void addService(State st, int uid, String tid, int days) {
        long now = System.currentTimeMillis();
        long[] service = services(st, uid).computeIfAbsent(tid, k -> new long[] { now, now });
        service[1] = Math.max(service[1], now) + days * DAY;
    }

    static Map<String, long[]> services(State st, int uid) {
        Map<Integer, Map<String, long[]>> all = st.bucket("teacher_services", HashMap::new);
        return all.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    static Map<String, Integer> editors(State st) {
        return st.bucket("course_editors", HashMap::new);
    }

    static Map<String, String> guides(State st) {
        return st.bucket("lesson_guides", HashMap::new);
    }

    static List<Record> records(State st) {
        return st.bucket("records", ArrayList::new);
    }

    static JsonObject teacher(State st, String id) {
        return st.seedItem("teachers", "user_id", id);
    }

    /** {course, lesson} of the seed lesson with this id, or null. */
    static JsonObject[] find(State st, String lessonId) {
        for (JsonElement c : st.seed.getAsJsonArray("courses")) {
            for (JsonElement l : c.getAsJsonObject().getAsJsonArray("lessons")) {
                if (l.getAsJsonObject().get("lesson_id").getAsString().equals(lessonId)) {
                    return new JsonObject[] { c.getAsJsonObject(), l.getAsJsonObject() };
                }
            }
        }
        return null;
    }

    /** The course as CourseDetails: no lessons, their number, its maker, paid for the user (or "0"). */
    static JsonObject detail(State st, Account u, JsonObject c) {
        JsonObject d = c.deepCopy();
        d.remove("lessons");
        String id = c.get("course_id").getAsString();
        d.addProperty("number", String.valueOf(c.getAsJsonArray("lessons").size()));
        Integer editor = editors(st).get(id);
        d.addProperty("editor", editor == null ? "" : String.valueOf(editor));
        d.addProperty("paid", u != null && PayApi.boughtCourse(st, u.id, id) ? "1" : "0");
        return d;
    }

    /**
     * The user's right to the whole course, by the client's needsPurchase: a bought course, a VIP
     * course with a valid VIP, or a free one.
     */
    static boolean courseRight(State st, Account u, JsonObject c) {
        if (u != null && PayApi.boughtCourse(st, u.id, c.get("course_id").getAsString())) return true;
        if ("1".equals(c.get("is_vip").getAsString())) return u != null && u.vip();
        return Double.parseDouble(c.get("product_price").getAsString()) <= 0;
    }

    /** A signed-in user's right to a lesson's sentences and audio: the right to its course, or a trial of a lesson the seed leaves unlocked. */
    static boolean lessonRight(State st, Account u, JsonObject c, JsonObject l) {
        return u != null && (courseRight(st, u, c) || "1".equals(c.get("can_try").getAsString()) && !"1".equals(l.get("locked").getAsString()));
    }

    /**
     * Whether the stored file may go out under this url key: lesson audio only under the key that the
     * lesson reply gave a user who still has the right to that lesson, any other file only without a key.
     */
    static boolean mayServe(State st, String key, String name) {
        for (Map.Entry<String, String> e : st.<Map<String, String>>bucket("lesson_audio", HashMap::new).entrySet()) {
            if (!e.getValue().equals(name)) continue;
            JsonObject[] found = find(st, e.getKey());
            for (Map.Entry<String, String> k : audioKeys(st).entrySet()) {
                String[] owner = k.getKey().split(":");
                if (k.getValue().equals(key) && owner[1].equals(e.getKey()) && lessonRight(st, st.user(owner[0]), found[0], found[1])) return true;
            }
            return false;
        }
        return key == null;
    }

    /** "user id:lesson id" -> the key in that user's audio url of that lesson. */
    static Map<String, String> audioKeys(State st) {
        return st.bucket("audio_keys", HashMap::new);
    }

    /**
     * The lesson as the client's Lesson for this user (null when signed out): no sentences, its course, locked only while
     * the user lacks the right to the course, the served audio (under the user's key while the user has the
     * right to it) and its size, the guide audio.
     */
    static JsonObject lesson(State st, Account u, JsonObject course, JsonObject l) {
        JsonObject d = l.deepCopy();
        d.remove("sentences");
        String id = l.get("lesson_id").getAsString();
        String audio = st.<Map<String, String>>bucket("lesson_audio", HashMap::new).get(id);
        d.add("course_id", course.get("course_id"));
        d.addProperty("locked", "1".equals(l.get("locked").getAsString()) && !courseRight(st, u, course) ? "1" : "0");
        d.addProperty("audio", st.fileUrl(lessonRight(st, u, course, l)
                ? audioKeys(st).computeIfAbsent(u.id + ":" + id, k -> st.newToken()) + "/" + audio : audio));
        d.addProperty("size", String.valueOf(st.filesDir.resolve(audio).toFile().length()));
        d.addProperty("guide_audio", guides(st).getOrDefault(id, ""));
        d.addProperty("guide_text", "");
        return d;
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(millis);
    }

    /** "HH:MM:SS.mmm" in ms. */
    static long millis(String time) {
        String[] p = time.split(":");
        return (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60) * 1000 + Math.round(Double.parseDouble(p[2]) * 1000);
    }

    /** 8 kHz 8-bit mono WAV of the lesson's duration: a 440 Hz tone from each sentence's start to its end. */
    static byte[] wav(JsonObject lesson) {
        int rate = 8000;
        byte[] pcm = new byte[(int) (millis(lesson.get("duration").getAsString()) * rate / 1000)];
        java.util.Arrays.fill(pcm, (byte) 128);
        for (JsonElement e : lesson.getAsJsonArray("sentences")) {
            JsonObject s = e.getAsJsonObject();
            for (long i = millis(s.get("start").getAsString()) * rate / 1000; i < Math.min(pcm.length, millis(s.get("end").getAsString()) * rate / 1000); i++) {
                pcm[(int) i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + pcm.length, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.writeBytes("data".getBytes());
        le(out, pcm.length, 4);
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }
}
