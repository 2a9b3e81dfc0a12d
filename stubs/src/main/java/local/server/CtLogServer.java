// Stand-in for the China Telecom sign-in SDK's log server, which can't be had: the endpoint
// /ctaccount/log on LocalServer. It checks the HMAC-SHA256 sign made with the shared key, decrypts the
// data and answers {"code":0,"count":N} for a JSON array of events, else a non-zero code.
package local.server;

import cn.com.chinatelecom.account.api.Helper;
import cn.com.chinatelecom.account.api.codec.Codec;
import cn.com.chinatelecom.account.api.util.KeyProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CtLogServer {
    /** The event arrays received so far, decrypted. */
    public static final List<String> received = new ArrayList<String>();

    private CtLogServer() {
    }

    public static void install() {
        received.clear();
        LocalServer.handle("/ctaccount/log", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                try {
                    answer = answer(new String(LocalServer.readBody(exchange), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    answer = "{\"code\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}";
                }
                LocalServer.reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static String answer(String body) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            form.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String data = form.get("data");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KeyProvider.getKey(), "HmacSHA256"));
        StringBuilder sign = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02x", b));
        }
        if (!MessageDigest.isEqual(sign.toString().getBytes(), String.valueOf(form.get("sign")).getBytes())) {
            return "{\"code\":401,\"msg\":\"bad sign\"}";
        }
        byte[] plain = Helper.dneulret(Codec.decode(URLDecoder.decode(data, "UTF-8")));
        if (plain.length == 0) {
            return "{\"code\":400,\"msg\":\"not decryptable\"}";
        }
        JSONArray events = new JSONArray(new String(plain, StandardCharsets.UTF_8));
        synchronized (received) {
            received.add(events.toString());
        }
        return "{\"code\":0,\"count\":" + events.length() + "}";
    }
}
