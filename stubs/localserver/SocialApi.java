// Stands in for the app's backend: chat, voice wall, interaction, union.
package localserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class SocialApi implements Api {
    static final int THUMB_WIDTH = 200;

    @Override
    public void register(LocalServer s) {
        // uids (comma list) -> [{user_id, nickname, avatar}] of the users found, or null when none is
        s.handle("contacts_basic_info", (r, st) -> {
            if (st.auth(r) == null) return Reply.tokenRefused();
            List<Map<String, Object>> list = new ArrayList<>();
            for (String uid : r.p("uids", "").split(",")) {
                Account a = st.user(uid);
                if (a != null) list.add(Reply.map("user_id", String.valueOf(a.id), "nickname", a.nickname, "avatar", a.avatar));
            }
            return Reply.ok(list.isEmpty() ? null : list);
        });
        // uid -> null while neither has closed the chat, else [{user_id: who closed it, block_uid: whom it shuts out}]
        s.handle("user_chat_block_check", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<Map<String, Object>> list = new ArrayList<>();
            String me = String.valueOf(u.id), peer = r.p("uid", "");
            for (String block : blocks(st)) {
                String[] pair = block.split(":");
                if (pair[0].equals(me) && pair[1].equals(peer) || pair[0].equals(peer) && pair[1].equals(me)) {
                    list.add(Reply.map("user_id", pair[0], "block_uid", pair[1]));
                }
            }
            return Reply.ok(list.isEmpty() ? null : list);
        });
        // block_uid + flag: 1 the user closes the chat with block_uid, 0 the user's closing is lifted
        s.handle("user_chat_block", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            if (st.user(r.p("block_uid")) == null) return Reply.fail(2, "用户不存在");
            String block = u.id + ":" + r.p("block_uid");
            if ("1".equals(r.p("flag"))) blocks(st).add(block);
            else blocks(st).remove(block);
            return Reply.ok(null);
        });
        // uid -> the user has written to uid
        s.handle("user_chat_reply_set", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            sent(st).merge(u.id + ":" + r.p("uid", ""), 1, Integer::sum);
            return Reply.ok(null);
        });
        // uid -> {r_count: times uid wrote to the user, s_count: times the user wrote to uid} (integer strings)
        s.handle("user_chat_reply_check", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            String peer = r.p("uid", "");
            return Reply.ok(Reply.map("r_count", String.valueOf(sent(st).getOrDefault(peer + ":" + u.id, 0)),
                    "s_count", String.valueOf(sent(st).getOrDefault(u.id + ":" + peer, 0))));
        });
        // uid -> a chat started from a card album is recorded (user id, uid, time)
        s.handle("user_chat_start_set", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<String[]> starts = st.bucket("chat_start", ArrayList::new);
            starts.add(new String[] { String.valueOf(u.id), r.p("uid", ""), String.valueOf(System.currentTimeMillis()) });
            return Reply.ok(null);
        });
        // -> the uids of the users the caller has a chat with: those it started one with, and those who started one with it
        s.handle("user_chat_start_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            String me = String.valueOf(u.id);
            Set<String> uids = new LinkedHashSet<>();
            for (String[] start : st.<List<String[]>>bucket("chat_start", ArrayList::new)) {
                if (start[0].equals(me)) uids.add(start[1]);
                else if (start[1].equals(me)) uids.add(start[0]);
            }
            return Reply.ok(new ArrayList<>(uids));
        });
        // multipart file (+ duration for voice) -> {url, thumb, scale (height / width), duration} of the stored file
        s.handle("chat_upload", (r, st) -> {
            if (st.auth(r) == null) return Reply.tokenRefused();
            Req.Upload file = r.file("file");
            if (file == null) return Reply.fail(2, "没有文件");
            BufferedImage image = image(file.bytes);
            if (image == null) return Reply.ok(Reply.map("url", file.url, "thumb", "", "scale", "", "duration", r.p("duration", "0")));
            int h = Math.max(1, THUMB_WIDTH * image.getHeight() / image.getWidth());
            return Reply.ok(Reply.map("url", file.url, "thumb", st.thumb(image, THUMB_WIDTH, h),
                    "scale", String.valueOf((double) image.getHeight() / image.getWidth()), "duration", ""));
        });
    }

    /** "closer:closed" pairs. */
    static Set<String> blocks(State st) {
        return st.bucket("chat_blocks", LinkedHashSet::new);
    }

    /** "from:to" -> times from has written to to. */
    static Map<String, Integer> sent(State st) {
        return st.bucket("chat_sent", HashMap::new);
    }

    static BufferedImage image(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }
}
