// Stand-in for the game's coupon, comment and user center servers, which can't be had: the coupon popup
// and coupon list endpoints, the comment check and comment prompt endpoints, and the user center page,
// on LocalServer. Answers are computed from the request (the user's state, the popup "connects" the SDK
// sends back, the prompt type); what a user holds and whether they commented are kept per state here.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CouponServer {
    /** Coupons each state holds: those the popups credited. */
    private static final Map<String, List<JSONObject>> held = new HashMap<String, List<JSONObject>>();
    /** States whose user commented; only a test's own call adds one (markCommented). */
    private static final Set<String> commented = new HashSet<String>();

    private CouponServer() {
    }

    public static synchronized void markCommented(String state) {
        commented.add(state);
    }

    static void install() {
        synchronized (CouponServer.class) {
            held.clear();
            commented.clear();
        }
        LocalServer.handle("/openapiv2/gbcoupon-popup.html", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws JSONException {
                return popup(form);
            }
        }));
        LocalServer.handle("/openapiv2/gbcoupon-list.html", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws JSONException {
                return list(form);
            }
        }));
        LocalServer.handle("/openapiv2/comment-check.html", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws JSONException {
                return commentCheck(form);
            }
        }));
        LocalServer.handle("/openapiv2/comment.html", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws JSONException {
                return comment(form);
            }
        }));
        LocalServer.handle("/user/center.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> q = LocalServer.form(exchange.getRequestURI().getRawQuery());
                String state = q.get("state");
                String tab = q.containsKey("tab") ? q.get("tab") : "home";
                int count;
                synchronized (CouponServer.class) {
                    count = state == null || !held.containsKey(state) ? 0 : held.get(state).size();
                }
                String html = "<html><body><h1>User center</h1><p id=\"tab\">" + escape(tab) + "</p>"
                        + (state == null ? "<p id=\"login\">not signed in</p>" : "<p id=\"coupons\">" + count + "</p>")
                        + "</body></html>";
                LocalServer.reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private interface Answer {
        JSONObject answer(Map<String, String> form) throws JSONException;
    }

    private static HttpHandler json(final Answer answer) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String text;
                try {
                    text = answer.answer(LocalServer.form(exchange)).toString();
                } catch (Exception e) {
                    text = "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
                }
                LocalServer.reply(exchange, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    /**
     * Popups the state has not had yet, by the "shown" types in the connects it sends: the VIP
     * popup (2) and two new-user groups (3) once, then the expiry reminder (4) of what it holds
     * unless "not_reminding" lists 4. Coupons of the VIP popup and of the first group (get_type 1)
     * are credited at once.
     */
    static synchronized JSONObject popup(Map<String, String> form) throws JSONException {
        String state = form.get("state");
        if (state == null || state.isEmpty()) {
            return error(401, "state missing");
        }
        String c = form.get("connects");
        JSONObject connects = c == null || c.isEmpty() ? new JSONObject() : new JSONObject(c);
        Set<String> shown = split(connects.optString("shown"));
        Set<String> notReminding = split(connects.optString("not_reminding"));
        int seed = Math.abs(state.hashCode() % 5);
        List<JSONObject> mine = held.get(state);
        if (mine == null) {
            mine = new ArrayList<JSONObject>();
            held.put(state, mine);
        }

        JSONObject result = new JSONObject();
        int n = 0;
        if (!shown.contains("2")) {
            JSONArray coupons = coupons(state, "vip", 2, 10 + seed * 5);
            credit(mine, coupons);
            result.put(String.valueOf(n++), node(2, 1, coupons, new JSONObject()
                    .put("title", "VIP gift")
                    .put("title_month", "Month " + (1 + seed))
                    .put("title_vip", "VIP" + (1 + seed))));
            shown.add("2");
        }
        if (!shown.contains("3")) {
            JSONArray auto = coupons(state, "new", 2, 5 + seed);
            credit(mine, auto);
            result.put(String.valueOf(n++), node(3, 1, auto, new JSONObject()
                    .put("title", new JSONArray().put("Welcome").put("gift"))));
            result.put(String.valueOf(n++), node(3, 0, coupons(state, "claim", 1, 20), new JSONObject()
                    .put("title", new JSONArray().put("Claim").put("more"))));
            shown.add("3");
        }
        if (!notReminding.contains("4") && !mine.isEmpty()) {
            JSONArray expiring = new JSONArray();
            for (JSONObject coupon : mine) {
                expiring.put(coupon);
            }
            result.put(String.valueOf(n++), node(4, 0, expiring, new JSONObject()
                    .put("title", "Coupons expiring")
                    .put("title_1", String.valueOf(mine.size()))
                    .put("title_2", "expire soon")
                    .put("not_reminding", "Don't remind me for 7 days")
                    .put("not_reminding_days", 7)));
        }
        result.put("hidden", new JSONObject().put("popup_num", 0).put("coupon_num", 0)
                .put("coupon_ids", new JSONArray()).put("coupon_names", new JSONArray()));
        JSONObject next = new JSONObject().put("shown", join(shown)).put("not_reminding", join(notReminding));
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result).put("connects", next);
    }

    /** The coupons the state holds; an unknown or missing state is told to sign in again (401). */
    static synchronized JSONObject list(Map<String, String> form) throws JSONException {
        String state = form.get("state");
        if (state == null || state.isEmpty()) {
            return error(401, "sign in again");
        }
        JSONArray coupons = new JSONArray();
        List<JSONObject> mine = held.get(state);
        if (mine != null) {
            for (JSONObject coupon : mine) {
                coupons.put(coupon);
            }
        }
        JSONObject result = new JSONObject().put("config", new JSONObject().put("title", "My coupons (" + coupons.length() + ")"))
                .put("coupons", coupons);
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result);
    }

    static synchronized JSONObject commentCheck(Map<String, String> form) throws JSONException {
        String state = form.get("state");
        if (state == null || state.isEmpty()) {
            return error(401, "state missing");
        }
        return new JSONObject().put("code", 200).put("message", "ok").put("result", commented.contains(state));
    }

    /**
     * The prompt for type "2" (auto, after a 3 s cycle) or "1" (manual, at once), with the three
     * buttons (top: rate in the game box, negative: don't prompt, positive: later).
     */
    static synchronized JSONObject comment(Map<String, String> form) throws JSONException {
        String state = form.get("state");
        String type = form.get("type");
        if (state == null || state.isEmpty()) {
            return error(401, "state missing");
        }
        if (commented.contains(state)) {
            return error(201, "already commented");
        }
        boolean auto = "2".equals(type);
        JSONArray buttons = new JSONArray()
                .put(new JSONObject().put("name", "Rate now").put("func", "comment"))
                .put(new JSONObject().put("name", "Don't ask again").put("func", "not_prompt"))
                .put(new JSONObject().put("name", "Later").put("func", "later"));
        JSONObject prompt = new JSONObject()
                .put("content", "Enjoying the game? <a href=\"close\">Not now</a>")
                .put("btn_x", new JSONObject())
                .put("buttons", buttons)
                .put("cycle", auto ? 3 : 0)
                .put("times", 2)
                .put("total_times", 3);
        JSONObject result = new JSONObject().put(auto ? "auto" : "manual", prompt)
                .put("comment", new JSONObject().put("not_comment", "No rating found yet")
                        .put("comment_success", "Thanks for rating"));
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result);
    }

    private static JSONObject node(int type, int getType, JSONArray coupons, JSONObject config) throws JSONException {
        config.put("buttons", new JSONArray().put(new JSONObject().put("name", getType == 1 ? "OK" : "Claim")
                        .put("func", "close_get").put("url", "")))
                .put("btn_x", new JSONObject())
                .put("buttons_use", new JSONArray().put(new JSONObject().put("name", "Use now")))
                .put("tips", new JSONObject().put("name", "My coupons").put("func", "close_to_mycoupon").put("url", ""))
                .put("tips_coupon_money", "");
        return new JSONObject().put("type", type).put("get_type", getType).put("config", config).put("coupons", coupons);
    }

    private static JSONArray coupons(String state, String kind, int count, int quota) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            String id = kind + "-" + Math.abs(state.hashCode()) + "-" + i;
            list.put(new JSONObject().put("coupon_ids", new JSONArray().put(id)).put("type", 1)
                    .put("quota", quota + i * 5).put("name", kind + " coupon " + (quota + i * 5))
                    .put("expire_time", "7 days left").put("icon_type", 1).put("icon_title", kind)
                    .put("icon_num", "").put("button", "").put("status", 1).put("check_false_msg", ""));
        }
        return list;
    }

    private static void credit(List<JSONObject> mine, JSONArray coupons) {
        for (int i = 0; i < coupons.length(); i++) {
            mine.add(coupons.optJSONObject(i));
        }
    }

    private static Set<String> split(String list) {
        Set<String> set = new LinkedHashSet<String>();
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty()) {
                set.add(s.trim());
            }
        }
        return set;
    }

    private static String join(Set<String> set) {
        StringBuilder sb = new StringBuilder();
        for (String s : set) {
            sb.append(sb.length() == 0 ? "" : ",").append(s);
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
