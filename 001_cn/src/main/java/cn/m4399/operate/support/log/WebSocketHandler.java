package cn.m4399.operate.support.log;

import android.support.annotation.Keep;

import cn.m4399.operate.support.websocket.client.WebSocketClient;
import cn.m4399.operate.support.websocket.enums.ReadyState;
import cn.m4399.operate.support.websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * This logging.Handler PUBLISHES LogRecords/messages to a websocket service.
 */
@Keep
public class WebSocketHandler extends Handler {

    private int port;
    private String host;
    private String wsId;
    private long lastTryReconnectAt;
    private final Queue<String> logMsgQueue = new ConcurrentLinkedQueue<>();
    private final LogProperties logProps = new LogProperties(getClass().getName());

    private final LogWsClient logWsClient;

    public WebSocketHandler() {
        // This must run first: host, port and wsId are set here and are needed to build the URL
        // below.
        this.configure();
        LogWsClient wsClient = null;
        try {
            // Only URISyntaxException is caught here. In that case logWsClient stays null, and
            // publish and close do nothing.
            String addr = String.format(Locale.getDefault(), "ws://%s:%d?ws_id=%s&type=log_ss", host, port, wsId);
            wsClient = new LogWsClient(new URI(addr));
            wsClient.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        this.logWsClient = wsClient;
    }

    private void configure() {
        setLevel(logProps.getLevel("level", Level.ALL));
        setFilter(logProps.getFilter("filter", null));
        setFormatter(logProps.getFormatter("formatter", new JSONFormatter()));
        try {
            setEncoding(logProps.getString("encoding", "utf-8"));
        } catch (Exception ignore) {
            try {
                setEncoding(null);
            } catch (Exception ignoreCheck) {
                // Doing a setEncoding with null should always work.
            }
        }
        // Missing or unparsable values fall back to the builder defaults. ws_id falls back to an
        // empty string.
        port = logProps.getInt("port", LogConfigBuilder.DEFAULT_WS_PORT);
        host = logProps.getString("host", LogConfigBuilder.DEFAULT_WS_HOST);
        wsId = logProps.getString("ws_id", "");
        printf("WebSocketHandler props, level: %s, filter: %s, formatter: %s, host: %s, port: %d\n",
               getLevel().getName(), String.valueOf(getFilter()), getFormatter().toString(), host, port);
    }

    /**
     * Diagnostics go to System.out rather than through a logger, so they don't pass back through
     * the handlers this one serves.
     */
    private void printf(String format, Object... args) {
        System.out.printf(format, args);
    }

    private void tryConnect() {
        // Allows at most one reconnect attempt per 20000 ms (20 s).
        if (System.currentTimeMillis() - lastTryReconnectAt < 20000) return;
        // Never connected yet, nothing to reconnect.
        if (logWsClient.getReadyState() == ReadyState.NOT_YET_CONNECTED) return;

        // The timestamp is stamped before the attempt, so a failing reconnect also waits out the
        // full interval.
        lastTryReconnectAt = System.currentTimeMillis();
        try {
            logWsClient.reconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close the Handler and it's connections to websocket.
     *
     * @throws SecurityException if a security manager exists and if the caller does not
     *                           have LoggingPermission("control").
     */
    @Override
    public void close() throws SecurityException {
        if (logWsClient != null) logWsClient.close();
    }

    /**
     * Logs a LogRecord to the logger, which will send it to the server side. If there is a formatting
     * or a filtering problem, or the server is not available, the problem is reported to the ErrorManager.
     *
     * @param record description of the log event. A null record is silently ignored and is not published
     */
    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record) || logWsClient == null) {
            return;
        }

        String msg;
        try {
            msg = getFormatter().format(record);
        } catch (Exception ex) {
            // We don't want to throw an exception here, but we report the exception to any
            // registered
            // ErrorManager.
            reportError(null, ex, ErrorManager.FORMAT_FAILURE);
            return;
        }

        try {
            // Null or empty formatted messages are neither sent nor queued.
            if (msg != null && msg.length() > 0) {
                if (logWsClient.isOpen()) {
                    logWsClient.send(msg);
                } else {
                    tryConnect();
                    // While disconnected, up to 64 messages are kept. Later ones are dropped until
                    // the queue drains.
                    if (logMsgQueue.size() < 64) {
                        logMsgQueue.offer(msg);
                    }
                }
            }
        } catch (Exception ex) {
            // We don't throw exceptions, but we report them.
            reportError(null, ex, ErrorManager.WRITE_FAILURE);
        }
        // Not cache log yet.
        this.flush();
    }

    /**
     * There is no direct output stream, so nothing to do by default.
     */
    @Override
    public void flush() {
    }

    private class LogWsClient extends WebSocketClient {

        public LogWsClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            printf("[Open] %s\n", getURI().toString());
            // Drains queued messages in arrival order once the connection opens.
            while (!logMsgQueue.isEmpty()) {
                send(logMsgQueue.poll());
            }
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            printf("[Close] Disconnected from server: %d, %s, %s(remote)\n", code, reason, remote);
        }

        @Override
        public void onError(Exception ex) {
            printf("[Error] Error occurred: %s\n", ex.getMessage());
            ex.printStackTrace();
        }
    }
}
