package cn.m4399.operate.support.websocket.handshake;

/* The server's handshake answer, as org.java_websocket's ServerHandshake gives it. */
public interface ServerHandshake extends org.java_websocket.handshake.ServerHandshake {
}
