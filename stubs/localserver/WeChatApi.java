// Stands in for the WeChat servers' sign-in API (sns/oauth2/access_token, sns/auth, sns/oauth2/refresh_token, sns/userinfo).
package localserver;

import java.util.HashMap;
import java.util.Map;

public final class WeChatApi implements Api {
    static final long TOKEN_LIFE = 7200_000, CODE_LIFE = 300_000;

    /** A WeChat user as the sign-in service knows them. */
    static final class WxUser {
        String openid, unionid, nickname, headimgurl;
    }

    /** An issued code or token: whose it is and until when it is good. */
    static final class Grant {
        final WxUser user;
        final long until;

        Grant(WxUser user, long life) {
            this.user = user;
            this.until = System.currentTimeMillis() + life;
        }

        boolean valid() {
            return System.currentTimeMillis() < until;
        }
    }

    /** The service's state: users by nickname, one-time codes, access and refresh tokens. */
    static final class Wx {
        final Map<String, WxUser> users = new HashMap<>();
        final Map<String, Grant> codes = new HashMap<>(), tokens = new HashMap<>(), refresh = new HashMap<>();
    }

    static Wx wx(State st) {
        return st.bucket("wechat", Wx::new);
    }

    /**
     * What the WeChat app gets when its user agrees to sign in to the app: a one-time code for the
     * WeChat user of this nickname (made on first use).
     */
    public static String authorize(State st, String nickname, String headimgurl) {
        synchronized (st) {
            Wx wx = wx(st);
            WxUser u = wx.users.get(nickname);
            if (u == null) {
                u = new WxUser();
                u.openid = "o" + st.newToken().substring(0, 27);
                u.unionid = "u" + st.newToken().substring(0, 27);
                u.nickname = nickname;
                u.headimgurl = headimgurl;
                wx.users.put(nickname, u);
            }
            String code = st.newToken();
            wx.codes.put(code, new Grant(u, CODE_LIFE));
            return code;
        }
    }

    @Override
    public void register(LocalServer s) {
        // appid, secret, code, grant_type=authorization_code -> tokens, openid, unionid (the code is used up)
        s.handle("sns/oauth2/access_token", (r, st) -> {
            Grant g = wx(st).codes.remove(r.p("code", ""));
            if (g == null || !g.valid()) return error(40029, "invalid code");
            return tokens(st, g.user);
        });
        // refresh_token -> new tokens
        s.handle("sns/oauth2/refresh_token", (r, st) -> {
            Grant g = wx(st).refresh.get(r.p("refresh_token", ""));
            if (g == null || !g.valid()) return error(40030, "invalid refresh_token");
            return tokens(st, g.user);
        });
        // access_token, openid -> errcode 0 while the token is good
        s.handle("sns/auth", (r, st) -> {
            Grant g = token(st, r);
            return g == null ? error(42001, "access_token expired") : error(0, "ok");
        });
        // access_token, openid -> the WeChat profile
        s.handle("sns/userinfo", (r, st) -> {
            Grant g = token(st, r);
            if (g == null) return error(40003, "invalid openid");
            return Reply.json(Reply.map("openid", g.user.openid, "nickname", g.user.nickname, "sex", 0, "city", "",
                    "headimgurl", g.user.headimgurl, "unionid", g.user.unionid));
        });
    }

    static Grant token(State st, Req r) {
        Grant g = wx(st).tokens.get(r.p("access_token", ""));
        return g != null && g.valid() && g.user.openid.equals(r.p("openid")) ? g : null;
    }

    static Reply tokens(State st, WxUser u) {
        String access = st.newToken(), refresh = st.newToken();
        wx(st).tokens.put(access, new Grant(u, TOKEN_LIFE));
        wx(st).refresh.put(refresh, new Grant(u, 30L * 24 * 3600_000));
        return Reply.json(Reply.map("access_token", access, "expires_in", TOKEN_LIFE / 1000, "refresh_token", refresh,
                "openid", u.openid, "scope", "snsapi_userinfo", "unionid", u.unionid));
    }

    static Reply error(int code, String msg) {
        return Reply.json(Reply.map("errcode", code, "errmsg", msg));
    }
}
