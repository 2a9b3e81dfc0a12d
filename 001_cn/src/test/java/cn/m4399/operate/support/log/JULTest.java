/*
 * Starts a WebSocket server on a free local port, then initialises JUL with a log directory and a
 * misc JSON. The JSON names the level, a file handler, and a socket handler pointed at that
 * server. The test logs one line, which must reach logcat under the OPERATE tag, the newest log
 * file, and the socket. On the socket, the connection path also carries the ws_id and a log type.
 */
package cn.m4399.operate.support.log;

import static org.junit.Assert.assertTrue;

import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JULTest {

    @Test
    public void initLogsToLogcatFileAndSocketOnThisMachine() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back with getPort for the
        // handler config.
        WebSocketServer sink = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // The resource descriptor is the path and query that the client connected with.
                received.add(handshake.getResourceDescriptor());
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
                received.add(message);
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
                started.countDown();
            }
        };
        sink.start();
        // Waits up to 10 s for onStart, so the port is bound before JUL connects.
        started.await(10, TimeUnit.SECONDS);

        AlContext.init(RuntimeEnvironment.getApplication(), new AlContext.Options());
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        JSONObject misc = new JSONObject().put("level", "finer").put("file_handler", new JSONObject())
                .put("ws_handler", new JSONObject().put("host", "127.0.0.1").put("port", sink.getPort()).put("ws_id", "t1"));
        JUL.init(new JUL.Options().logDir(dir.getPath()).misc(misc));

        // The {0} placeholder is filled from the argument, giving hello logs in each output.
        JUL.sLog.i("hello {0}", "logs");

        boolean inLogcat = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OPERATE")) {
            inLogcat |= item.msg.contains("I: hello logs");
        }
        assertTrue(inLogcat);
        String file = new String(Files.readAllBytes(new File(JUL.getNewestLogFile()).toPath()), StandardCharsets.UTF_8);
        assertTrue(file, file.contains("I: hello logs"));
        // Logcat and the file are checked at once, but the socket is polled for up to 500 rounds
        // of 10 ms.
        for (int i = 0; i < 500 && !received.toString().contains("hello logs"); i++) {
            Thread.sleep(10);
        }
        assertTrue(received.toString(), received.contains("/?ws_id=t1&type=log_ss"));
        assertTrue(received.toString(), received.toString().contains("hello logs"));
        // Resetting the LogManager closes the handlers that JUL installed, so they stop writing to
        // the file and the socket in later tests.
        LogManager.getLogManager().reset();
        sink.stop();
    }
}
