// Stands in for the app's backend: card albums (list, filing cards, detail, pages of cards, favourites, delete, tags, save), achievements and their gems, poster covers.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import localserver.CardApi.Card;

public final class AlbumApi implements Api {
    /** Top and bottom colours of the poster covers, by poster type (0 card, 1 achievement). */
    static final int[][][] COVERS = { { { 0xFFE3F2FD, 0xFF1565C0 }, { 0xFFFFF3E0, 0xFFE65100 }, { 0xFFE8F5E9, 0xFF2E7D32 } },
            { { 0xFFFFFDE7, 0xFFF9A825 }, { 0xFFFCE4EC, 0xFFAD1457 } } };

    /** An album of one user; cards holds the ids of the cards (CardApi's) filed in it, favs the users who follow it. */
    public static final class Album {
        public int id, uid;
        public String title = "", cover = "", tags = "";
        public final List<Integer> cards = new ArrayList<>();
        public final Set<Integer> favs = new LinkedHashSet<>();
    }

    public static Map<Integer, Album> albums(State st) {
        return st.bucket("albums", LinkedHashMap::new);
    }

    /** A new album of the owner. */
    public static Album addAlbum(State st, Account owner, String title) {
        Album a = new Album();
        a.id = st.next("album_id");
        a.uid = owner.id;
        a.title = title;
        albums(st).put(a.id, a);
        return a;
    }

    /** A new card of the owner in CardApi's store: a draft, or when an album is given a card posted now and filed in it. */
    public static Card addCard(State st, Account owner, String content, Album album) {
        Card c = new Card();
        c.id = st.next("card_id");
        c.uid = owner.id;
        c.content = content;
        c.editTime = CardApi.now(st);
        CardApi.cards(st).put(c.id, c);
        if (album != null) {
            file(st, c, album);
            c.status = "posted";
            c.postTime = CardApi.now(st);
        }
        return c;
    }

    @Override
    public void register(LocalServer s) {
        // (auto is not read) -> the caller's albums, newest first
        s.handle("card_album_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Album a : albums(st).values()) {
                if (a.uid == u.id) list.add(0, toMap(st, a, u));
            }
            return Reply.ok(list);
        });
        s.handle("card_addto_album", AlbumApi::addTo);
        s.handle("card_album_detail", (r, st) -> withAlbum(r, st, (u, a) -> Reply.ok(toMap(st, a, u))));
        // album_id, min_time ("" first) -> the album's posted cards older than min_time, newest first, 20 a page
        s.handle("card_album_cards", (r, st) -> withAlbum(r, st, (u, a) -> {
            List<Card> posted = new ArrayList<>();
            for (int id : a.cards) {
                Card c = CardApi.cards(st).get(id);
                if (c != null && !c.status.equals("draft")) posted.add(c);
            }
            return Reply.ok(CardApi.page(st, posted, c -> c.postTime, r.p("min_time"), u));
        }));
        // album_id, flag ("1" follow, "0" no longer) -> {fav_count}
        s.handle("card_album_addfavorite", (r, st) -> withAlbum(r, st, (u, a) -> {
            if (a.uid == u.id) return Reply.fail(2, "不能关注自己的专辑");
            if ("1".equals(r.p("flag"))) a.favs.add(u.id);
            else a.favs.remove(u.id);
            return Reply.ok(Reply.map("fav_count", String.valueOf(a.favs.size())));
        }));
        // album_id of one's own album -> removed; its cards belong to no album
        s.handle("card_album_delete", (r, st) -> withAlbum(r, st, (u, a) -> {
            if (a.uid != u.id) return Reply.fail(3, "只能删除自己的专辑");
            albums(st).remove(a.id);
            for (int id : new ArrayList<>(a.cards)) {
                Card c = CardApi.cards(st).get(id);
                if (c != null) file(st, c, null);
            }
            return Reply.ok(null);
        }));
        // -> the tag groups of seed.json [{gname, tags: [{name}]}]
        s.handle("card_album_tags", (r, st) -> st.auth(r) == null ? Reply.tokenRefused() : Reply.ok(st.seed.get("album_tags")));
        s.handle("card_album_save", AlbumApi::save);
        s.handle("user_achievement", AlbumApi::achievements);
        s.handle("gem_recieve", AlbumApi::claim);
        // type (0 card, 1 achievement) -> the covers of that poster kind [{photo_small, photo_large}], pictures made here once
        s.handle("poster_cover_list", (r, st) -> {
            if (st.auth(r) == null) return Reply.tokenRefused();
            int type = "1".equals(r.p("type")) ? 1 : 0;
            Map<Integer, List<Map<String, Object>>> made = st.bucket("poster_covers", HashMap::new);
            return Reply.ok(made.computeIfAbsent(type, t -> {
                List<Map<String, Object>> list = new ArrayList<>();
                for (int[] colours : COVERS[t]) {
                    list.add(Reply.map("photo_small", st.fileUrl(st.storeFile("cover_s.png", png(60, 40, colours))),
                            "photo_large", st.fileUrl(st.storeFile("cover_l.png", png(300, 200, colours)))));
                }
                return list;
            }));
        });
    }

    interface AlbumAction {
        Reply apply(Account u, Album a) throws Exception;
    }

    /** Runs the action on the album named by album_id, or answers code 11 when there is none. */
    static Reply withAlbum(Req r, State st, AlbumAction action) throws Exception {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        Album a = albums(st).get(CardApi.parse(r.p("album_id")));
        return a == null ? Reply.fail(11, "此专辑已不存在！") : action.apply(u, a);
    }

    // card_id, album_id (both the caller's), action ("0" add a card that is in no album, "1" move it from the album it is
    // in) -> {result: "1"}, or "0" when an add finds the card already filed or when a filed draft can't go on the voice wall
    // yet (a user who is not VIP posted within 10 minutes: it stays a draft in the album)
    static Reply addTo(Req r, State st) throws Exception {
        return withAlbum(r, st, (u, a) -> {
            Card c = CardApi.cards(st).get(CardApi.parse(r.p("card_id")));
            if (c == null || c.uid != u.id) return Reply.fail(11, "此卡片内容已不存在！");
            if (a.uid != u.id) return Reply.fail(3, "只能放入自己的专辑");
            if (!"1".equals(r.p("action")) && albums(st).containsKey(CardApi.parse(c.albumId))) return Reply.ok(Reply.map("result", "0"));
            file(st, c, a);
            boolean posted = !c.status.equals("draft") || CardApi.toWall(st, u, c) == 0;
            return Reply.ok(Reply.map("result", posted ? "1" : "0"));
        });
    }

    /** Files the card in the album (null: in none), taking it out of the album it was in. */
    static void file(State st, Card c, Album to) {
        Album from = albums(st).get(CardApi.parse(c.albumId));
        if (from != null) from.cards.remove((Integer) c.id);
        c.albumId = to == null ? "0" : String.valueOf(to.id);
        c.albumTitle = to == null ? "" : to.title;
        if (to != null && !to.cards.contains(c.id)) to.cards.add(c.id);
    }

    // multipart: title, tags, [album_id: an edit of one's own album], [cover: a picture] -> the album saved
    static Reply save(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        if (!r.has("title")) return Reply.fail(2, "请输入专辑名称");
        Album a;
        if (r.has("album_id")) {
            a = albums(st).get(CardApi.parse(r.p("album_id")));
            if (a == null || a.uid != u.id) return Reply.fail(11, "此专辑已不存在！");
        } else {
            a = addAlbum(st, u, "");
        }
        a.title = r.p("title").trim();
        a.tags = r.p("tags", "");
        if (r.file("cover") != null) a.cover = r.file("cover").url;
        for (int id : a.cards) {
            Card c = CardApi.cards(st).get(id);
            if (c != null) c.albumTitle = a.title;
        }
        return Reply.ok(toMap(st, a, u));
    }

    // [v, info] -> the achievements of seed.json with the caller's progress [{prefix, name, desc, count, tasks, stars,
    // reward_gems, reward_score}] (tasks and rewards of the next star, of the last when all three are reached);
    // info {flags: the achievement popups seen (user_achievement_popup), level: the stars reached in all (kept on the account),
    // rewards: the stars reached and not yet claimed, "S1,W2", only when there are some}
    static Reply achievements(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> rewards = new ArrayList<>();
        int level = 0;
        for (JsonElement e : st.seed.getAsJsonArray("achievements")) {
            JsonObject a = e.getAsJsonObject();
            String prefix = a.get("prefix").getAsString();
            int count = progress(st).getOrDefault(u.id + ":" + prefix, 0), stars = stars(a, count), next = Math.min(stars, 2);
            level += stars;
            for (int s = 1; s <= stars; s++) {
                if (!claimed(st).contains(u.id + ":" + prefix + s)) rewards.add(prefix + s);
            }
            rows.add(Reply.map("prefix", prefix, "name", a.get("name").getAsString(), "desc", a.get("desc").getAsString(),
                    "count", count, "tasks", a.getAsJsonArray("steps").get(next).getAsInt(), "stars", stars,
                    "reward_gems", a.getAsJsonArray("gems").get(next).getAsInt(), "reward_score", a.getAsJsonArray("scores").get(next).getAsInt()));
        }
        u.level = level;
        Map<String, Object> info = Reply.map("flags", String.join(",", WordApi.flags(st, u)), "level", level);
        if (!rewards.isEmpty()) info.put("rewards", String.join(",", rewards));
        return Reply.ok(rows, info);
    }

    // prefix -> the gems of every star of that achievement reached and not yet claimed go to the caller: {gems: how many}
    static Reply claim(Req r, State st) {
        Account u = st.auth(r);
        if (u == null) return Reply.tokenRefused();
        int gems = 0;
        for (JsonElement e : st.seed.getAsJsonArray("achievements")) {
            JsonObject a = e.getAsJsonObject();
            String prefix = a.get("prefix").getAsString();
            if (!prefix.equals(r.p("prefix"))) continue;
            int stars = stars(a, progress(st).getOrDefault(u.id + ":" + prefix, 0));
            for (int s = 1; s <= stars; s++) {
                if (claimed(st).add(u.id + ":" + prefix + s)) gems += a.getAsJsonArray("gems").get(s - 1).getAsInt();
            }
        }
        if (gems == 0) return Reply.fail(2, "没有可领取的奖励");
        u.gems += gems;
        return Reply.ok(Reply.map("gems", gems));
    }

    /**
     * "uid:prefix" -> what the user has done towards that achievement (sentences, days, words, recordings); other groups count
     * here (HomeApi's data_upload: the rows of the type that the achievement's seed "rows" names).
     */
    public static Map<String, Integer> progress(State st) {
        return st.bucket("achievement_progress", HashMap::new);
    }

    /** "uid:prefix+star" of the rewards claimed. */
    static Set<String> claimed(State st) {
        return st.bucket("achievement_claimed", LinkedHashSet::new);
    }

    static int stars(JsonObject achievement, int count) {
        int stars = 0;
        for (JsonElement step : achievement.getAsJsonArray("steps")) {
            if (count >= step.getAsInt()) stars++;
        }
        return stars;
    }

    /** The album as CardAlbum reads it (all strings), seen by the viewer. */
    static Map<String, Object> toMap(State st, Album a, Account viewer) {
        int posted = 0;
        for (int id : a.cards) {
            Card c = CardApi.cards(st).get(id);
            if (c != null && !c.status.equals("draft")) posted++;
        }
        return Reply.map("album_id", String.valueOf(a.id), "title", a.title, "cover", a.cover, "cover_thumb", a.cover,
                "card_count", String.valueOf(posted), "fav_count", String.valueOf(a.favs.size()),
                "fav_flag", a.favs.contains(viewer.id) ? "1" : "0", "flag", "0", "uid", String.valueOf(a.uid), "tags", a.tags);
    }

    /** A PNG of this size shading from the top colour to the bottom one. */
    static byte[] png(int w, int h, int[] colours) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(colours[0]), 0, h - 1, new Color(colours[1])));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
