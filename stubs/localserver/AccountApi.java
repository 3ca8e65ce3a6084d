// Stands in for the app's backend: login, SMS codes, registration, password reset, profile, closing, feedback, documents.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class AccountApi implements Api {
    static final Pattern PHONE = Pattern.compile("1[0-9]{10}");
    static final long SMS_GAP = 60_000, SMS_LIFE = 10 * 60_000;

    /** An SMS code sent for a phone and action ("reg", "unreg" or "reset"). */
    static final class Sms {
        String phone, action, code, token, timestamp;
        long time;
    }

    @Override
    public void register(LocalServer s) {
        s.handle("user_login", AccountApi::login);
        s.handle("user_sms_code", AccountApi::smsCode);
        s.handle("user_register", AccountApi::register);
        s.handle("user_reset_pwd", AccountApi::resetPwd);
        s.handle("user_profile_edit", AccountApi::profileEdit);
        s.handle("user_unregister", AccountApi::unregister);
        // user_id + access_token -> the user's union application (bucket "unions": user id -> CarrotUnion fields), or null
        s.handle("union_info", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            Map<Integer, Map<String, Object>> unions = st.bucket("unions", HashMap::new);
            return Reply.ok(unions.get(u.id));
        });
        // type, info, app_type, user_id, version (sub_type, obj_type, obj_id) -> stored in the bucket "feedback"
        s.handle("feedback", (r, st) -> {
            if (!r.has("info")) return Reply.fail(2, "请填写反馈内容");
            List<Map<String, String>> all = st.bucket("feedback", ArrayList::new);
            Map<String, String> item = new HashMap<>(r.fields);
            item.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            all.add(item);
            return Reply.ok(null);
        });
        s.handle("document", AccountApi::document);
        s.handle("translate", AccountApi::translate);
        s.handle("invite", AccountApi::invite);
        new WeChatApi().register(s);
    }

    static Map<String, Sms> sent(State st) {
        return st.bucket("sms", HashMap::new);
    }

    /** The unused SMS record the request names (sms_token, phone, timestamp, and code if sent), removed; or null. */
    static Sms takeSms(Req r, State st, String action) {
        Sms s = sent(st).get(r.p("sms_token", ""));
        if (s == null || !s.action.equals(action) || !s.phone.equals(r.p("phone")) || !s.timestamp.equals(r.p("timestamp"))
                || System.currentTimeMillis() - s.time > SMS_LIFE || (r.has("code") && !s.code.equals(r.p("code")))) {
            return null;
        }
        return sent(st).remove(s.token);
    }

    /** The code of the latest SMS sent to the phone (what its owner reads on the phone), or null. */
    public static String smsSentTo(State st, String phone) {
        synchronized (st) {
            Sms last = null;
            for (Sms s : sent(st).values()) {
                if (s.phone.equals(phone) && (last == null || s.time >= last.time)) last = s;
            }
            return last == null ? null : last.code;
        }
    }

    static boolean validPassword(String p) {
        return p != null && p.length() >= 6 && p.length() <= 20;
    }

    // phone: mobile_phone, password, t=phone | WeChat: openid, unionid, t=wx -> the user map with a new access_token
    static Reply login(Req r, State st) {
        Account u = null;
        if ("wx".equals(r.p("t"))) {
            if (!r.has("openid") && !r.has("unionid")) return Reply.fail(2, "缺少微信身份");
            for (Account a : st.users.values()) {
                if (r.has("unionid") && r.p("unionid").equals(a.unionid) || r.has("openid") && r.p("openid").equals(a.openid)) {
                    u = a;
                    break;
                }
            }
            if (u == null) {
                // first WeChat sign-in makes an account without nickname: the client then fetches the WeChat profile
                u = st.addUser();
                u.openid = r.p("openid");
                u.unionid = r.p("unionid");
            }
        } else {
            if (!r.has("mobile_phone") || !r.has("password")) return Reply.fail(2, "请输入手机号和密码");
            u = st.findByPhone(r.p("mobile_phone"));
            if (u == null) return Reply.fail(20000, "用户不存在");
            if (!u.password.equals(r.p("password"))) return Reply.fail(20003, "密码错误");
        }
        return Reply.ok(u.toMap(st.issueToken(u)));
    }

    // phone, action=reg|reset (| unreg with user_id, access_token) -> {code, sms_token, timestamp}
    static Reply smsCode(Req r, State st) {
        String phone = r.p("phone", ""), action = r.p("action", "");
        if (!PHONE.matcher(phone).matches() || !action.matches("reg|unreg|reset")) return Reply.fail(5, "验证码发送失败");
        Account owner = st.findByPhone(phone);
        // code 5 is what the register screen shows as "phone already registered"
        if (action.equals("reg") && owner != null) return Reply.fail(5, "该手机号已注册");
        if (action.equals("reset") && owner == null) return Reply.fail(20007, "该手机号未注册");
        if (action.equals("unreg")) {
            Account u = st.auth(r);
            if (u == null) return Reply.fail(10002, "登录已失效，不能注销");
            if (owner != u) return Reply.fail(20007, "该手机号未绑定当前帐号");
        }
        long now = System.currentTimeMillis();
        for (Sms old : sent(st).values()) {
            if (old.phone.equals(phone) && old.action.equals(action) && now - old.time < SMS_GAP) {
                return Reply.fail(10002, "发送太频繁，请稍后再试");
            }
        }
        Sms s = new Sms();
        s.phone = phone;
        s.action = action;
        s.code = String.format("%06d", st.random.nextInt(1_000_000));
        s.token = st.newToken();
        s.timestamp = String.valueOf(now / 1000);
        s.time = now;
        sent(st).put(s.token, s);
        return Reply.ok(Reply.map("code", s.code, "sms_token", s.token, "timestamp", s.timestamp));
    }

    // multipart: phone, password, sms_token, timestamp, nickname, gender (N/M/F), file avatar -> the user map
    static Reply register(Req r, State st) {
        String phone = r.p("phone", ""), password = r.p("password");
        if (!PHONE.matcher(phone).matches() || !validPassword(password)) return Reply.fail(2, "手机号或密码格式不正确");
        if (st.findByPhone(phone) != null) return Reply.fail(20000, "该手机号已注册");
        if (nicknameOwner(st, r.p("nickname", "").trim(), null) != null) return Reply.fail(20000, "该昵称已被使用");
        if (takeSms(r, st, "reg") == null) return Reply.fail(20005, "验证码已失效，请重新获取");
        Account u = st.addUser();
        u.phone = phone;
        u.password = password;
        u.bindPhone = 1;
        u.nickname = r.p("nickname", "").trim();
        u.gender = r.p("gender", "N").matches("[NMF]") ? r.p("gender", "N") : "N";
        if (r.file("avatar") != null) u.avatar = r.file("avatar").url;
        return Reply.ok(u.toMap(st.issueToken(u)));
    }

    // phone, password, sms_token, timestamp (code optional) -> data null; the user's tokens are dropped
    static Reply resetPwd(Req r, State st) {
        Account u = st.findByPhone(r.p("phone"));
        if (u == null) return Reply.fail(20007, "该手机号未注册");
        if (!validPassword(r.p("password"))) return Reply.fail(2, "密码须为6-20位");
        if (takeSms(r, st, "reset") == null) return Reply.fail(20005, "验证码已失效，请重新获取");
        u.password = r.p("password");
        st.dropTokens(u);
        return Reply.ok(null);
    }

    /** A registered user other than u who has this nickname, or null. */
    static Account nicknameOwner(State st, String nickname, Account u) {
        for (Account a : st.users.values()) {
            if (a != u && !nickname.isEmpty() && nickname.equals(a.nickname)) return a;
        }
        return null;
    }

    // multipart: user_id, access_token, nickname, gender, file avatar (or an avatar URL) -> the user map
    static Reply profileEdit(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        String nickname = r.p("nickname", u.nickname).trim();
        if (nicknameOwner(st, nickname, u) != null) return Reply.fail(20000, "该昵称已被使用");
        u.nickname = nickname;
        if (r.p("gender", "").matches("[NMF]") && u.gm == 0) u.gender = r.p("gender");
        if (r.file("avatar") != null) {
            u.avatar = r.file("avatar").url;
        } else if (r.p("avatar", "").matches("https?://.+")) {
            u.avatar = r.p("avatar");
        }
        return Reply.ok(u.toMap(r.p("access_token")));
    }

    // user_id, access_token (+ phone, code, sms_token, timestamp when a phone is bound) -> the user is deleted
    static Reply unregister(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        if (u.bindPhone > 0 && (!r.has("code") || !u.phone.equals(r.p("phone")) || takeSms(r, st, "unreg") == null)) {
            return Reply.fail(20005, "验证码不正确");
        }
        st.dropTokens(u);
        st.users.remove(u.id);
        return Reply.ok(null);
    }

    static Reply page(String title, String body) {
        return Reply.raw("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // GET ?type=user_agreement|disclaimer|upload_services -> the document's page (seed "documents")
    static Reply document(Req r, State st) {
        JsonObject doc = st.seed.getAsJsonObject("documents").getAsJsonObject(r.p("type", ""));
        if (doc == null) return Reply.fail(404, "no such document");
        StringBuilder body = new StringBuilder();
        for (JsonElement p : doc.getAsJsonArray("body")) body.append("<p>").append(esc(p.getAsString())).append("</p>");
        return page(doc.get("title").getAsString(), body.toString());
    }

    static final String[] SOURCES = { "词典释义", "用户翻译", "谷歌翻译", "百度翻译" };

    // GET ?from=0-3&lang&q: the outside translation source's page for the word (a stand-in answering the word)
    static Reply translate(Req r, State st) {
        int from = r.p("from", "0").matches("[0-3]") ? Integer.parseInt(r.p("from", "0")) : 0;
        String word = r.p("q", "").trim();
        if (word.isEmpty()) return page(SOURCES[from], "<p>请输入要翻译的单词</p>");
        return page(word, "<p class=\"source\">" + SOURCES[from] + "</p><p class=\"word\">" + esc(word) + "</p><p class=\"lang\">语言 " + esc(r.p("lang", "")) + "</p>");
    }

    // GET ?uid&sign (sign = md5(uid + "lanroza")): the invite page of a user
    static Reply invite(Req r, State st) throws Exception {
        String uid = r.p("uid", "");
        byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest((uid + "lanroza").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Account u = st.user(uid);
        if (u == null || !State.hex(md5).equals(r.p("sign"))) return page("邀请链接无效", "<p>这个邀请链接已失效</p>");
        return page(u.nickname + " 邀请你一起学外语", "<p>下载应用，注册后即可和 " + esc(u.nickname) + " 一起学习。</p>");
    }
}
