/*
 * Adapts the org.java_websocket client to this package's types. The constructor wraps the library
 * client in an anonymous subclass whose callbacks forward to this class's abstract methods. The
 * control methods delegate straight to that client. A subclass therefore implements the four
 * callbacks and drives the connection with connect, send and close.
 */
package cn.m4399.operate.support.websocket.client;

import cn.m4399.operate.support.websocket.enums.ReadyState;
import cn.m4399.operate.support.websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Iterator;

/**
 * A WebSocket client; hands on to org.java_websocket's client.
 */
public abstract class WebSocketClient {

    /**
     * Created once in the constructor; every control method and query of this class goes through
     * it.
     */
    private final org.java_websocket.client.WebSocketClient client;

    public WebSocketClient(URI serverUri) {
        client = new org.java_websocket.client.WebSocketClient(serverUri) {
            @Override
            public void onOpen(final org.java_websocket.handshake.ServerHandshake handshake) {
                // Wraps the library's handshake in this package's ServerHandshake type and
                // forwards each call to it, so subclasses receive the package's own type.
                WebSocketClient.this.onOpen(new ServerHandshake() {
                    public short getHttpStatus() {
                        return handshake.getHttpStatus();
                    }

                    public String getHttpStatusMessage() {
                        return handshake.getHttpStatusMessage();
                    }

                    public Iterator<String> iterateHttpFields() {
                        return handshake.iterateHttpFields();
                    }

                    public String getFieldValue(String name) {
                        return handshake.getFieldValue(name);
                    }

                    public boolean hasFieldValue(String name) {
                        return handshake.hasFieldValue(name);
                    }

                    public byte[] getContent() {
                        return handshake.getContent();
                    }
                });
            }

            @Override
            public void onMessage(String message) {
                WebSocketClient.this.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                WebSocketClient.this.onClose(code, reason, remote);
            }

            @Override
            public void onError(Exception ex) {
                WebSocketClient.this.onError(ex);
            }
        };
    }

    /**
     * Called from the library's open callback with the wrapped handshake.
     */
    public abstract void onOpen(ServerHandshake handshake);

    public abstract void onMessage(String message);

    public abstract void onClose(int code, String reason, boolean remote);

    public abstract void onError(Exception ex);

    public void connect() {
        client.connect();
    }

    public void reconnect() {
        client.reconnect();
    }

    public void close() {
        client.close();
    }

    public boolean isOpen() {
        return client.isOpen();
    }

    public void send(String text) {
        client.send(text);
    }

    public ReadyState getReadyState() {
        // Maps by enum name, so it depends on both enums keeping the same names; a name missing
        // here makes valueOf throw IllegalArgumentException.
        return ReadyState.valueOf(client.getReadyState().name());
    }

    public URI getURI() {
        return client.getURI();
    }
}
