/*
 * An immutable result, since all its fields are final. Constructors either take the values
 * directly or copy the code, success flag and message of another result with new typed data.
 */
package cn.m4399.operate.support;

/**
 * The result of an SDK operation: a code, a success flag, a message and optional data.
 */
public class AlResult<T> {

    /**
     * Shared instances with no data; because they are immutable, they can be handed to any
     * listener.
     */
    public static final AlResult<Void> OK = new AlResult<>(0, true, "ok");
    public static final AlResult<Void> BAD = new AlResult<>(1, false, "bad");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, int msgRes) {
        // Resolves the string id at once, so the resource must exist and AlContext must already be
        // initialized.
        this(code, success, Res.getString(msgRes));
    }

    public AlResult(int code, boolean success, String msg) {
        this(code, success, msg, null);
    }

    public AlResult(int code, boolean success, String msg, T data) {
        this.code = code;
        this.success = success;
        this.message = msg;
        this.data = data;
    }

    public AlResult(AlResult<?> src) {
        this(src, null);
    }

    /**
     * Lets a result be passed on under another type parameter, for example an AlResult<Void>
     * failure turned into an AlResult<String> with null data.
     */
    public AlResult(AlResult<?> src, T data) {
        this(src.code, src.success, src.message, data);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    /* Failures from HttpWorker use the codes 181 to 187 (188 in PayStatusTask). */
    public boolean isNetworkError() {
        // Both ends are inclusive: 181 and 188 count as network errors, 180 and 189 do not.
        return code >= 181 && code <= 188;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + '}';
    }
}
