// Stand-in for the game's servers behind bind phone, quit popup, DLL check, report (ICS) page and face
// verification: each endpoint answers from what the request carries and from what was bound, published
// or registered before (by the pages here or by a test's own call).
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import local.face.FaceVerifyService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BindServer {
    /** uid → bound phone number. */
    public static final Map<String, String> phones = Collections.synchronizedMap(new HashMap<String, String>());
    /** uid → the text of the exit popup the server shows that user. */
    public static final Map<String, String> exitPopups = Collections.synchronizedMap(new HashMap<String, String>());
    /** uid → {name, id number} of the user's real-name record. */
    public static final Map<String, String[]> realNames = Collections.synchronizedMap(new HashMap<String, String[]>());
    /** uids whose face verification the server confirmed. */
    public static final Set<String> verified = Collections.synchronizedSet(new HashSet<String>());
    /** Reports filed through the report page, as JSON. */
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /** "sdk:toMatch" → the published DLL's descriptor (without artMd5/artUrl) and bytes. */
    private static final Map<String, Object[]> dlls = Collections.synchronizedMap(new HashMap<String, Object[]>());

    /** implApk → the bytes served under /dll/. */
    private static final Map<String, byte[]> dllFiles = Collections.synchronizedMap(new HashMap<String, byte[]>());

    private BindServer() {
    }

    /** Publishes a DLL apk for an sdk and interface version; the check answers with it from then on. */
    public static void publishDll(String sdk, int toMatch, JSONObject descriptor, byte[] apk) {
        dlls.put(sdk + ":" + toMatch, new Object[]{descriptor, apk});
        dllFiles.put(descriptor.optString("implApk"), apk);
    }

    /** Withdraws what {@link #publishDll} published. */
    public static void withdrawDll(String sdk, int toMatch) {
        Object[] dll = dlls.remove(sdk + ":" + toMatch);
        if (dll != null) {
            dllFiles.remove(((JSONObject) dll[0]).optString("implApk"));
        }
    }

    static void install() {
        LocalServer.handle("/openapiv2/bindphone-state.html", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                String uid = form.get("uid");
                if (uid == null || uid.isEmpty()) {
                    return result(400, "no uid", null);
                }
                String phone = phones.get(uid);
                return result(200, phone == null ? "not bound" : "bound",
                        new JSONObject().put("bound", phone != null).put("phone", phone == null ? "" : mask(phone)));
            }
        }));
        LocalServer.handle("/bindphone/bind", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                String uid = form.get("uid");
                String phone = form.get("phone");
                if (uid == null || uid.isEmpty() || phone == null || !phone.matches("1\\d{10}")) {
                    return result(400, "bad phone number", null);
                }
                phones.put(uid, phone);
                return result(200, "bound", new JSONObject().put("phone", mask(phone)));
            }
        }));
        LocalServer.handle("/bindphone/index.html", page(new Page() {
            public String html(Map<String, String> q) {
                String uid = q.get("uid") == null ? "" : q.get("uid");
                String phone = phones.get(uid);
                if (phone != null) {
                    return "<p>已绑定 " + mask(phone) + "</p><button onclick=\"bindPhoneCallback.onResult(1,'"
                            + mask(phone) + "')\">OK</button>";
                }
                return "<input id='p' type='tel' placeholder='手机号'><p id='m'></p>"
                        + "<button onclick=\"bind()\">绑定</button>"
                        + "<button onclick=\"bindPhoneCallback.onResult(2,'未绑定')\">跳过</button>"
                        + "<script>function bind(){var x=new XMLHttpRequest();x.open('POST','/bindphone/bind');"
                        + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                        + "x.onload=function(){var r=JSON.parse(x.responseText);"
                        + "if(r.code==200){bindPhoneCallback.onResult(1,r.result.phone);}"
                        + "else{document.getElementById('m').innerText=r.message;}};"
                        + "x.send('uid=" + escape(uid) + "&phone='+encodeURIComponent(document.getElementById('p').value));}"
                        + "</script>";
            }
        }));
        LocalServer.handle("/openapiv2/exit-popup.html", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                String content = form.get("uid") == null ? null : exitPopups.get(form.get("uid"));
                if (content == null) {
                    return result(200, "no popup", new JSONObject().put("type", 0));
                }
                JSONObject config = new JSONObject().put("content", content).put("buttons",
                        new JSONArray().put(new JSONObject().put("name", "退出登录").put("func", "exit_popup")));
                return result(10225, "", new JSONObject().put("type", 3).put("config", config));
            }
        }));
        LocalServer.handle("/dll-check.html", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                Object[] dll = dlls.get(form.get("sdk") + ":" + form.get("toMatch"));
                if (dll == null) {
                    return result(404, "no dll for " + form.get("sdk") + " " + form.get("interfaceClass")
                            + " " + form.get("toMatch"), null);
                }
                JSONObject descriptor = new JSONObject(dll[0].toString());
                byte[] apk = (byte[]) dll[1];
                descriptor.put("artSize", apk.length).put("artMd5", hex("MD5", apk))
                        .put("artUrl", "https://dll.api.example/dll/" + descriptor.optString("implApk"));
                return result(200, "", descriptor);
            }
        }));
        LocalServer.handle("/dll/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] apk = dllFiles.get(exchange.getRequestURI().getPath().substring("/dll/".length()));
                if (apk == null) {
                    LocalServer.reply(exchange, 404, "text/plain", new byte[0]);
                } else {
                    new FileHandler(apk).handle(exchange);
                }
            }
        });
        LocalServer.handle("/ics/report.html", page(new Page() {
            public String html(Map<String, String> q) {
                StringBuilder sb = new StringBuilder("<form method='post' action='/ics/submit'>");
                for (Map.Entry<String, String> e : q.entrySet()) {
                    sb.append("<p>").append(escape(e.getKey())).append(": ").append(escape(e.getValue()))
                            .append("<input type='hidden' name='").append(escape(e.getKey())).append("' value='")
                            .append(escape(e.getValue())).append("'></p>");
                }
                return sb.append("<textarea name='reason'></textarea><button>提交举报</button></form>").toString();
            }
        }));
        LocalServer.handle("/ics/submit", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                if (form.get("uid") == null || form.get("uid").isEmpty()) {
                    return result(400, "no uid", null);
                }
                reports.add(new JSONObject(form).toString());
                return result(200, "reported", new JSONObject().put("report_id", reports.size()));
            }
        }));
        LocalServer.handle("/openapiv2/face-verify-info.html", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                String uid = form.get("uid");
                String orderNo = form.get("order_no");
                String[] realName = uid == null ? null : realNames.get(uid);
                if (realName == null || orderNo == null || orderNo.isEmpty()) {
                    return result(404, "no real-name record for this user", null);
                }
                String faceId = hex("MD5", (uid + orderNo).getBytes(StandardCharsets.UTF_8));
                byte[] random = new byte[8];
                new SecureRandom().nextBytes(random);
                String nonce = hex(null, random);
                return result(200, "", new JSONObject().put("face_id", faceId).put("order_no", orderNo)
                        .put("name", realName[0]).put("id_no", realName[1]).put("nonce", nonce)
                        .put("sign", FaceVerifyService.sign(faceId, orderNo, nonce)));
            }
        }));
        LocalServer.handle("/openapiv2/face-verify-check.html", json(new Answer() {
            public JSONObject answer(Map<String, String> form) throws Exception {
                String uid = form.get("uid");
                String faceId = hex("MD5", (uid + form.get("order_no")).getBytes(StandardCharsets.UTF_8));
                if (uid == null || !faceId.equals(form.get("face_id"))) {
                    return result(400, "unknown order", null);
                }
                if (!"true".equals(form.get("passed"))) {
                    return result(403, "face verification failed: " + form.get("fv_code"), null);
                }
                verified.add(uid);
                return result(200, "verified", new JSONObject().put("uid", uid));
            }
        }));
    }

    private interface Answer {
        JSONObject answer(Map<String, String> form) throws Exception;
    }

    private interface Page {
        String html(Map<String, String> query);
    }

    private static HttpHandler json(final Answer answer) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String text;
                try {
                    Map<String, String> form = LocalServer.form(exchange);
                    text = answer.answer(form).toString();
                } catch (Exception e) {
                    text = "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
                }
                LocalServer.reply(exchange, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static HttpHandler page(final Page page) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String html = "<!DOCTYPE html><html><head><meta charset='utf-8'></head><body>"
                        + page.html(LocalServer.form(exchange.getRequestURI().getRawQuery())) + "</body></html>";
                LocalServer.reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static JSONObject result(int code, String message, JSONObject result) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("message", message);
        return result == null ? json : json.put("result", result);
    }

    private static String mask(String phone) {
        return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            byte[] bytes = algorithm == null ? data : MessageDigest.getInstance(algorithm).digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
