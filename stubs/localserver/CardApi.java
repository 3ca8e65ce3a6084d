// Stands in for the app's backend: voice cards (seeds, upload, detail, likes, translations, posting, lists), user briefs, and Baidu's speech token service.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

public final class CardApi implements Api {
    static final int PAGE = 20;
    /** A user who is not VIP posts one card to the voice wall every 10 minutes. */
    static final long POST_GAP = 10 * 60_000;
    static final int[] KBPS_1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
    static final int[] KBPS_2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

    /** One voice card. Times are epoch milliseconds (0 = not yet); a draft is seen only by its author. */
    public static final class Card {
        public int id, uid, isHot;
        public String content = "", source = "", audio = "", status = "draft", albumId = "0", albumTitle = "", themeId = "", originId = "";
        public double duration;
        public List<Double> wave = new ArrayList<>();
        public long postTime, editTime;
        /** uid -> when that user liked the card. */
        public final Map<Integer, Long> likes = new LinkedHashMap<>();
        /** uid -> that user's one translation of the card. */
        public final Map<Integer, Trans> trans = new LinkedHashMap<>();
    }

    public static final class Trans {
        public int id, uid;
        public String content;
        public long editTime;
    }

    /** Every card by id; other groups (albums, the voice wall) read and mark them here. */
    public static Map<Integer, Card> cards(State st) {
        return st.bucket("cards", LinkedHashMap::new);
    }

    @Override
    public void register(LocalServer s) {
        s.handle("card_seed", CardApi::seed);
        s.handle("card_upload", CardApi::upload);
        s.handle("card_detail", (r, st) -> withCard(r, st, (u, c) -> Reply.ok(toMap(st, c, u))));
        s.handle("card_like", (r, st) -> withCard(r, st, (u, c) -> {
            if ("1".equals(r.p("flag"))) c.likes.putIfAbsent(u.id, now(st));
            else c.likes.remove(u.id);
            return Reply.ok(Reply.map("like_count", String.valueOf(c.likes.size())));
        }));
        s.handle("card_translation_list", CardApi::translations);
        s.handle("card_translation_edit", (r, st) -> withCard(r, st, (u, c) -> {
            if (!r.has("content")) return Reply.fail(2, "请输入翻译");
            Trans t = c.trans.get(u.id);
            if (t == null) {
                t = new Trans();
                t.id = st.next("card_trans_id");
                t.uid = u.id;
                c.trans.put(u.id, t);
            }
            t.content = r.p("content").trim();
            t.editTime = now(st);
            return Reply.ok(Reply.map("tr_id", String.valueOf(t.id)));
        }));
        // card_id only: the caller's own translation of the card is removed
        s.handle("card_translation_delete", (r, st) -> withCard(r, st, (u, c) ->
                c.trans.remove(u.id) == null ? Reply.fail(11, "翻译不存在") : Reply.ok(null)));
        s.handle("card_delete", (r, st) -> withCard(r, st, (u, c) -> {
            if (c.uid != u.id) return Reply.fail(3, "只能删除自己的卡片");
            cards(st).remove(c.id);
            if (c.status.equals("draft") && u.drafts > 0) u.drafts--;
            if (u.cardCount > 0) u.cardCount--;
            return Reply.ok(null);
        }));
        s.handle("card_post", CardApi::post);
        s.handle("card_list", CardApi::list);
        s.handle("user_brief", (r, st) -> {
            if (st.auth(r) == null) return Reply.tokenRefused();
            Account a = st.user(r.p("uid"));
            if (a == null) return Reply.fail(11, "用户不存在");
            return Reply.ok(Reply.map("avatar", a.avatar, "nickname", a.nickname, "gender", a.gender,
                    "is_vip", a.vip() ? "1" : "0", "gem_num", String.valueOf(a.gems),
                    "photo_num", String.valueOf(PhotoApi.photos(st).stream().filter(p -> String.valueOf(a.id).equals(p.get("uid"))).count())));
        });
        // Baidu's OAuth token service (GET, client credentials) -> {access_token, expires_in} without the envelope
        s.handle("oauth/2.0/token", (r, st) -> {
            if (!"client_credentials".equals(r.p("grant_type"))) {
                return Reply.json(Reply.map("error", "unsupported_grant_type", "error_description", "grant_type must be client_credentials"));
            }
            String token = st.newToken();
            st.<Map<String, String>>bucket("speech_tokens", HashMap::new).put(token, r.p("client_id", ""));
            return Reply.json(Reply.map("access_token", token, "expires_in", 2592000, "scope", "audio_voice_assistant_get"));
        });
    }

    interface CardAction {
        Reply apply(Account u, Card c);
    }

    /** Runs the action on the card named by card_id when the caller may see it (a draft only by its author), else code 11. */
    static Reply withCard(Req r, State st, CardAction action) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        Card c = cards(st).get(parse(r.p("card_id")));
        if (c == null || c.status.equals("draft") && c.uid != u.id) return Reply.fail(11, "此卡片内容已不存在！");
        return action.apply(u, c);
    }

    // level "0" (any topic) or "1"-"4" -> the user's next seed text of that level {card_id, content, source}; each call moves on
    static Reply seed(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        String level = r.p("level", "0");
        List<JsonObject> seeds = new ArrayList<>();
        for (JsonElement e : st.seed.getAsJsonArray("card_seeds")) {
            if (level.equals("0") || e.getAsJsonObject().get("level").getAsString().equals(level)) seeds.add(e.getAsJsonObject());
        }
        if (seeds.isEmpty()) return Reply.fail(2, "没有这个话题");
        Map<String, Integer> turns = st.bucket("card_seed_turns", HashMap::new);
        int turn = turns.merge(u.id + ":" + level, 1, Integer::sum) - 1;
        JsonObject s = seeds.get(turn % seeds.size());
        return Reply.ok(Reply.map("card_id", s.get("card_id").getAsString(), "content", s.get("content").getAsString(),
                "source", s.get("source").getAsString()));
    }

    // multipart: content, source, [duration, file (mp3)], [origin_id], [card_id = edit of one's own card]
    // -> a new draft {card_id}, or data null for an edit
    static Reply upload(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        Req.Upload file = r.file("file");
        Card c;
        if (r.has("card_id")) {
            c = cards(st).get(parse(r.p("card_id")));
            if (c == null || c.uid != u.id) return Reply.fail(11, "此卡片内容已不存在！");
        } else {
            if (!r.has("content") && file == null) return Reply.fail(2, "请输入卡片内容或录音");
            c = new Card();
            c.id = st.next("card_id");
            c.uid = u.id;
            String origin = r.p("origin_id", "");
            JsonObject seed = st.seedItem("card_seeds", "card_id", origin);
            if (seed != null) {
                c.originId = origin;
                c.themeId = seed.get("level").getAsString();
            } else if (cards(st).containsKey(parse(origin)) && !cards(st).get(parse(origin)).status.equals("draft")) {
                c.originId = origin;
                c.themeId = cards(st).get(parse(origin)).themeId;
            }
        }
        c.content = r.p("content", "");
        c.source = r.p("source", "");
        if (file != null) {
            c.audio = file.url;
            c.wave = new ArrayList<>();
            double seconds = mp3(file.bytes, c.wave);
            c.duration = seconds > 0 ? seconds : parse(r.p("duration"));
        }
        c.editTime = now(st);
        if (!r.has("card_id")) {
            cards(st).put(c.id, c);
            u.drafts++;
            u.cardCount++;
            return Reply.ok(Reply.map("card_id", String.valueOf(c.id)));
        }
        return Reply.ok(null);
    }

    // card_id of one's own draft -> posted to the voice wall; code 20030 {wait: seconds} when a user who is not VIP posted within 10 minutes
    static Reply post(Req r, State st) {
        return withCard(r, st, (u, c) -> {
            if (c.uid != u.id) return Reply.fail(3, "只能发布自己的卡片");
            if (!c.status.equals("draft")) return Reply.fail(2, "卡片已发布");
            long wait = toWall(st, u, c);
            return wait > 0 ? new Reply(20030, "每隔10分钟可贴一张卡片到语音墙", Reply.map("wait", wait), null) : Reply.ok(null);
        });
    }

    /** Posts one's own draft to the voice wall and answers 0, or the seconds to wait when a user who is not VIP posted within 10 minutes. */
    static long toWall(State st, Account u, Card c) {
        Map<Integer, Long> lastPost = st.bucket("card_last_post", HashMap::new);
        long since = System.currentTimeMillis() - lastPost.getOrDefault(u.id, 0L);
        if (!u.vip() && since < POST_GAP) return (POST_GAP - since + 999) / 1000;
        lastPost.put(u.id, System.currentTimeMillis());
        c.status = "posted";
        c.postTime = now(st);
        if (u.drafts > 0) u.drafts--;
        return 0;
    }

    // card_id, page (1-based, 20 a page) -> translations newest first; info {done_it: "1" when the caller wrote the card or a translation of it, total}
    static Reply translations(Req r, State st) {
        return withCard(r, st, (u, c) -> {
            List<Trans> all = new ArrayList<>(c.trans.values());
            all.sort(Comparator.comparingLong((Trans t) -> t.editTime).reversed());
            int page = Math.max(1, parse(r.p("page", "1")));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) {
                Trans t = all.get(i);
                Account a = st.users.get(t.uid);
                rows.add(Reply.map("tr_id", String.valueOf(t.id), "card_id", String.valueOf(c.id), "uid", String.valueOf(t.uid),
                        "nickname", a == null ? "" : a.nickname, "avatar", a == null ? "" : a.avatar, "gender", a == null ? "N" : a.gender,
                        "is_vip", a != null && a.vip() ? "1" : "0", "isowner", t.uid == c.uid ? "1" : "0",
                        "content", t.content, "edit_time", time(t.editTime)));
            }
            boolean doneIt = c.uid == u.id || c.trans.containsKey(u.id);
            return Reply.ok(rows, Reply.map("done_it", doneIt ? "1" : "0", "total", String.valueOf(all.size())));
        });
    }

    // type "6": the cards the caller likes, by like time; type "5": a theme's cards (theme_id), by post time; both paged by
    // min_time (the last row's time, "" first). Otherwise the voice wall: posted cards of theme_id ("" all), newest first,
    // after last_id ("0" first), count a page; info {total}.
    static Reply list(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        String type = r.p("type", ""), theme = r.p("theme_id", "");
        List<Card> found = new ArrayList<>();
        for (Card c : cards(st).values()) {
            boolean wall = !c.status.equals("draft") && (theme.isEmpty() || theme.equals(c.themeId));
            if (type.equals("6") ? c.likes.containsKey(u.id) && (wall || c.uid == u.id) : wall) found.add(c);
        }
        if (type.equals("5") || type.equals("6")) {
            return Reply.ok(page(st, found, type.equals("6") ? c -> c.likes.get(u.id) : c -> c.postTime, r.p("min_time"), u));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        found.sort(Comparator.comparingInt((Card c) -> c.id).reversed());
        int lastId = parse(r.p("last_id", "0")), count = Math.max(1, parse(r.p("count", String.valueOf(PAGE))));
        for (Card c : found) {
            if ((lastId == 0 || c.id < lastId) && rows.size() < count) rows.add(toMap(st, c, u));
        }
        return Reply.ok(rows, Reply.map("total", String.valueOf(found.size())));
    }

    /** The cards whose key (ms) is below minTime (epoch seconds; blank: all), largest key first, at most a page, as the viewer sees them. */
    static List<Map<String, Object>> page(State st, List<Card> cards, ToLongFunction<Card> key, String minTime, Account viewer) {
        double before = minTime == null || minTime.trim().isEmpty() ? Double.MAX_VALUE : Double.parseDouble(minTime) * 1000;
        cards.sort(Comparator.comparingLong(key).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Card c : cards) {
            if (key.applyAsLong(c) < before && rows.size() < PAGE) rows.add(toMap(st, c, viewer));
        }
        return rows;
    }

    /** The card as UserVoiceCard reads it (all strings; waveform a JSON string), seen by the viewer. */
    static Map<String, Object> toMap(State st, Card c, Account viewer) {
        Account a = st.users.get(c.uid);
        String duration = String.format(Locale.ROOT, "%.1f", c.duration);
        Long liked = c.likes.get(viewer.id);
        return Reply.map("card_id", String.valueOf(c.id), "content", c.content, "source", c.source, "audio", c.audio,
                "duration", duration, "lang", "1", "waveform", Reply.GSON.toJson(Reply.map("left", c.wave, "duration", c.duration)),
                "status", c.status, "uid", String.valueOf(c.uid), "album_id", c.albumId, "album_title", c.albumTitle,
                "origin_id", c.originId, "like_count", String.valueOf(c.likes.size()), "trans_count", String.valueOf(c.trans.size()),
                "like_flag", liked == null ? "0" : "1", "like_time", liked == null ? "" : time(liked), "is_hot", String.valueOf(c.isHot),
                "post_time", time(c.postTime), "edit_time", time(c.editTime), "nickname", a == null ? "" : a.nickname,
                "avatar", a == null ? "" : a.avatar, "gender", a == null ? "N" : a.gender, "is_vip", a != null && a.vip() ? "1" : "0");
    }

    /**
     * The length in seconds of an MPEG-1/2 Layer III stream (0 when it holds no frame), read from its frame headers; fills
     * wave with one bar a 200 ms: the bits the frames spend there (part2_3_length of each granule and channel; silence
     * spends none), scaled so the busiest bar is 1.
     */
    public static double mp3(byte[] b, List<Double> wave) {
        int pos = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            pos = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        double seconds = 0;
        List<Double> bars = new ArrayList<>();
        while (pos + 4 <= b.length) {
            int h = (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
            int version = h >>> 19 & 3, bitrate = h >>> 12 & 15, rateIndex = h >>> 10 & 3;
            if (h >>> 21 != 0x7ff || version == 1 || (h >>> 17 & 3) != 1 || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            boolean mpeg1 = version == 3, mono = (h >>> 6 & 3) == 3;
            int rate = new int[] { 44100, 48000, 32000 }[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int length = (mpeg1 ? 144000 * KBPS_1[bitrate] : 72000 * KBPS_2[bitrate]) / rate + (h >>> 9 & 1);
            if (pos + length > b.length) break;
            // side info after the header (and CRC): main_data_begin, private bits, scfsi, then a block a granule and channel
            int bit = (pos + 4 + ((h >>> 16 & 1) == 0 ? 2 : 0)) * 8 + (mpeg1 ? (mono ? 18 : 20) : (mono ? 9 : 10));
            int used = 0;
            for (int i = 0; i < (mpeg1 ? 2 : 1) * (mono ? 1 : 2); i++, bit += mpeg1 ? 59 : 63) {
                int part = 0;
                for (int k = 0; k < 12; k++) part = part << 1 | (b[(bit + k) / 8] >> (7 - (bit + k) % 8) & 1);
                used += part;
            }
            int bar = (int) (seconds / 0.2);
            while (bars.size() <= bar) bars.add(0.0);
            bars.set(bar, bars.get(bar) + used);
            seconds += (mpeg1 ? 1152.0 : 576.0) / rate;
            pos += length;
        }
        double max = 0;
        for (double v : bars) max = Math.max(max, v);
        for (double v : bars) wave.add(max == 0 ? 0 : Math.round(v / max * 100) / 100.0);
        return seconds;
    }

    /** Now, in ms, later than any time handed out before (so cursors by time never tie). */
    static long now(State st) {
        long[] last = st.bucket("card_clock", () -> new long[1]);
        last[0] = Math.max(System.currentTimeMillis(), last[0] + 1);
        return last[0];
    }

    /** Epoch seconds as the client parses them ("0" = never). */
    static String time(long ms) {
        return ms == 0 ? "0" : String.format(Locale.ROOT, "%.3f", ms / 1000.0);
    }

    static int parse(String s) {
        try {
            return (int) Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
