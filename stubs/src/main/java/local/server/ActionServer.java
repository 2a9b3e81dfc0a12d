// Stand-in for the game's action-index, event-report and game-box download servers, which can't be had:
// their endpoints on LocalServer, each answering from the form the SDK posts.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ActionServer {
    /** The event reports received so far, as their form fields in JSON. */
    public static final List<JSONObject> events = new ArrayList<JSONObject>();

    private static final String BOX = "com.m4399.gamecenter";
    private static final String HOST = "https://m.api.example";

    private ActionServer() {
    }

    interface Answer {
        JSONObject answer(Map<String, String> form) throws JSONException;
    }

    static void install() {
        events.clear();
        serve("/openapiv2/enter-index.html", new Answer() {
            @Override
            public JSONObject answer(Map<String, String> form) throws JSONException {
                return enterIndex(form);
            }
        });
        serve("/openapiv2/event-report.html", new Answer() {
            @Override
            public JSONObject answer(Map<String, String> form) throws JSONException {
                JSONObject event = new JSONObject(form);
                int count;
                synchronized (events) {
                    events.add(event);
                    count = events.size();
                }
                return ok(new JSONObject().put("event", form.containsKey("event_id") ? form.get("event_id") : form.get("event"))
                        .put("count", count));
            }
        });
        serve("/openapiv2/gamebox-download.html", new Answer() {
            @Override
            public JSONObject answer(Map<String, String> form) throws JSONException {
                String pkg = value(form, "package", BOX);
                return ok(download(pkg, HOST + "/download/" + pkg + ".apk"));
            }
        });
        serve("/openapiv2/download-resolve.html", new Answer() {
            @Override
            public JSONObject answer(Map<String, String> form) throws JSONException {
                String md5 = value(form, "md5", "");
                if (!md5.matches("[0-9a-fA-F]{32}")) {
                    return new JSONObject().put("code", 404).put("message", "未找到该下载: " + md5);
                }
                return ok(new JSONObject().put("url", HOST + "/download/" + md5.toLowerCase() + ".apk")
                        .put("package", value(form, "package", BOX)));
            }
        });
        serve("/openapiv2/gamebox-share-check.html", new Answer() {
            @Override
            public JSONObject answer(Map<String, String> form) throws JSONException {
                // Boxes from 7.0 on accept 3-second videos; older ones need 5 seconds.
                String version = value(form, "box_version", "");
                int seconds = version.matches("([7-9]|\\d{2,})(\\..*)?") ? 3 : 5;
                return ok(new JSONObject().put("min_version", "6.7.0").put("min_seconds", seconds)
                        .put("message", "视频时长需不少于" + seconds + "秒"));
            }
        });
    }

    /**
     * The key names the scheme: "type[:target][>fallback[:target]]", e.g. "box:9.0.0>download",
     * "toast:Hello", "inner_link:landscape", "download:<md5>". An unknown type has no scheme.
     */
    static JSONObject enterIndex(Map<String, String> form) throws JSONException {
        String key = value(form, "key", "");
        String[] parts = key.split(">", 2);
        JSONObject action = args(key, parts[0], form);
        if (action == null) {
            return new JSONObject().put("code", 404).put("message", "没有与 " + key + " 对应的方案");
        }
        JSONObject result = new JSONObject().put("key", key)
                .put("action_type", type(parts[0])).put("action_args", action);
        if (parts.length > 1) {
            JSONObject fallback = args(key, parts[1], form);
            if (fallback != null) {
                result.put("fallback_type", type(parts[1])).put("fallback_args", fallback);
            }
        }
        return ok(result);
    }

    private static String type(String part) {
        int colon = part.indexOf(':');
        return colon < 0 ? part : part.substring(0, colon);
    }

    private static JSONObject args(String key, String part, Map<String, String> form) throws JSONException {
        int colon = part.indexOf(':');
        String target = colon < 0 ? "" : part.substring(colon + 1);
        String trace = "action_" + key.replaceAll("[^A-Za-z0-9_]", "_");
        JSONObject extra = new JSONObject().put("intent_external_trace", trace).put("location", "enter-index");
        switch (type(part)) {
            case "app":
                return new JSONObject().put("action", "android.intent.action.VIEW")
                        .put("package", target.isEmpty() ? "com.example.partner" : target)
                        .put("uri_data", "partner://open?key=" + key).put("extra", extra);
            case "box":
                return new JSONObject().put("action", "com.m4399.gamecenter.action.ROUTER").put("package", BOX)
                        .put("min_box_version", target.isEmpty() ? "6.0.0" : target)
                        .put("extra", extra.put("routerUrl", "gamedetail/activity"));
            case "sdk":
                return extra.put("url", HOST + "/page/" + (target.isEmpty() ? "activity" : target) + ".html?uid="
                        + value(form, "uid", ""));
            case "inner_link":
                return extra.put("title", "活动").put("orientation", target)
                        .put("url", HOST + "/page/inner.html?key=" + key);
            case "outer_link":
                return extra.put("url", "https://www.example/" + (target.isEmpty() ? "news" : target));
            case "toast":
                return extra.put("prompt", target.isEmpty() ? "活动即将开始" : target);
            case "popup":
                return extra.put("title", "公告").put("prompt", "<b>" + (target.isEmpty() ? "新版本活动已上线" : target) + "</b>")
                        .put("positive_text", "知道了").put("negative_text", "关闭");
            case "download":
                // A 32-hex target is a file md5, which the client resolves through download-resolve.
                boolean md5 = target.matches("[0-9a-fA-F]{32}");
                String pkg = target.isEmpty() || md5 ? BOX : target;
                return download(pkg, md5 ? target : HOST + "/download/" + pkg + ".apk").put("intent_external_trace", trace)
                        .put("location", "enter-index");
            default:
                return null;
        }
    }

    private static JSONObject download(String pkg, String url) throws JSONException {
        boolean box = BOX.equals(pkg);
        return new JSONObject().put("url", url).put("package", pkg)
                .put("title", box ? "下载游戏盒" : "下载应用")
                .put("prompt", box ? "安装游戏盒后即可使用该功能，是否下载？" : "是否下载 " + pkg + "？")
                .put("positive_text", "下载").put("negative_text", "取消");
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result);
    }

    private static String value(Map<String, String> form, String key, String fallback) {
        String value = form.get(key);
        return value == null ? fallback : value;
    }

    private static void serve(String path, final Answer answer) {
        LocalServer.handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body;
                try {
                    body = answer.answer(LocalServer.form(exchange)).toString();
                } catch (Exception e) {
                    body = "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
                }
                LocalServer.reply(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
            }
        });
    }
}
