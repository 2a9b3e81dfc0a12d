// Stand-in for the game's pay server, which can't be had (billing is not rebuilt): the pay config,
// the channel list, order posting (with a captcha once a user has many unpaid orders), the order
// status and the pay tips on pay.example. Every order stays unpaid unless a test calls markPaid.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class PayServer {
    /* A user with this many unpaid orders in the last CAPTCHA_WINDOW_MILLIS must pass a captcha first. */
    static final int CAPTCHA_AFTER = 5;
    static final long CAPTCHA_WINDOW_MILLIS = 10 * 60 * 1000L;
    static final int CODE_CAPTCHA_REQUIRED = 10010;

    private static final String[][] CHANNELS = {{"54", "支付宝"}, {"0", "微信支付"}, {"77", "银行卡"}};

    private static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private static final Set<String> paidMarks = new HashSet<String>();
    private static final Map<String, String> captchas = new HashMap<String, String>();
    private static final Set<String> verified = new HashSet<String>();
    private static final SecureRandom random = new SecureRandom();
    private static int sequence;

    private PayServer() {
    }

    /** One posted order. */
    public static final class Order {
        public final String payId, uid, gameKey, channelId, mark, commodity;
        public final int money;
        public final long createdAt = System.currentTimeMillis();

        Order(String payId, String uid, String gameKey, String channelId, int money, String mark, String commodity) {
            this.payId = payId;
            this.uid = uid;
            this.gameKey = gameKey;
            this.channelId = channelId;
            this.money = money;
            this.mark = mark;
            this.commodity = commodity;
        }
    }

    /** Marks the game's order mark paid: orders with this mark, posted already or later, answer paid. */
    public static synchronized void markPaid(String mark) {
        paidMarks.add(mark);
    }

    /** The orders posted so far, oldest first. */
    public static synchronized List<Order> orders() {
        return new ArrayList<Order>(orders.values());
    }

    /** The captcha the user was last shown, or null. */
    public static synchronized String captchaOf(String uid) {
        return captchas.get(uid);
    }

    static void install() {
        synchronized (PayServer.class) {
            orders.clear();
            paidMarks.clear();
            captchas.clear();
            verified.clear();
        }
        serve("/openapiv2/pay-config.html", new Answer() {
            public String answer(Map<String, String> in) throws Exception {
                return payConfig(in);
            }
        });
        serve("/openapiv2/pay-channels.html", new Answer() {
            public String answer(Map<String, String> in) throws Exception {
                return channels(in);
            }
        });
        serve("/openapiv2/pay-order.html", new Answer() {
            public String answer(Map<String, String> in) throws Exception {
                return postOrder(in);
            }
        });
        serve("/openapiv2/pay-status.html", new Answer() {
            public String answer(Map<String, String> in) throws Exception {
                return status(in);
            }
        });
        serve("/openapiv2/pay-tips.html", new Answer() {
            public String answer(Map<String, String> in) throws Exception {
                return tips(in);
            }
        });
        LocalServer.handle("/openapiv2/pay-captcha.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> in = LocalServer.form(exchange);
                if ("captcha".equals(in.get("ac"))) {
                    LocalServer.reply(exchange, 200, "image/png", captchaImage(in.get("uid")));
                } else {
                    String text;
                    try {
                        text = checkCaptcha(in);
                    } catch (Exception e) {
                        text = "{\"stat\":\"error\",\"msg\":\"" + e.getClass().getSimpleName() + "\"}";
                    }
                    LocalServer.reply(exchange, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    private interface Answer {
        String answer(Map<String, String> in) throws Exception;
    }

    private static void serve(String path, final Answer answer) {
        LocalServer.handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String text;
                try {
                    synchronized (PayServer.class) {
                        text = answer.answer(LocalServer.form(exchange));
                    }
                } catch (Exception e) {
                    text = "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
                }
                LocalServer.reply(exchange, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static String error(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message).toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String payConfig(Map<String, String> in) throws Exception {
        String gameKey = in.get("game_key");
        if (empty(gameKey)) {
            return error(400, "game_key missing");
        }
        JSONObject pay = new JSONObject()
                .put("currency_name", "元宝")
                .put("currency_rate", 10)
                .put("pay_order_lifetime", 48)
                .put("game_union", "union-" + gameKey)
                .put("common_problem_url", "https://pay.example/faq.html?game_key=" + gameKey)
                .put("virtual_recharge_switch", 0);
        return new JSONObject().put("code", 200).put("message", "ok")
                .put("result", new JSONObject().put("pay", pay)).toString();
    }

    static String channels(Map<String, String> in) throws Exception {
        if (empty(in.get("game_key"))) {
            return error(400, "game_key missing");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < CHANNELS.length; i++) {
            list.put(new JSONObject().put("id", CHANNELS[i][0]).put("name", CHANNELS[i][1]).put("order", i + 1));
        }
        return new JSONObject().put("code", 200).put("message", "ok")
                .put("result", new JSONObject().put("channels", list).put("perm_num", CHANNELS.length)).toString();
    }

    static String postOrder(Map<String, String> in) throws Exception {
        String uid = in.get("uid");
        if (empty(uid) || empty(in.get("token"))) {
            return error(401, "未登录");
        }
        if (empty(in.get("game_key"))) {
            return error(400, "game_key missing");
        }
        int money;
        try {
            money = Integer.parseInt(in.get("money"));
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (money < 1 || money > 50000) {
            return error(400, "金额无效");
        }
        if (empty(in.get("mark"))) {
            return error(400, "订单号为空");
        }
        if (!verified.contains(uid) && unpaidRecently(uid) >= CAPTCHA_AFTER) {
            return error(CODE_CAPTCHA_REQUIRED, "请先输入验证码");
        }
        verified.remove(uid);
        String payId = "P" + System.currentTimeMillis() + "-" + (++sequence);
        Order order = new Order(payId, uid, in.get("game_key"), in.get("channel_id"), money, in.get("mark"),
                in.get("commodity"));
        orders.put(payId, order);
        return new JSONObject().put("code", 200).put("message", "ok").put("result", new JSONObject()
                .put("pay_id", payId).put("money", money).put("mark", order.mark)).toString();
    }

    private static int unpaidRecently(String uid) {
        int count = 0;
        long since = System.currentTimeMillis() - CAPTCHA_WINDOW_MILLIS;
        for (Order o : orders.values()) {
            if (o.uid.equals(uid) && o.createdAt >= since && !paidMarks.contains(o.mark)) {
                count++;
            }
        }
        return count;
    }

    static String status(Map<String, String> in) throws Exception {
        Order order = orders.get(in.get("pay_id"));
        if (order == null || !order.uid.equals(in.get("uid"))) {
            return new JSONObject().put("stat", "error").put("msg", "订单不存在").toString();
        }
        boolean paid = paidMarks.contains(order.mark);
        return new JSONObject().put("stat", "success")
                .put("upstat", paid ? 1 : 0)
                .put("order_stat", paid ? "1" : "0")
                .put("pay_id", order.payId)
                .put("msg", paid ? "" : "订单未支付").toString();
    }

    static String tips(Map<String, String> in) throws Exception {
        String channel = null;
        for (String[] c : CHANNELS) {
            if (c[0].equals(in.get("channel_id"))) {
                channel = c[1];
            }
        }
        if (channel == null) {
            return error(400, "unknown channel");
        }
        JSONArray tips = new JSONArray().put("使用" + channel + "支付时请不要关闭支付页面");
        if ("3".equals(in.get("status"))) {
            tips.put("账号未实名，单笔充值受限");
        }
        return new JSONObject().put("code", 200).put("message", "ok").put("result",
                new JSONObject().put("detail", channel + "支付说明").put("tips", tips)).toString();
    }

    /* A new 4-digit captcha for the user, drawn as seven-segment digits. */
    static synchronized byte[] captchaImage(String uid) throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(random.nextInt(10));
        }
        captchas.put(String.valueOf(uid), code.toString());
        // Segments a..g of each digit: top, top-right, bottom-right, bottom, bottom-left, top-left, middle.
        int[] masks = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        BufferedImage image = new BufferedImage(96, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 96, 36);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < 4; i++) {
            int m = masks[code.charAt(i) - '0'];
            int x = 8 + i * 22, y = 4, w = 14, h = 13, t = 3;
            if ((m & 0x01) != 0) g.fillRect(x, y, w, t);
            if ((m & 0x02) != 0) g.fillRect(x + w - t, y, t, h);
            if ((m & 0x04) != 0) g.fillRect(x + w - t, y + h, t, h);
            if ((m & 0x08) != 0) g.fillRect(x, y + 2 * h - t, w, t);
            if ((m & 0x10) != 0) g.fillRect(x, y + h, t, h);
            if ((m & 0x20) != 0) g.fillRect(x, y, t, h);
            if ((m & 0x40) != 0) g.fillRect(x, y + h - 1, w, t);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static synchronized String checkCaptcha(Map<String, String> in) throws Exception {
        String uid = in.get("uid");
        String expected = captchas.get(String.valueOf(uid));
        if (expected == null || empty(in.get("token")) || !expected.equals(in.get("captcha"))) {
            return new JSONObject().put("stat", "error").put("msg", "验证码错误").toString();
        }
        captchas.remove(uid);
        verified.add(uid);
        return new JSONObject().put("stat", "success").put("msg", "验证通过").toString();
    }
}
