/*
 * Bundles a channel's pre-login status into one immutable value, built by two public constructors
 * that both feed a private one.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * A channel's pre-login status: the carrier's code, its token (if any), the carrier kind and a
 * message.
 */
public class PreLoginStatus2 {
    public final long code;
    public final String token;
    public final int cause;
    public final int type;
    public final String message;

    public PreLoginStatus2(long code, String token, int type, String message) {
        // With a token, cause is fixed at 0.
        this(code, token, 0, type, message);
    }

    public PreLoginStatus2(long code, int cause, int type, String message) {
        // Used when there is no token: token is null and cause holds the given value, such as 3 in
        // LoginSession.status before any answer.
        this(code, null, cause, type, message);
    }

    private PreLoginStatus2(long code, String token, int cause, int type, String message) {
        this.code = code;
        this.token = token;
        this.cause = cause;
        this.type = type;
        this.message = message;
    }

    @NonNull
    @Override
    public String toString() {
        return "PreLoginStatus2{code=" + code + ", token='" + token + "', cause=" + cause + ", type=" + type
                + ", message='" + message + "'}";
    }
}
