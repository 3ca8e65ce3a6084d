// Stands in for the app's backend: home screens: config, notifications, the user's courses, data sync, dictionaries, gem reward, update.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
        // user_id + access_token -> the courses the user keeps (course ids in the bucket "user_courses"), each with the
        // fields the user uploaded for it (data_upload t=c: total, last_play, ...)
        s.handle("user_course_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            Map<Integer, List<String>> kept = st.bucket("user_courses", TreeMap::new);
            List<JsonObject> list = new ArrayList<>();
            for (String id : kept.getOrDefault(u.id, new ArrayList<>())) {
                JsonObject course = course(st, id);
                if (course == null) continue;
                course = CourseApi.detail(st, u, course);
                for (Map.Entry<String, JsonElement> f : rows(st, u, "c").getOrDefault(id, new JsonObject()).entrySet()) {
                    if (!"update_time".equals(f.getKey())) course.add(f.getKey(), f.getValue());
                }
                list.add(course);
            }
            return Reply.ok(list);
        });
        s.handle("data_upload", HomeApi::dataUpload);
        // user_id + access_token + t + time -> the rows of type t kept for the user, changed after time
        s.handle("data_download", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            long after = Long.parseLong(r.p("time", "0"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject row : rows(st, u, r.p("t", "")).values()) {
                if (row.get("update_time").getAsLong() > after) list.add(row);
            }
            return Reply.ok(list);
        });
        // user_id + access_token -> the number of rows kept per type ({w, s, c}), once an upload is done
        s.handle("data_upload_after", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            Map<String, Object> counts = new LinkedHashMap<>();
            for (String t : new String[] { "w", "s", "c" }) counts.put(t, rows(st, u, t).size());
            return Reply.ok(counts);
        });
        // user_id + access_token -> {gems}: the gems the reward rule owes and not yet claimed
        s.handle("user_reward", (r, st) -> {
            Account u = st.auth(r);
            return u == null ? Reply.tokenRefused() : Reply.ok(Reply.map("gems", String.valueOf(owedGems(st, u))));
        });
        // user_id + access_token -> the owed gems go to the account ({gems} = how many); code 1 when none are owed
        s.handle("user_reward_gems_get", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            int owed = owedGems(st, u);
            if (owed <= 0) return Reply.fail(1, "暂无可领取的宝石");
            u.gems += owed;
            claimed(st).merge(u.id, owed, Integer::sum);
            return Reply.ok(Reply.map("gems", String.valueOf(owed)));
        });
        // user_id + access_token + lang + v ("0" no dictionary on the phone, "2" one there) + last_time (its newest word)
        // -> v=2: {update_number} = the words newer than last_time; v=0: {ver_code, file, size} of the whole dictionary file
        s.handle("dict_check", (r, st) -> {
            if (st.auth(r) == null) return Reply.tokenRefused();
            String lang = r.p("lang", "");
            JsonObject dict = st.seed.getAsJsonObject("dictionaries").getAsJsonObject(lang);
            if ("2".equals(r.p("v"))) {
                return Reply.ok(Reply.map("update_number", String.valueOf(newerWords(dict, Long.parseLong(r.p("last_time", "0"))).size())));
            }
            if (dict == null) return Reply.ok(Reply.map("ver_code", "0", "file", "", "size", ""));
            Map<String, String> files = st.bucket("dict_files", HashMap::new);
            String name = files.computeIfAbsent(lang, l -> st.storeFile("dict_" + l + ".db3", dictionaryFile(newerWords(dict, 0))));
            long bytes = st.filesDir.resolve(name).toFile().length();
            return Reply.ok(Reply.map("ver_code", dict.get("ver_code").getAsString(), "file", st.fileUrl(name),
                    "size", String.format("%.1fKB", bytes / 1024.0)));
        });
        // user_id + access_token + lang + last_time -> the dictionary words newer than last_time {word, ps, ps_kk, ex_cn, last_time}
        s.handle("dict_upgrade", (r, st) -> {
            if (st.auth(r) == null) return Reply.tokenRefused();
            JsonObject dict = st.seed.getAsJsonObject("dictionaries").getAsJsonObject(r.p("lang", ""));
            return Reply.ok(newerWords(dict, Long.parseLong(r.p("last_time", "0"))));
        });
        // uid + type -> the visit is counted (type 1 = the learning help)
        s.handle("statis_post", (r, st) -> {
            List<String[]> visits = st.bucket("statis_post", ArrayList::new);
            visits.add(new String[] { r.p("uid", ""), r.p("type", ""), String.valueOf(System.currentTimeMillis()) });
            return Reply.ok(null);
        });
        // android=1 -> the newest app version, unwrapped: {version, description, url}
        s.handle("version", (r, st) -> {
            JsonObject v = st.seed.getAsJsonObject("app_version");
            return Reply.json(Reply.map("version", v.get("version").getAsString(), "description", v.get("description").getAsString(),
                    "url", st.fileUrl(v.get("file").getAsString())));
        });
    }

    /** The key of a row of each type: a row with the same key replaces the kept one. */
    private static final Map<String, String> KEYS = new HashMap<>();
    static {
        KEYS.put("w", "word");
        KEYS.put("s", "sentence_id");
        KEYS.put("c", "course_id");
    }

    /** The rows of type t kept for the user, by key. */
    public static Map<String, JsonObject> rows(State st, Account u, String t) {
        Map<Integer, Map<String, Map<String, JsonObject>>> data = st.bucket("user_data", TreeMap::new);
        return data.computeIfAbsent(u.id, id -> new HashMap<>()).computeIfAbsent(t, k -> new LinkedHashMap<>());
    }

    // user_id + access_token + t + data (a JSON list of rows) -> each row kept for the user under its type, with update_time the
    // server's time (s) of the upload, which data_download compares. t=w rows {word, type, lang, another, time} are kept as the
    // word book rows {text, lang, type, another, update_time} that data_download returns; t=c rows add their course to the
    // courses the user keeps. The rows of a type count towards the achievement whose seed "rows" names it (AlbumApi.progress).
    static Reply dataUpload(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        String t = r.p("t", "");
        JsonElement data = new JsonParser().parse(r.p("data", "[]"));
        if (!data.isJsonArray()) return Reply.fail(2, "data 不是列表");
        Map<String, JsonObject> kept = rows(st, u, t);
        Map<Integer, List<String>> courses = st.bucket("user_courses", TreeMap::new);
        long time = System.currentTimeMillis() / 1000;
        for (JsonElement e : data.getAsJsonArray()) {
            JsonObject in = e.getAsJsonObject(), row;
            if ("w".equals(t)) {
                row = new JsonObject();
                row.addProperty("text", in.get("word").getAsString());
                for (String f : new String[] { "lang", "type", "another" }) row.addProperty(f, text(in, f));
            } else {
                row = in.deepCopy();
            }
            row.addProperty("update_time", String.valueOf(time));
            String key = KEYS.containsKey(t) && in.has(KEYS.get(t)) ? in.get(KEYS.get(t)).getAsString() : String.valueOf(kept.size());
            kept.put(key, row);
            if ("c".equals(t)) {
                List<String> ids = courses.computeIfAbsent(u.id, id -> new ArrayList<>());
                if (!ids.contains(key)) ids.add(key);
            }
        }
        for (JsonElement a : st.seed.getAsJsonArray("achievements")) {
            JsonObject achievement = a.getAsJsonObject();
            if (achievement.has("rows") && achievement.get("rows").getAsString().equals(t)) {
                AlbumApi.progress(st).put(u.id + ":" + achievement.get("prefix").getAsString(), kept.size());
            }
        }
        return Reply.ok(null);
    }

    static Map<Integer, Integer> claimed(State st) {
        return st.bucket("reward_claimed", HashMap::new);
    }

    /** The reward rule: a gem for each seed "reward.words_per_gem" words in the user's word book, less the gems claimed. */
    static int owedGems(State st, Account u) {
        int per = st.seed.getAsJsonObject("reward").get("words_per_gem").getAsInt();
        return rows(st, u, "w").size() / per - claimed(st).getOrDefault(u.id, 0);
    }

    /** The words of a seed dictionary (null = none) whose last_time is after the given one. */
    static List<JsonObject> newerWords(JsonObject dict, long after) {
        List<JsonObject> list = new ArrayList<>();
        if (dict == null) return list;
        for (JsonElement w : dict.getAsJsonArray("words")) {
            if (w.getAsJsonObject().get("last_time").getAsLong() > after) list.add(w.getAsJsonObject());
        }
        return list;
    }

    private static final int PAGE = 4096;

    /**
     * An SQLite 3 file with the app's dictionary table Word(word, ps, ps_kk, ex_cn, ex_en, last_time): page 1 holds the
     * schema, page 2 the table's root: its one leaf, or an interior page over leaves 3, 4, ... (no row overflows a page).
     */
    static byte[] dictionaryFile(List<JsonObject> words) {
        String sql = "CREATE TABLE Word (word TEXT, ps TEXT, ps_kk TEXT, ex_cn TEXT, ex_en TEXT, last_time INTEGER)";
        List<List<byte[]>> leaves = new ArrayList<>();
        List<Long> lastKeys = new ArrayList<>();
        List<byte[]> leaf = new ArrayList<>();
        int used = 8;
        long rowid = 0;
        for (JsonObject w : words) {
            byte[] cell = cell(++rowid, w.get("word").getAsString(), text(w, "ps"), text(w, "ps_kk"), text(w, "ex_cn"),
                    text(w, "ex_en"), w.get("last_time").getAsLong());
            if (used + cell.length + 2 > PAGE) {
                leaves.add(leaf);
                lastKeys.add(rowid - 1);
                leaf = new ArrayList<>();
                used = 8;
            }
            leaf.add(cell);
            used += cell.length + 2;
        }
        leaves.add(leaf);
        int pages = leaves.size() == 1 ? 2 : 2 + leaves.size();
        ByteBuffer file = ByteBuffer.allocate(pages * PAGE);
        file.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII)).putShort((short) PAGE)
                .put(new byte[] { 1, 1, 0, 64, 32, 32 }).putInt(1).putInt(pages).putInt(0).putInt(0).putInt(1).putInt(4)
                .putInt(0).putInt(0).putInt(1);
        file.putInt(92, 1).putInt(96, 3031001);
        List<byte[]> schema = new ArrayList<>();
        schema.add(cell(1, "table", "Word", "Word", 2L, sql));
        page(file, 0, 100, 0x0D, schema, 0);
        if (leaves.size() == 1) {
            page(file, PAGE, 0, 0x0D, leaves.get(0), 0);
        } else {
            List<byte[]> pointers = new ArrayList<>();
            for (int i = 0; i < leaves.size(); i++) {
                page(file, (2 + i) * PAGE, 0, 0x0D, leaves.get(i), 0);
                if (i < leaves.size() - 1) {
                    ByteArrayOutputStream p = new ByteArrayOutputStream();
                    p.write(ByteBuffer.allocate(4).putInt(3 + i).array(), 0, 4);
                    varint(p, lastKeys.get(i));
                    pointers.add(p.toByteArray());
                }
            }
            page(file, PAGE, 0, 0x05, pointers, 2 + leaves.size());
        }
        return file.array();
    }

    private static String text(JsonObject w, String field) {
        return w.has(field) && !w.get(field).isJsonNull() ? w.get(field).getAsString() : null;
    }

    /** A b-tree page at start: its header at start + head, cell pointers, the cells packed at the page's end. */
    private static void page(ByteBuffer file, int start, int head, int type, List<byte[]> cells, int rightChild) {
        int end = start + PAGE, ptr = start + head + (type == 0x05 ? 12 : 8);
        for (byte[] c : cells) {
            end -= c.length;
            file.position(end);
            file.put(c);
            file.putShort(ptr, (short) (end - start));
            ptr += 2;
        }
        file.put(start + head, (byte) type).putShort(start + head + 3, (short) cells.size())
                .putShort(start + head + 5, (short) (end - start));
        if (type == 0x05) file.putInt(start + head + 8, rightChild);
    }

    /** A table leaf cell: payload size, rowid, then the record (header of serial types, then values: null, text, 8-byte integer). */
    private static byte[] cell(long rowid, Object... values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) {
                types.write(0);
            } else if (v instanceof Long) {
                types.write(6);
                body.write(ByteBuffer.allocate(8).putLong((Long) v).array(), 0, 8);
            } else {
                byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
                varint(types, 2L * b.length + 13);
                body.write(b, 0, b.length);
            }
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream(), cell = new ByteArrayOutputStream();
        varint(record, types.size() + 1);
        record.write(types.toByteArray(), 0, types.size());
        record.write(body.toByteArray(), 0, body.size());
        varint(cell, record.size());
        varint(cell, rowid);
        cell.write(record.toByteArray(), 0, record.size());
        return cell.toByteArray();
    }

    /** SQLite's big-endian varint, 7 bits a byte (values below 2^56). */
    private static void varint(ByteArrayOutputStream out, long v) {
        int n = 1;
        while (n < 8 && (v >>> (7 * n)) != 0) n++;
        for (int i = n - 1; i >= 0; i--) out.write((int) ((v >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
    }

    /** The seed course with this id, or null. */
    static JsonObject course(State st, String courseId) {
        return st.seedItem("courses", "course_id", courseId);
    }
}
