// Stands in for the app's backend: user photos.
package localserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class PhotoApi implements Api {
    /** Photos one user may hold. */
    public static final int MAX_PHOTOS = 12;

    @Override
    public void register(LocalServer s) {
        // user_id, access_token, all ("0" own; "1" with uid: another user's) -> [{photo_id, thumb, photo, uid}], oldest first
        s.handle("user_photo_list", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            String uid = "1".equals(r.p("all")) && r.has("uid") ? r.p("uid") : String.valueOf(u.id);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : photos(st)) {
                if (uid.equals(p.get("uid"))) out.add(p);
            }
            return Reply.ok(out);
        });
        // user_id, access_token, file part "photo" -> {photo_id, thumb, photo, uid}; at most MAX_PHOTOS a user
        s.handle("user_photo_upload", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            Req.Upload f = r.file("photo");
            if (f == null) return Reply.fail(2, "请选择相片");
            String uid = String.valueOf(u.id);
            if (photos(st).stream().filter(p -> uid.equals(p.get("uid"))).count() >= MAX_PHOTOS) {
                return Reply.fail(3, "最多只能上传" + MAX_PHOTOS + "张照片");
            }
            Map<String, Object> photo = Reply.map("photo_id", String.valueOf(st.next("photo_id")), "thumb", thumb(st, f), "photo", f.url, "uid", uid);
            photos(st).add(photo);
            return Reply.ok(photo);
        });
        // user_id, access_token, photo_id (one of the user's own) -> removed
        s.handle("user_photo_delete", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            boolean removed = photos(st).removeIf(p -> p.get("photo_id").equals(r.p("photo_id")) && p.get("uid").equals(String.valueOf(u.id)));
            return removed ? Reply.ok(null) : Reply.fail(2, "相片不存在");
        });
    }

    public static List<Map<String, Object>> photos(State st) {
        return st.bucket("photos", ArrayList::new);
    }

    /** A JPEG at most 200 px a side made from the upload and stored beside it; the upload itself when it is no image. */
    private static String thumb(State st, Req.Upload f) throws java.io.IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(f.bytes));
        if (img == null) return f.url;
        double k = Math.min(1.0, 200.0 / Math.max(img.getWidth(), img.getHeight()));
        return st.thumb(img, Math.max(1, (int) (img.getWidth() * k)), Math.max(1, (int) (img.getHeight() * k)));
    }
}
