// Stand-in for the game's one-key sign-in server, which can't be had. /onekey/login exchanges a China
// Mobile token (as the one-key sign-in stand-in mints it) for a user: it checks the request's sign
// (TokenSigner over token, clientId, packageName, service, username) and the token's expiry, and answers
// {"code":200,"message":"ok","result":{uid,name,nick,avatar,state,access_token,phone,id_card_state}}:
// the account server's sign-in of the username's account when one is given, else of the phone
// number's. /onekey/report keeps the SDK's report events and answers {"code":200}.
package local.server;

import cn.m4399.operate.account.onekey.main.TokenSigner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OneKeyServer {
    /** The report requests received so far, as form maps (event, package, data). */
    public static final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

    private OneKeyServer() {
    }

    public static void install() {
        reports.clear();
        LocalServer.handle("/onekey/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                try {
                    answer = login(LocalServer.form(exchange)).toString();
                } catch (Exception e) {
                    answer = "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
                }
                LocalServer.reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            }
        });
        LocalServer.handle("/onekey/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = LocalServer.form(exchange);
                synchronized (reports) {
                    reports.add(form);
                }
                String answer = form.containsKey("event") ? "{\"code\":200,\"message\":\"ok\"}"
                        : "{\"code\":400,\"message\":\"no event\"}";
                LocalServer.reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    static JSONObject login(Map<String, String> form) throws Exception {
        String token = value(form, "accessToken");
        String username = value(form, "username");
        String sign = TokenSigner.sign(token, value(form, "clientId"), value(form, "packageName"),
                value(form, "service"), username);
        if (!sign.equals(form.get("sign"))) {
            return new JSONObject().put("code", 401).put("message", "bad sign");
        }
        String[] parts = token.startsWith("CM")
                ? new String(Base64.getUrlDecoder().decode(token.substring(2)), StandardCharsets.UTF_8).split("\\|")
                : new String[0];
        if (parts.length != 3 || parts[1].isEmpty()) {
            return new JSONObject().put("code", 403).put("message", "invalid token");
        }
        if (Long.parseLong(parts[2]) < System.currentTimeMillis()) {
            return new JSONObject().put("code", 403).put("message", "token expired");
        }
        String phone = parts[1];
        // the account is the phone's (or the named user's), signed in as the account server does
        Map<String, String> account = new HashMap<String, String>();
        account.put("game_key", value(form, "clientId"));
        if (username.isEmpty()) {
            account.put("account", phone);
        } else {
            account.put("uid", username);
            account.put("token", SdkEntryServer.token(username, value(form, "clientId")));
        }
        JSONObject answer = new JSONObject(SdkEntryServer.signIn(account));
        JSONObject user = answer.optJSONObject("result");
        if (user == null) {
            return answer;
        }
        String masked = phone.length() > 7 ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4) : phone;
        user.put("nick", masked).put("phone", masked);
        return new JSONObject().put("code", 200).put("message", "ok").put("result", user);
    }

    private static String value(Map<String, String> form, String key) {
        return form.containsKey(key) ? form.get(key) : "";
    }
}
