/*
 * Returned by WebSocketClient.getReadyState, which converts to it by name with valueOf.
 */
package cn.m4399.operate.support.websocket.enums;

/* The states of org.java_websocket's ReadyState, by the same names. */
public enum ReadyState {
    NOT_YET_CONNECTED, OPEN, CLOSING, CLOSED
}
