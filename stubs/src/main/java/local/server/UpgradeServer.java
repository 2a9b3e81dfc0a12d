// Stand-in for the game's upgrade server, which can't be had: /upgrade/check answers from the version
// the app sends. An older app gets the latest version (code 200) with a real APK (a small zip built
// here) and its MD5, plus a patch when the app's APK is one this server built; an app at the latest
// version gets 10501. The files are served under /upgrade/files/ (HEAD and ranges, see FileHandler);
// /upgrade/trace records the way the player chose.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import local.xdelta.XDelta3;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpgradeServer {
    /** The version this server publishes (the app's own is 935). */
    public static volatile int latestVersionCode = 936;
    /** Marks the published version as a forced upgrade. */
    public static volatile boolean compel;
    /** Announces a wrong MD5 for the files, as a corrupted download would show. */
    public static volatile boolean wrongMd5;
    /** The ways traced by /upgrade/trace, as "package:version:way". */
    public static final List<String> traces = new ArrayList<String>();

    private static final String HOST = "https://api.sdk.example";
    private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    private UpgradeServer() {
    }

    public static void install() {
        traces.clear();
        LocalServer.handle("/upgrade/check", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                try {
                    answer = check(LocalServer.form(exchange)).toString();
                } catch (Exception e) {
                    answer = "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
                }
                LocalServer.reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            }
        });
        LocalServer.handle("/upgrade/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] content = files.get(exchange.getRequestURI().getPath().substring("/upgrade/files/".length()));
                if (content == null) {
                    LocalServer.reply(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    new FileHandler(content).handle(exchange);
                }
            }
        });
        LocalServer.handle("/upgrade/trace", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = LocalServer.form(exchange);
                synchronized (traces) {
                    traces.add(form.get("package") + ":" + form.get("version_code") + ":" + form.get("way"));
                }
                LocalServer.reply(exchange, 200, "application/json",
                        "{\"code\":200,\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static JSONObject check(Map<String, String> form) throws Exception {
        String pkg = form.get("package");
        int current = Integer.parseInt(form.get("version_code"));
        int latest = latestVersionCode;
        if (pkg == null || pkg.isEmpty()) {
            return new JSONObject().put("code", 400).put("message", "package missing");
        }
        if (current >= latest) {
            return new JSONObject().put("code", 10501).put("message", "已是最新版本 " + versionName(current));
        }
        byte[] apk = apk(pkg, latest);
        String apkName = pkg + "-" + latest + ".apk";
        files.put(apkName, apk);
        JSONObject result = new JSONObject()
                .put("version_code", latest)
                .put("version_name", versionName(latest))
                .put("dateline", System.currentTimeMillis())
                .put("compel", compel)
                .put("upgrade_msg", "版本 " + versionName(latest) + " 更新内容：\r\n1. 修复已知问题\r\n2. 从 "
                        + versionName(current) + " 升级")
                .put("type", "apk")
                .put("apk_url", HOST + "/upgrade/files/" + apkName)
                .put("apk_md5", wrongMd5 ? md5("wrong".getBytes()) : md5(apk))
                .put("apk_size", apk.length);
        byte[] old = apk(pkg, current);
        if (md5(old).equalsIgnoreCase(String.valueOf(form.get("apk_md5")))) {
            byte[] patch = XDelta3.makePatch(old, apk);
            String patchName = pkg + "-" + current + "-" + latest + ".patch";
            files.put(patchName, patch);
            result.put("patch_url", HOST + "/upgrade/files/" + patchName)
                    .put("patch_md5", wrongMd5 ? md5("wrong".getBytes()) : md5(patch))
                    .put("patch_size", patch.length);
        }
        return new JSONObject().put("code", 200).put("message", "发现新版本 " + versionName(latest)).put("result", result);
    }

    /**
     * The APK this server publishes for a version: a small zip, the same bytes on every call. The
     * game data comes first and is the same in every version, so a patch between two versions is small.
     */
    public static byte[] apk(String pkg, int versionCode) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] content = new byte[96 * 1024];
            new java.util.Random(pkg.hashCode()).nextBytes(content);
            ZipEntry data = new ZipEntry("assets/game.dat");
            data.setTime(0);
            zip.putNextEntry(data);
            zip.write(content);
            ZipEntry manifest = new ZipEntry("AndroidManifest.txt");
            manifest.setTime(0);
            zip.putNextEntry(manifest);
            zip.write(("package=" + pkg + "\nversionCode=" + versionCode + "\nversionName=" + versionName(versionCode) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** 936 gives "0.9.36", the app's own naming. */
    static String versionName(int code) {
        return code / 1000 + "." + code / 100 % 10 + "." + code % 100;
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
