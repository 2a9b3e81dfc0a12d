// Stand-in for the game service's achievement and chart servers (archive hosts), which can't be had.
// Request bodies are "account:" + Base64(IV + AES-128/CBC cipher text) with the key SHA-256(account)
// cut to 16 bytes, as the SDK's CryptoHelper sends them. Answers are {"code":200,"message",...,"result"}
// computed from what the players posted: achievement steps per game, server, role and uid (rarity
// counts over all players of the game), and chart scores per game, season, tag and nick.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ArchiveServer {
    private static final Set<String> initialized = new HashSet<String>();
    /** game key + player (server, role, uid) → achievement id → {steps, completeTime (s)}. */
    private static final Map<String, Map<String, long[]>> progress = new LinkedHashMap<String, Map<String, long[]>>();
    private static final List<JSONObject> scores = new ArrayList<JSONObject>();

    private ArchiveServer() {
    }

    public static void install() {
        synchronized (ArchiveServer.class) {
            initialized.clear();
            progress.clear();
            scores.clear();
        }
        for (final String op : new String[]{"initialize", "grow-steps", "make-steps", "reach", "list"}) {
            LocalServer.handle("/achievement/" + op, handler(op));
        }
        for (final String op : new String[]{"descriptors", "upload-score", "items", "rank-items"}) {
            LocalServer.handle("/chart/" + op, handler(op));
        }
    }

    private static HttpHandler handler(final String op) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject answer;
                try {
                    JSONObject body = decrypt(new String(LocalServer.readBody(exchange), StandardCharsets.UTF_8));
                    synchronized (ArchiveServer.class) {
                        answer = answer(op, body);
                    }
                } catch (Exception e) {
                    answer = fail(400, "bad request: " + e.getClass().getSimpleName());
                }
                LocalServer.reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    static JSONObject decrypt(String body) throws Exception {
        int colon = body.lastIndexOf(':');
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.substring(0, colon).getBytes(StandardCharsets.UTF_8));
        byte[] sealed = Base64.getDecoder().decode(body.substring(colon + 1));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
                new IvParameterSpec(sealed, 0, 16));
        return new JSONObject(new String(aes.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8));
    }

    private static JSONObject answer(String op, JSONObject body) throws Exception {
        String game = body.optString("gamekey");
        String uid = body.optString("uid");
        if (game.isEmpty() || uid.isEmpty()) {
            return fail(401, "gamekey and uid required");
        }
        if (op.startsWith("descriptors") || op.endsWith("score") || op.endsWith("items")) {
            return chart(op, game, uid, body);
        }
        String player = game + "|" + body.optString("server_id") + "|" + body.optString("role_id") + "|" + uid;
        if (op.equals("initialize")) {
            if (body.optString("server_id").isEmpty() || body.optString("role_id").isEmpty()) {
                return fail(400, "server_id and role_id required");
            }
            return initialized.add(player) ? ok(new JSONObject()) : fail(126, "already initialized");
        }
        if (!initialized.contains(player)) {
            return fail(403, "achievements not initialized for this role");
        }
        if (op.equals("list")) {
            JSONArray list = new JSONArray();
            for (String id : achievementIds(game)) {
                list.put(detail(game, player, id).put("id", id));
            }
            return ok(new JSONObject().put("achievements", list));
        }
        String id = body.optString("achievement_id");
        if (id.isEmpty()) {
            return fail(400, "achievement_id required");
        }
        Map<String, long[]> mine = progress.get(player);
        if (mine == null) {
            progress.put(player, mine = new LinkedHashMap<String, long[]>());
        }
        long[] state = mine.get(id);
        if (state == null) {
            mine.put(id, state = new long[2]);
        }
        long step = body.optLong("step");
        if (op.equals("grow-steps")) {
            state[0] += step;
        } else {
            state[0] = op.equals("reach") ? Math.max(state[0], step) : step;
        }
        if (op.equals("reach") && state[1] == 0) {
            state[1] = System.currentTimeMillis() / 1000;
        }
        return ok(detail(game, player, id));
    }

    private static Set<String> achievementIds(String game) {
        Set<String> ids = new java.util.TreeSet<String>();
        for (Map.Entry<String, Map<String, long[]>> e : progress.entrySet()) {
            if (e.getKey().startsWith(game + "|")) {
                ids.addAll(e.getValue().keySet());
            }
        }
        return ids;
    }

    private static JSONObject detail(String game, String player, String id) throws Exception {
        int all = 0;
        int completed = 0;
        for (Map.Entry<String, Map<String, long[]>> e : progress.entrySet()) {
            long[] s = e.getKey().startsWith(game + "|") ? e.getValue().get(id) : null;
            if (s != null) {
                all++;
                completed += s[1] != 0 ? 1 : 0;
            }
        }
        Map<String, long[]> mine = progress.get(player);
        long[] state = mine != null && mine.get(id) != null ? mine.get(id) : new long[2];
        return new JSONObject()
                .put("achievement_rarity", new JSONObject().put("count_all", all).put("count_completed", completed))
                .put("user_achievement", new JSONObject().put("step", state[0]).put("complete_time", state[1]));
    }

    private static JSONObject chart(String op, String game, String uid, JSONObject body) throws Exception {
        String chart = body.optString("game");
        if (op.equals("descriptors")) {
            Map<String, JSONObject> charts = new LinkedHashMap<String, JSONObject>();
            for (JSONObject s : scores) {
                if (s.getString("gamekey").equals(game)) {
                    String key = s.getString("game") + "|" + s.getInt("season") + "|" + s.getInt("tag");
                    JSONObject d = charts.get(key);
                    if (d == null) {
                        charts.put(key, d = new JSONObject().put("game", s.getString("game"))
                                .put("season", s.getInt("season")).put("tag", s.getInt("tag")).put("size", 0));
                    }
                    d.put("size", d.getInt("size") + 1);
                }
            }
            return ok(new JSONObject().put("charts", new JSONArray(charts.values())));
        }
        if (chart.isEmpty()) {
            return fail(400, "game required");
        }
        if (op.equals("upload-score")) {
            String nick = body.optString("nick");
            int tag = parseTag(body.optString("tag"));
            double score = body.optDouble("score");
            for (JSONObject s : scores) {
                if (s.getString("gamekey").equals(game) && s.getString("game").equals(chart)
                        && s.getInt("season") == body.optInt("season") && s.getInt("tag") == tag
                        && s.getString("nick").equals(nick)) {
                    boolean best = score > s.getDouble("score");
                    if (best) {
                        s.put("score", score).put("ip", body.optString("ip")).put("uid", uid);
                    }
                    return ok(new JSONObject().put("best", best));
                }
            }
            scores.add(new JSONObject().put("gamekey", game).put("game", chart).put("season", body.optInt("season"))
                    .put("tag", tag).put("nick", nick).put("ip", body.optString("ip")).put("uid", uid).put("score", score));
            return ok(new JSONObject().put("best", true));
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject s : scores) {
            if (s.getString("gamekey").equals(game) && s.getString("game").equals(chart)
                    && (op.equals("items") ? s.getInt("season") == body.optInt("season") : s.getInt("tag") == body.optInt("tag"))) {
                rows.add(s);
            }
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(b.optDouble("score"), a.optDouble("score"));
            }
        });
        JSONArray items = new JSONArray();
        int start = Math.max(0, body.optInt("start"));
        for (int i = start; i < rows.size() && i < start + body.optInt("count"); i++) {
            JSONObject s = rows.get(i);
            items.put(new JSONObject().put("rank", i + 1).put("nick", s.getString("nick")).put("score", s.getDouble("score"))
                    .put("season", s.getInt("season")).put("tag", s.getInt("tag"))
                    .put("self", s.getString("nick").equals(body.optString("nick"))));
        }
        return ok(new JSONObject().put("items", items).put("total", rows.size()));
    }

    private static int parseTag(String tag) {
        try {
            return Integer.parseInt(tag.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject ok(JSONObject result) throws Exception {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result);
    }

    private static JSONObject fail(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
