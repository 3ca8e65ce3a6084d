// Stands in for the app's backend: words (voice cards of a word, word-card binds), achievement popups seen, grammar notes.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
 * flags seen, "W1", "L2"; AlbumApi's user_achievement answers them), "grammar_favorites" (user id -> sentence ids).
 */
public final class WordApi implements Api {
    static final int GRAMMAR_PAGE = 20;

    @Override
    public void register(LocalServer s) {
        // user_id + access_token + word -> the voice cards (CardApi's) of the word that the caller may see: those whose text
        // holds it, and those bound to it
        s.handle("word_card_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            String word = r.p("word", "").trim().toLowerCase(Locale.ROOT);
            Set<String> bound = binds(st).getOrDefault(word, new LinkedHashSet<>());
            Pattern whole = Pattern.compile("(?i)(^|[^\\p{L}'])" + Pattern.quote(word) + "($|[^\\p{L}'])");
            List<Map<String, Object>> list = new ArrayList<>();
            for (CardApi.Card c : CardApi.cards(st).values()) {
                boolean seen = !c.status.equals("draft") || c.uid == u.id;
                if (!word.isEmpty() && seen && (whole.matcher(c.content).find() || bound.contains(String.valueOf(c.id)))) {
                    list.add(CardApi.toMap(st, c, u));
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
}
