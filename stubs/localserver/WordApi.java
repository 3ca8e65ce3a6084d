// Stands in for the app's backend: words (voice cards of a word, word-card binds), achievements, grammar notes.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Buckets: "word_card_binds" (word in lower case -> card ids bound to it), "achievement_flags" (user id -> the popup
 * flags seen, "W1", "L2"), "grammar_favorites" (user id -> sentence ids), "word_card_audio" (seed card id -> stored
 * WAV). Achievements count the rows the app uploaded (HomeApi.rows).
 */
public final class WordApi implements Api {
    static final int GRAMMAR_PAGE = 20;

    @Override
    public void register(LocalServer s) {
        // user_id + access_token + word -> the voice cards of the word: seed cards whose text holds it, and cards bound to it
        s.handle("word_card_list", (r, st) -> {
            if (st.auth(r) == null) return Reply.tokenRefused();
            String word = r.p("word", "").trim().toLowerCase(Locale.ROOT);
            Set<String> bound = binds(st).getOrDefault(word, new LinkedHashSet<>());
            Pattern whole = Pattern.compile("(?i)(^|[^\\p{L}'])" + Pattern.quote(word) + "($|[^\\p{L}'])");
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonElement e : st.seed.getAsJsonArray("word_cards")) {
                JsonObject c = e.getAsJsonObject();
                String id = c.get("card_id").getAsString();
                if (!word.isEmpty() && (whole.matcher(c.get("content").getAsString()).find() || bound.contains(id))) {
                    list.add(Reply.map("card_id", id, "content", c.get("content").getAsString(), "source", c.get("source").getAsString(),
                            "nickname", c.get("nickname").getAsString(), "lang", c.get("lang").getAsString(), "duration", "1",
                            "audio", st.fileUrl(st.<Map<String, String>>bucket("word_card_audio", HashMap::new)
                                    .computeIfAbsent(id, k -> st.storeFile("card_" + k + ".wav", tone()))),
                            "like_count", "0", "trans_count", "0"));
                }
            }
            return Reply.ok(list);
        });
        // user_id + access_token + card_id + word -> the card is bound to the word
        s.handle("word_card_bind", (r, st) -> {
            if (st.auth(r) == null) return Reply.tokenRefused();
            if (!r.has("word") || !r.has("card_id")) return Reply.fail(2, "缺少单词或卡片");
            binds(st).computeIfAbsent(r.p("word").trim().toLowerCase(Locale.ROOT), k -> new LinkedHashSet<>()).add(r.p("card_id"));
            return Reply.ok(null);
        });
        // user_id + access_token (+ v, info) -> data: one item a seed achievement {prefix, name, desc, count, tasks, stars};
        // info {flags: the popup flags seen, comma-joined; level: the stars earned in all}; the level is kept on the account
        s.handle("user_achievement", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<Map<String, Object>> list = new ArrayList<>();
            int level = 0;
            for (JsonElement e : st.seed.getAsJsonArray("achievements")) {
                JsonObject a = e.getAsJsonObject();
                int count = HomeApi.rows(st, u, a.get("rows").getAsString()).size(), stars = 0, next = 0;
                for (JsonElement t : a.getAsJsonArray("tasks")) {
                    next = t.getAsInt();
                    if (count < next) break;
                    stars++;
                }
                level += stars;
                list.add(Reply.map("prefix", a.get("prefix").getAsString(), "name", a.get("name").getAsString(),
                        "desc", a.get("desc").getAsString(), "count", count, "tasks", next, "stars", stars, "reward_gems", 0, "reward_score", 0));
            }
            u.level = level;
            return Reply.ok(list, Reply.map("flags", String.join(",", flags(st, u)), "level", level));
        });
        // user_id + access_token + flag (a prefix and a count, "W2", "L3") -> the popup is marked as seen
        s.handle("user_achievement_popup", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            if (!r.has("flag")) return Reply.fail(2, "缺少标记");
            flags(st, u).add(r.p("flag"));
            return Reply.ok(null);
        });
        // user_id + access_token + page (from 1) -> 20 grammar notes a page of the courses the user keeps, flag "1" = favourite
        s.handle("user_grammar_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<Map<String, Object>> all = grammars(st, u);
            int from = Math.max(0, Integer.parseInt(r.p("page", "1")) - 1) * GRAMMAR_PAGE;
            return Reply.ok(all.subList(Math.min(from, all.size()), Math.min(from + GRAMMAR_PAGE, all.size())));
        });
        // user_id + access_token + sentence_id + flag ("1" add, "0" remove) -> {gp_count}: the user's favourites
        s.handle("grammar_addto_favorites", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            String id = r.p("sentence_id", "");
            if (grammars(st, u).stream().noneMatch(g -> id.equals(g.get("sentence_id")))) return Reply.fail(11, "语法不存在");
            Set<String> favs = favorites(st, u);
            if ("1".equals(r.p("flag")) ? favs.add(id) : favs.remove(id)) u.gpCount = favs.size();
            return Reply.ok(Reply.map("gp_count", String.valueOf(u.gpCount)));
        });
    }

    static Map<String, Set<String>> binds(State st) {
        return st.bucket("word_card_binds", HashMap::new);
    }

    static Set<String> flags(State st, Account u) {
        return st.<Map<Integer, Set<String>>>bucket("achievement_flags", HashMap::new).computeIfAbsent(u.id, k -> new LinkedHashSet<>());
    }

    static Set<String> favorites(State st, Account u) {
        return st.<Map<Integer, Set<String>>>bucket("grammar_favorites", HashMap::new).computeIfAbsent(u.id, k -> new LinkedHashSet<>());
    }

    /** The grammar notes of the seed sentences in the courses the user keeps (bucket "user_courses"), in course order. */
    static List<Map<String, Object>> grammars(State st, Account u) {
        Map<Integer, List<String>> kept = st.bucket("user_courses", TreeMap::new);
        Set<String> favs = favorites(st, u);
        List<Map<String, Object>> list = new ArrayList<>();
        for (String courseId : kept.getOrDefault(u.id, new ArrayList<>())) {
            JsonObject course = HomeApi.course(st, courseId);
            if (course == null) continue;
            for (JsonElement l : course.getAsJsonArray("lessons")) {
                JsonObject lesson = l.getAsJsonObject();
                for (JsonElement e : lesson.getAsJsonArray("sentences")) {
                    JsonObject sentence = e.getAsJsonObject();
                    if (!sentence.has("grammar")) continue;
                    JsonObject g = sentence.getAsJsonObject("grammar");
                    String id = sentence.get("sentence_id").getAsString();
                    list.add(Reply.map("course_name", course.get("name").getAsString(), "lesson_title", lesson.get("title").getAsString(),
                            "grammar_title", g.get("grammar_title").getAsString(), "grammar_detail", g.get("grammar_detail").getAsString(),
                            "sentence_id", id, "lesson_id", lesson.get("lesson_id").getAsString(),
                            "content", sentence.get("content").getAsString(), "flag", favs.contains(id) ? "1" : "0"));
                }
            }
        }
        return list;
    }

    /** A half-second 8 kHz 8-bit mono WAV of a 440 Hz tone. */
    static byte[] tone() {
        int n = 4000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + n, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.writeBytes("data".getBytes());
        le(out, n, 4);
        for (int i = 0; i < n; i++) out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(v >>> (8 * i) & 0xff);
    }
}
