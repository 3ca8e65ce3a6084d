// Stands in for the app's backend: voice-wall themes, union applications (fields, attachments, reading texts), and the wall's card calls when no other group answers them.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CommunityApi implements Api {
    /** The six fields of an application, all required. */
    static final String[] UNION_FIELDS = {"realname", "idcard_no", "cellphone", "wechat_id", "deposit_bank", "bank_account"};
    static final int WALL_PAGE = 20, TRANS_PAGE = 20;

    @Override
    public void register(LocalServer s) {
        s.handle("card_theme_list", (r, st) -> st.auth(r) == null ? Reply.tokenRefused() : Reply.ok(st.seed.get("card_themes")));
        s.handle("union_info_edit", CommunityApi::unionEdit);
        s.handle("union_attach_upload", CommunityApi::unionUpload);
        s.handle("union_languages", (r, st) -> st.auth(r) == null ? Reply.tokenRefused() : Reply.ok(st.seed.get("languages")));
        s.handle("union_read", CommunityApi::unionRead);
        // the wall's card calls, answered here only while no other group has them
        fallback(s, "card_list", CommunityApi::cardList);
        fallback(s, "card_detail", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            Map<String, Object> card = card(st, r.p("card_id"));
            return card == null ? Reply.fail(2, "卡片不存在") : Reply.ok(shown(st, card, u));
        });
        fallback(s, "card_like", CommunityApi::cardLike);
        fallback(s, "card_translation_list", CommunityApi::transList);
        fallback(s, "card_translation_edit", CommunityApi::transEdit);
        fallback(s, "card_translation_delete", CommunityApi::transDelete);
        fallback(s, "user_brief", CommunityApi::userBrief);
        fallback(s, "user_photo_list", (r, st) -> {
            if (st.auth(r) == null) return Reply.tokenRefused();
            return Reply.ok(photos(st).getOrDefault(Integer.parseInt(r.p("uid", "0")), new ArrayList<>()));
        });
    }

    private static void fallback(LocalServer s, String endpoint, Handler h) {
        if (!s.handles(endpoint)) s.handle(endpoint, h);
    }

    // ---- union application (bucket "unions": user id -> CarrotUnion field map, read by union_info) ----

    static Map<Integer, Map<String, Object>> unions(State st) {
        return st.bucket("unions", HashMap::new);
    }

    /**
     * user_id, access_token, the six fields, union_id (blank for a new one), attach_ids (comma list of removed att_id)
     * -> {union_id}; the application (new or changed) waits for review again.
     */
    static Reply unionEdit(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        for (String f : UNION_FIELDS) {
            if (!r.has(f)) return Reply.fail(2, "请填写" + f);
        }
        Map<String, Object> union = unions(st).get(u.id);
        if (union != null && r.has("union_id") && !r.p("union_id").equals(union.get("union_id"))) return Reply.fail(3, "申请不存在");
        if (union == null) {
            union = new HashMap<>();
            int next = st.bucket("union_next", () -> new int[] {1})[0]++;
            union.put("union_id", String.valueOf(next));
            union.put("attach_items", new ArrayList<Map<String, Object>>());
            unions(st).put(u.id, union);
        }
        for (String f : UNION_FIELDS) union.put(f, r.p(f).trim());
        Set<String> removed = new HashSet<>();
        for (String id : r.p("attach_ids", "").split(",")) removed.add(id.trim());
        items(union).removeIf(a -> removed.contains(a.get("att_id")));
        union.put("union_status", "WAITING");
        return Reply.ok(Reply.map("union_id", union.get("union_id")));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Map<String, Object> union) {
        return (List<Map<String, Object>>) union.get("attach_items");
    }

    /** multipart: user_id, access_token, union_id, attach (file); a recording also lang_id, rid, duration -> the stored item. */
    static Reply unionUpload(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        Map<String, Object> union = unions(st).get(u.id);
        if (union == null || !String.valueOf(union.get("union_id")).equals(r.p("union_id"))) return Reply.fail(3, "申请不存在");
        Req.Upload file = r.file("attach");
        if (file == null || file.bytes.length == 0) return Reply.fail(2, "请选择文件");
        int next = st.bucket("union_attach_next", () -> new int[] {1})[0]++;
        Map<String, Object> item = Reply.map("att_id", String.valueOf(next), "attach", file.url, "att_thumb", "", "duration", 0,
                "rid", "", "lang_id", "", "lang_name", "", "align", "");
        if (r.has("lang_id")) {
            JsonObject lang = language(st, r.p("lang_id"));
            if (lang == null) return Reply.fail(2, "语言不存在");
            item.put("duration", Integer.parseInt(r.p("duration", "0")));
            item.put("rid", r.p("rid", ""));
            item.put("lang_id", r.p("lang_id"));
            item.put("lang_name", lang.get("name").getAsString());
            item.put("align", lang.get("align").getAsString());
        } else {
            item.put("att_thumb", file.url);
        }
        items(union).add(item);
        return Reply.ok(item);
    }

    static JsonObject language(State st, String langId) {
        for (JsonElement e : st.seed.getAsJsonArray("languages")) {
            if (e.getAsJsonObject().get("lang_id").getAsString().equals(langId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** lang, rid (blank for a new recording) -> {rid, lang, content}: the text of that rid, else the language's first. */
    static Reply unionRead(Req r, State st) {
        if (st.auth(r) == null) return Reply.tokenRefused();
        JsonObject first = null;
        for (JsonElement e : st.seed.getAsJsonArray("union_reads")) {
            JsonObject read = e.getAsJsonObject();
            if (!read.get("lang").getAsString().equals(r.p("lang"))) continue;
            if (read.get("rid").getAsString().equals(r.p("rid"))) return Reply.ok(read);
            if (first == null) first = read;
        }
        return first == null ? Reply.fail(2, "没有该语言的朗读内容") : Reply.ok(first);
    }

    // ---- the wall's cards (fallbacks): bucket "wall_cards", newest last ----

    static List<Map<String, Object>> cards(State st) {
        return st.bucket("wall_cards", ArrayList::new);
    }

    /** A card of this user on the wall (what the card screens post), with a theme_id; returns its card_id. */
    public static String addCard(State st, Account author, String themeId, String content, String audioUrl, int seconds) {
        synchronized (st) {
            String id = String.valueOf(cards(st).size() + 1);
            cards(st).add(Reply.map("card_id", id, "theme_id", themeId, "content", content, "audio", audioUrl, "duration", String.valueOf(seconds),
                    "lang", "1", "source", "", "status", "passed", "uid", String.valueOf(author.id),
                    "post_time", String.valueOf(System.currentTimeMillis() / 1000), "is_hot", "0"));
            return id;
        }
    }

    static Map<String, Object> card(State st, String id) {
        for (Map<String, Object> c : cards(st)) {
            if (c.get("card_id").equals(id)) return c;
        }
        return null;
    }

    static Set<String> likes(State st) {
        return st.bucket("wall_likes", HashSet::new);
    }

    static List<Map<String, String>> translations(State st) {
        return st.bucket("wall_translations", ArrayList::new);
    }

    /** The card as the asking user sees it: author's profile, counts and own like. */
    static Map<String, Object> shown(State st, Map<String, Object> card, Account viewer) {
        Map<String, Object> out = new HashMap<>(card);
        Account a = st.users.get(Integer.parseInt((String) card.get("uid")));
        out.put("nickname", a == null ? "" : a.nickname);
        out.put("avatar", a == null ? "" : a.avatar);
        out.put("gender", a == null ? "N" : a.gender);
        out.put("is_vip", a == null ? "0" : String.valueOf(a.isVip));
        int likeCount = 0, transCount = 0;
        for (String like : likes(st)) if (like.endsWith(":" + card.get("card_id"))) likeCount++;
        for (Map<String, String> t : translations(st)) if (t.get("card_id").equals(card.get("card_id"))) transCount++;
        out.put("like_count", String.valueOf(likeCount));
        out.put("trans_count", String.valueOf(transCount));
        out.put("like_flag", likes(st).contains(viewer.id + ":" + card.get("card_id")) ? "1" : "0");
        return out;
    }

    /** theme_id (blank = all), last_id ("0" = first page), count -> the cards older than last_id, newest first; info.total. */
    static Reply cardList(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        String theme = r.p("theme_id", "");
        int lastId = Integer.parseInt(r.p("last_id", "0")), count = Integer.parseInt(r.p("count", String.valueOf(WALL_PAGE)));
        List<Object> page = new ArrayList<>();
        int total = 0;
        for (int i = cards(st).size() - 1; i >= 0; i--) {
            Map<String, Object> c = cards(st).get(i);
            if (!theme.isEmpty() && !theme.equals(c.get("theme_id"))) continue;
            total++;
            if ((lastId == 0 || Integer.parseInt((String) c.get("card_id")) < lastId) && page.size() < count) page.add(shown(st, c, u));
        }
        return Reply.ok(page, Reply.map("total", total));
    }

    /** card_id, flag (1 like, 0 take back) -> {like_count}. */
    static Reply cardLike(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        Map<String, Object> card = card(st, r.p("card_id"));
        if (card == null) return Reply.fail(2, "卡片不存在");
        if ("1".equals(r.p("flag"))) likes(st).add(u.id + ":" + r.p("card_id"));
        else likes(st).remove(u.id + ":" + r.p("card_id"));
        return Reply.ok(Reply.map("like_count", shown(st, card, u).get("like_count")));
    }

    /** card_id, page (1-based) -> the card's translations, newest first; info: total, done_it (the asker's own). */
    static Reply transList(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        int page = Math.max(1, Integer.parseInt(r.p("page", "1")));
        List<Map<String, String>> all = new ArrayList<>();
        int own = 0;
        for (Map<String, String> t : translations(st)) {
            if (!t.get("card_id").equals(r.p("card_id"))) continue;
            all.add(0, t);
            if (t.get("uid").equals(String.valueOf(u.id))) own++;
        }
        Map<String, Object> card = card(st, r.p("card_id"));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * TRANS_PAGE; i < Math.min(all.size(), page * TRANS_PAGE); i++) {
            Map<String, Object> t = new HashMap<>(all.get(i));
            Account a = st.users.get(Integer.parseInt(all.get(i).get("uid")));
            t.put("nickname", a == null ? "" : a.nickname);
            t.put("avatar", a == null ? "" : a.avatar);
            t.put("gender", a == null ? "N" : a.gender);
            t.put("is_vip", a == null ? "0" : String.valueOf(a.isVip));
            t.put("isowner", card != null && t.get("uid").equals(card.get("uid")) ? "1" : "0");
            out.add(t);
        }
        return Reply.ok(out, Reply.map("total", all.size(), "done_it", own));
    }

    /** card_id, content -> the stored translation. */
    static Reply transEdit(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        if (card(st, r.p("card_id")) == null) return Reply.fail(2, "卡片不存在");
        if (!r.has("content")) return Reply.fail(2, "请填写翻译");
        int next = st.bucket("wall_translation_next", () -> new int[] {1})[0]++;
        Map<String, String> t = new HashMap<>();
        t.put("tr_id", String.valueOf(next));
        t.put("card_id", r.p("card_id"));
        t.put("uid", String.valueOf(u.id));
        t.put("content", r.p("content").trim());
        t.put("edit_time", String.valueOf(System.currentTimeMillis() / 1000));
        translations(st).add(t);
        return Reply.ok(t);
    }

    /** card_id, tr_id -> removes the asker's own translation. */
    static Reply transDelete(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        boolean gone = translations(st).removeIf(t -> t.get("tr_id").equals(r.p("tr_id")) && t.get("uid").equals(String.valueOf(u.id)));
        return gone ? Reply.ok(null) : Reply.fail(2, "翻译不存在");
    }

    /** Photos of users (bucket "wall_photos": user id -> UserPhoto maps). */
    static Map<Integer, List<Map<String, String>>> photos(State st) {
        return st.bucket("wall_photos", HashMap::new);
    }

    /** A photo in the user's album (what the photo screens upload). */
    public static void addPhoto(State st, Account owner, String url) {
        synchronized (st) {
            List<Map<String, String>> list = photos(st).computeIfAbsent(owner.id, k -> new ArrayList<>());
            Map<String, String> photo = new HashMap<>();
            photo.put("photo_id", String.valueOf(list.size() + 1));
            photo.put("uid", String.valueOf(owner.id));
            photo.put("photo", url);
            photo.put("thumb", url);
            list.add(photo);
        }
    }

    /** uid -> nickname, avatar, gender, is_vip, gem_num, photo_num (strings). */
    static Reply userBrief(Req r, State st) {
        if (st.auth(r) == null) return Reply.tokenRefused();
        Account a = st.users.get(Integer.parseInt(r.p("uid", "0")));
        if (a == null) return Reply.fail(2, "用户不存在");
        return Reply.ok(Reply.map("nickname", a.nickname, "avatar", a.avatar, "gender", a.gender, "is_vip", String.valueOf(a.isVip),
                "gem_num", String.valueOf(a.gems), "photo_num", String.valueOf(photos(st).getOrDefault(a.id, new ArrayList<>()).size())));
    }
}
