// Stands in for the app's backend: one user account and the user map the client's User.fillWithMap reads.
package localserver;

import java.util.Map;

public final class Account {
    public int id;
    public String phone, password, openid, unionid;
    public String nickname = "", fullname = "", gender = "N", avatar = "";
    public String score = "0/100", expiresIn = "0000-00-00", blockEnd = "";
    public int level;
    // VIP and gems come only from a paid order, never by default.
    public int gm, isVip, gems, userAction, rewards, cardCount, isReviewer, cardlikes, drafts, gpCount, bindPhone;

    /** The user map: level a JSON number, user_id and the integer fields JSON strings ("1"), as the client parses them. */
    public Map<String, Object> toMap(String accessToken) {
        return Reply.map("user_id", s(id), "access_token", accessToken, "fullname", fullname, "nickname", nickname,
                "gender", gender, "avatar", avatar, "level", level, "score", score, "expires_in", expiresIn,
                "block_end", blockEnd, "gm", s(gm), "is_vip", vip() ? "1" : "0", "gems", s(gems), "user_action", s(userAction),
                "rewards", s(rewards), "card_count", s(cardCount), "is_reviewer", s(isReviewer),
                "cardlikes", s(cardlikes), "drafts", s(drafts), "gp_count", s(gpCount), "bind_phone", s(bindPhone));
    }

    /** VIP only until the expiry date a paid order set ("yyyy-MM-dd", compared as text). */
    public boolean vip() {
        return isVip > 0 && expiresIn.compareTo(java.time.LocalDate.now().toString()) >= 0;
    }

    private static String s(int i) {
        return String.valueOf(i);
    }
}
