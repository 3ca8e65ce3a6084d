// Stands in for the app's backend: VIP, gems, teacher services and courses: prepay orders, the pay service's notification (pay_notify), gem gifts.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class PayApi implements Api {
    /** The key the backend shares with the WeChat pay service (billing.WeChatBilling): it signs orders and notifications. */
    public static final String MERCHANT_KEY = "local-merchant-key";
    static final String APP_ID = "YOUR_WECHAT_APP_ID", PARTNER_ID = "1000000001";
    /** product, pay_type, price in fen, VIP months or gems: the packs the purchase screen offers. */
    static final String[][] PACKS = { { "vip_1", "vip", "1800", "1" }, { "vip_3", "vip", "5000", "3" }, { "vip_12", "vip", "16800", "12" },
            { "gems_6", "gems", "600", "6" }, { "gems_30", "gems", "3000", "30" }, { "gems_98", "gems", "9800", "98" } };

    /** A prepay order of a user; it becomes an order (orders()) only when the pay service reports it paid. */
    public static final class Order {
        public int userId, fen, count;
        public String type, action, product, tid, prepayId, until;
        public long paidTime;
    }

    @Override
    public void register(LocalServer s) {
        // user_id, access_token, pay_type (vip|gems|teacher|teacher_renew|course), pay_action, product (pack, or course_id), tid -> WeChatPrePay
        s.handle("pay_prepay", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            Order o = new Order();
            o.userId = u.id;
            o.type = r.p("pay_type", "");
            o.action = r.p("pay_action", "");
            o.product = r.p("product", "");
            o.tid = r.p("tid", "");
            String refused = price(st, o);
            if (refused != null) return Reply.fail(2, refused);
            o.prepayId = "wx" + st.newToken();
            st.bucket("prepays", HashMap<String, Order>::new).put(o.prepayId, o);
            Map<String, Object> pay = Reply.map("appid", APP_ID, "partnerid", PARTNER_ID, "prepayid", o.prepayId, "package", "Sign=WXPay",
                    "noncestr", st.newToken(), "timestamp", (int) (System.currentTimeMillis() / 1000));
            pay.put("sign", sign(pay));
            return Reply.ok(pay);
        });
        // the pay service: prepayid, result_code=SUCCESS, sign (merchant key) -> the order is recorded and what was bought granted
        s.handle("pay_notify", (r, st) -> {
            Map<String, String> fields = new TreeMap<>(r.fields);
            fields.remove("sign");
            if (!sign(fields).equals(r.p("sign"))) return Reply.fail(403, "签名错误");
            Order o = st.<Map<String, Order>>bucket("prepays", HashMap::new).get(r.p("prepayid", ""));
            Account u = o == null ? null : st.users.get(o.userId);
            if (u == null || !"SUCCESS".equals(r.p("result_code"))) return Reply.fail(2, "订单未支付");
            if (o.paidTime == 0) grant(st, u, o);
            return Reply.ok(null);
        });
        // user_id, access_token, uid -> one of the user's gems goes to uid (bucket "gem_gifts": {from, to}); data {gems: left}
        s.handle("gem_give", (r, st) -> {
            Account u = st.auth(r);
            if (u == null) return Reply.tokenRefused();
            Account to = st.user(r.p("uid"));
            if (to == null || to == u) return Reply.fail(2, "不能送给这位用户");
            if (u.gems <= 0) return new Reply(20021, "宝石不足", Reply.map("gems", "0"), null);
            u.gems--;
            st.bucket("gem_gifts", ArrayList<int[]>::new).add(new int[] { u.id, to.id });
            return Reply.ok(Reply.map("gems", String.valueOf(u.gems)));
        });
    }

    /** Fills the order's price and count from the packs or the seed; returns why it can't be bought, or null. */
    static String price(State st, Order o) {
        for (String[] pack : PACKS) {
            if (pack[0].equals(o.product) && pack[1].equals(o.type)) {
                o.fen = Integer.parseInt(pack[2]);
                o.count = Integer.parseInt(pack[3]);
                return null;
            }
        }
        if (o.type.matches("teacher|teacher_renew")) {
            JsonObject t = st.seedItem("teachers", "user_id", o.tid);
            if (t == null) return "没有这位老师";
            o.fen = fen(t.get("service_price"));
            o.count = 1;
        } else if (o.type.equals("course")) {
            JsonObject c = st.seedItem("courses", "course_id", o.product);
            if (c == null) return "没有这门课程";
            if (c.has("is_vip") && "1".equals(c.get("is_vip").getAsString())) return "会员课程请开通会员";
            if (boughtCourse(st, o.userId, o.product)) return "已购买这门课程";
            o.fen = fen(c.get("product_price"));
        } else {
            return "没有这个商品";
        }
        return o.fen > 0 ? null : "免费，无需购买";
    }

    static void grant(State st, Account u, Order o) {
        o.paidTime = System.currentTimeMillis();
        if (o.type.equals("vip")) {
            u.isVip = 1;
            u.expiresIn = o.until = later(u.expiresIn, o.count);
        } else if (o.type.equals("gems")) {
            u.gems += o.count;
        } else if (o.type.startsWith("teacher")) {
            JsonObject t = st.seedItem("teachers", "user_id", o.tid);
            CourseApi.addService(st, u.id, o.tid, Integer.parseInt(t.get("service_days").getAsString()));
            o.until = teacherUntil(st, u.id, o.tid);
        } else if (o.type.equals("course")) {
            st.<Map<Integer, Set<String>>>bucket("course_orders", HashMap::new).computeIfAbsent(u.id, k -> new HashSet<>()).add(o.product);
        }
        orders(st).add(o);
    }

    /** The paid orders, oldest first. */
    public static List<Order> orders(State st) {
        return st.bucket("orders", ArrayList::new);
    }

    /** The course ids a user bought are kept in the bucket "course_orders" (CourseApi reads it for "paid"). */
    public static boolean boughtCourse(State st, int userId, String courseId) {
        return st.<Map<Integer, Set<String>>>bucket("course_orders", HashMap::new).getOrDefault(userId, new HashSet<>()).contains(courseId);
    }

    /** The end date ("yyyy-MM-dd") of the user's service with teacher tid (CourseApi's services), or null if never bought. */
    public static String teacherUntil(State st, int userId, String tid) {
        long[] service = CourseApi.services(st, userId).get(tid);
        return service == null ? null : CourseApi.date(service[1]);
    }

    /** months after the date, or after today when the date is past, blank or "0000-00-00". */
    static String later(String date, int months) {
        LocalDate from = LocalDate.now();
        try {
            if (LocalDate.parse(date).isAfter(from)) from = LocalDate.parse(date);
        } catch (RuntimeException ignored) {
        }
        return from.plusMonths(months).toString();
    }

    static int fen(JsonElement price) {
        try {
            return (int) Math.round(Double.parseDouble(price.getAsString()) * 100);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** WeChat's signature: MD5 of "k1=v1&k2=v2&...&key=MERCHANT_KEY" over the fields in key order, upper case. */
    public static String sign(Map<String, ?> fields) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<>(fields).entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('&');
        return State.hex(MessageDigest.getInstance("MD5").digest((s + "key=" + MERCHANT_KEY).getBytes(StandardCharsets.UTF_8))).toUpperCase();
    }
}
