// Stand-in for the game's SDK config and account servers, which can't be had: the endpoints
// /openapiv2/sdk-config.html (the game's config at init) and /openapiv2/sign-in.html (sign-in by a
// device account, by uid and access token, or by name and password) on LocalServer. A game key that
// starts with "onekey" gets the config's "onekey" part (China Mobile one-key login enabled). Answers are
// {"code":200,"message":"...","result":{...}} made from the posted form, else a non-200 code.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class SdkEntryServer {
    /** Account name to password, for names that signed in with a password. */
    private static final Map<String, String> passwords = new HashMap<String, String>();
    /** uid to account name, for every account that signed in. */
    private static final Map<String, String> names = new HashMap<String, String>();

    private SdkEntryServer() {
    }

    public static void install() {
        synchronized (passwords) {
            passwords.clear();
            names.clear();
        }
        LocalServer.handle("/openapiv2/sdk-config.html", new JsonHandler() {
            @Override
            String answer(Map<String, String> form) throws Exception {
                return config(form);
            }
        });
        LocalServer.handle("/openapiv2/sign-in.html", new JsonHandler() {
            @Override
            String answer(Map<String, String> form) throws Exception {
                return signIn(form);
            }
        });
    }

    private abstract static class JsonHandler implements HttpHandler {
        abstract String answer(Map<String, String> form) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String answer;
            try {
                String body = new String(LocalServer.readBody(exchange), StandardCharsets.UTF_8);
                String query = exchange.getRequestURI().getRawQuery();
                answer = answer(LocalServer.form(body.isEmpty() && query != null ? query : body));
            } catch (Exception e) {
                answer = fail(500, e.getClass().getSimpleName());
            }
            LocalServer.reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String config(Map<String, String> form) throws Exception {
        String gameKey = value(form, "game_key");
        if (gameKey.isEmpty()) {
            return fail(400, "game_key missing");
        }
        String gameId = String.valueOf(number(gameKey) % 1000000);
        JSONObject result = new JSONObject()
                .put("game", new JSONObject().put("id", gameId).put("name", gameKey))
                .put("client", new JSONObject().put("id", hex("client:" + gameKey).substring(0, 16)))
                .put("product", new JSONObject().put("name", value(form, "package")))
                .put("game_box", new JSONObject().put("game_count", 1).put("has_forum", true)
                        .put("forum_link", "https://m.api.example/openapiv2/forum.html?game_id=" + gameId)
                        .put("tab_name", "forum"))
                .put("upgrade", new JSONObject().put("customized_disabled", false))
                .put("avatar", new JSONObject().put("from", "http://").put("to", "https://"))
                .put("user_center", new JSONObject().put("coupon_tab", "coupon").put("my_coupon_tab", "my_coupon"))
                .put("features", new JSONObject().put("comment", true))
                .put("activity_check", new JSONObject().put("enabled", true));
        if (gameKey.startsWith("onekey")) {
            // games whose key starts with "onekey" offer one-key login (China Mobile)
            result.put("onekey", new JSONObject().put("enabled", true).put("cm_id", gameId)
                    .put("cm_key", hex("cm:" + gameKey).substring(0, 32)).put("service", "onekey")
                    .put("cm_api", "https://api.sdk.example/onekey/login"));
        }
        return ok(result);
    }

    static String signIn(Map<String, String> form) throws Exception {
        String gameKey = value(form, "game_key");
        if (gameKey.isEmpty()) {
            return fail(400, "game_key missing");
        }
        String uid = value(form, "uid");
        String name = value(form, "name");
        String account;
        synchronized (passwords) {
            if (!uid.isEmpty()) {
                if (!token(uid, gameKey).equals(value(form, "token"))) {
                    return fail(401, "token invalid");
                }
                account = names.containsKey(uid) ? names.get(uid) : "user" + uid;
            } else if (!name.isEmpty()) {
                String password = value(form, "password");
                if (password.isEmpty()) {
                    return fail(400, "password missing");
                }
                String known = passwords.get(name);
                if (known != null && !known.equals(password)) {
                    return fail(401, "wrong password");
                }
                passwords.put(name, password);
                account = name;
            } else {
                account = value(form, "account");
                if (account.isEmpty()) {
                    return fail(400, "account missing");
                }
            }
            uid = String.valueOf(1000000000L + number(account) % 9000000000L);
            names.put(uid, account);
        }
        JSONObject user = new JSONObject()
                .put("uid", uid)
                .put("name", account)
                .put("nick", account)
                .put("state", hex("state:" + uid + ":" + value(form, "device")).substring(0, 32))
                .put("access_token", token(uid, gameKey))
                .put("avatar", "http://m.api.example/avatar/" + uid + ".png")
                .put("phone", "")
                .put("id_card_state", 0);
        return ok(user);
    }

    static String token(String uid, String gameKey) throws Exception {
        return hex("token:" + uid + ":" + gameKey).substring(0, 32);
    }

    private static long number(String text) throws Exception {
        return Long.parseLong(hex(text).substring(0, 15), 16);
    }

    private static String hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String value(Map<String, String> form, String key) {
        String v = form.get(key);
        return v == null ? "" : v;
    }

    private static String ok(JSONObject result) throws Exception {
        return new JSONObject().put("code", 200).put("message", "success").put("result", result).toString();
    }

    private static String fail(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (Exception e) {
            return "{\"code\":" + code + "}";
        }
    }
}
