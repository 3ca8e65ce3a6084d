// Stands in for the app's backend: login, SMS codes, registration and password reset.
package localserver;

import java.util.HashMap;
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
        if (action.equals("reg") && owner != null) return Reply.fail(20006, "该手机号已注册");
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
        if (takeSms(r, st, "reg") == null) return Reply.fail(20005, "验证码已失效，请重新获取");
        Account u = st.addUser();
        u.phone = phone;
        u.password = password;
        u.bindPhone = 1;
        u.nickname = r.p("nickname", "");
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
}
