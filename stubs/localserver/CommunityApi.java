// Stands in for the app's backend: voice-wall themes and union applications (fields, attachments, reading texts).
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

    @Override
    public void register(LocalServer s) {
        s.handle("card_theme_list", (r, st) -> st.auth(r) == null ? Reply.tokenRefused() : Reply.ok(st.seed.get("card_themes")));
        s.handle("union_info_edit", CommunityApi::unionEdit);
        s.handle("union_attach_upload", CommunityApi::unionUpload);
        s.handle("union_languages", (r, st) -> st.auth(r) == null ? Reply.tokenRefused() : Reply.ok(st.seed.get("languages")));
        s.handle("union_read", CommunityApi::unionRead);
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
            union.put("union_id", String.valueOf(st.next("union_id")));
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
        Map<String, Object> item = Reply.map("att_id", String.valueOf(st.next("att_id")), "attach", file.url, "att_thumb", "", "duration", 0,
                "rid", "", "lang_id", "", "lang_name", "", "align", "");
        if (r.has("lang_id")) {
            JsonObject lang = st.seedItem("languages", "lang_id", r.p("lang_id"));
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
}
