/*
 * Maps a payment channel id to the parser that interprets order-status poll responses.
 * getStatusParser looks the id up in a fixed table and creates the class reflectively. It falls
 * back to UpstatPayStatus for unknown ids or a null instance. The parsers differ in three ways:
 * whether upstat must be 1 before order_stat is trusted, whether stat "error" fails at once, and
 * whether a poll timeout is a failure or still processing.
 */
package cn.m4399.operate;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;

import java.util.Map;

import org.json.JSONObject;

/**
 * 选择轮询回调逻辑的工具类。
 */
public class PayStatusFactory {
    /**
     * Several ids share one class. Each lookup creates a new parser instance rather than reusing
     * one.
     */
    private static final Map<String, Class<? extends PayStatusParser>> STATUS_PARSERS;

    static {
        STATUS_PARSERS = new ChainedMap<String, Class<? extends PayStatusParser>>()
                .chain("0", ErrorAwarePayStatus.class)
                .chain("39", SdkTimeoutPayStatus.class)
                .chain("54", TimeoutPayStatus.class)
                .chain("55", UpstatPayStatusAlt.class)
                .chain("77", UpstatPayStatus.class)
                .chain("126", UpstatPayStatus.class)
                .chain("136", UpstatPayStatus.class)
                .chain("222", SimplePayStatus.class)
                .chain("160", SimplePayStatus.class);
    }

    private static String parseErrorMessage(JSONObject result) {
        // Both fields are joined with no separator, so msg "A" and error_msg "B" give "AB", and
        // msg "A" alone gives "A". An empty result, or a result that is exactly "null", becomes
        // the unknown-details resource text.
        String errorMsg = result.optString("msg", "") +
                result.optString("error_msg", "");

        return TextUtils.isEmpty(errorMsg) || errorMsg.equals("null") ?
                Res.getString(Res.string("m4399_ope_pay_status_failed_details_unknown")) : errorMsg;
    }

    public static PayStatusParser getStatusParser(String channel) {
        PayStatusParser parser;
        Class<? extends PayStatusParser> clazz = STATUS_PARSERS.get(channel);
        // A null from Reflect.newInstance falls through to the default parser below, just like an
        // unknown id.
        if (clazz != null && (parser = (PayStatusParser) Reflect.newInstance(clazz)) != null) {
            return parser;
        }
        // select default
        return new UpstatPayStatus();
    }

    /**
     * 不检查 upstat；stat 为 error 时直接失败。
     */
    static class ErrorAwarePayStatus implements PayStatusParser {

        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject result) {
            // Trace: stat "success" with order_stat "1" succeeds, and any other order_stat fails
            // with code 3. Stat "error", or a missing stat because it defaults to "error", fails
            // with code 3. Any other stat keeps polling.
            if (SUCCESS.equals(result.optString(STAT, ERROR))) {
                return ONE.equals(result.optString(ORDER_STAT, ZERO)) ?
                        SUCCESS_RESULT :
                        new AlResult<Void>(3, false, parseErrorMessage(result));
            } else if (ERROR.equals(result.optString(STAT, ERROR))) {
                return new AlResult<Void>(3, false, parseErrorMessage(result));
            } else {
                return PROCESSING_RESULT;
            }
        }

        @Override
        public AlResult<Void> onTimeout() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * 不检查 upstat。
     */
    static class SimplePayStatus implements PayStatusParser {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject result) {
            // This matches ErrorAwarePayStatus, except that any stat other than "success" keeps
            // polling instead of failing, including a missing stat.
            return SUCCESS.equals(result.optString(STAT, ERROR)) ?
                    ONE.equals(result.optString(ORDER_STAT, ZERO)) ?
                            SUCCESS_RESULT :
                            new AlResult<Void>(3, false, parseErrorMessage(result)) :
                    PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> onTimeout() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * 轮询超时视为失败。
     */
    static class TimeoutPayStatus implements PayStatusParser {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject result) {
            // Needs both stat "success" and upstat 1 before order_stat is read. For example, stat
            // success with upstat 0 keeps polling even when order_stat is "1".
            return SUCCESS.equals(result.optString(STAT, ERROR)) && FLAG_ON == result.optInt(UPSTAT, 0) ?
                    ONE.equals(result.optString(ORDER_STAT, ZERO)) ?
                            SUCCESS_RESULT :
                            new AlResult<Void>(3, false, parseErrorMessage(result)) :
                    PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> onTimeout() {
            // Here a timeout ends polling as a failure with code 1 instead of returning the
            // processing result.
            return new AlResult<Void>(1, false,
                    Res.string("m4399_ope_pay_status_timeout_details")
            );
        }
    }

    /**
     * Android 7.0 及以上设备，轮询超时视为失败。
     */
    static class SdkTimeoutPayStatus implements PayStatusParser {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject result) {
            return SUCCESS.equals(result.optString(STAT, ERROR)) && FLAG_ON == result.optInt(UPSTAT, 0) ?
                    ONE.equals(result.optString(ORDER_STAT, ZERO)) ?
                            SUCCESS_RESULT :
                            new AlResult<Void>(3, false, parseErrorMessage(result)) :
                    PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> onTimeout() {
            // SDK_INT above M means Android 7.0 or later, where a timeout fails with code 1. On
            // 6.0 and older, it keeps the processing result.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.M ?
                    new AlResult<Void>(1, false, Res.string("m4399_ope_pay_status_timeout_details")) :
                    PROCESSING_RESULT
                    ;
        }
    }

    /**
     * 需 upstat 为 1；默认逻辑。
     */
    static class UpstatPayStatus implements PayStatusParser {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject result) {
            // Also used for ids missing from the table.
            return SUCCESS.equals(result.optString(STAT, ERROR)) && FLAG_ON == result.optInt(UPSTAT, 0) ?
                    ONE.equals(result.optString(ORDER_STAT, ZERO)) ?
                            SUCCESS_RESULT :
                            new AlResult<Void>(3, false, parseErrorMessage(result)) :
                    PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> onTimeout() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * 与 UpstatPayStatus 逻辑相同。
     */
    static class UpstatPayStatusAlt implements PayStatusParser {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject result) {
            return SUCCESS.equals(result.optString(STAT, ERROR)) && FLAG_ON == result.optInt(UPSTAT, 0) ?
                    ONE.equals(result.optString(ORDER_STAT, ZERO)) ?
                            SUCCESS_RESULT :
                            new AlResult<Void>(3, false, parseErrorMessage(result)) :
                    PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> onTimeout() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * stat 不为 success 时直接失败。
     */
    static class InvertedPayStatus implements PayStatusParser {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject result) {
            // The nesting is inverted here. Any stat other than "success" fails at once, while
            // "success" without both upstat 1 and order_stat "1" keeps polling instead of failing.
            return SUCCESS.equals(result.optString(STAT, ERROR)) ?
                    FLAG_ON == result.optInt(UPSTAT, 0) && ONE.equals(result.optString(ORDER_STAT, ZERO)) ?
                            SUCCESS_RESULT : PROCESSING_RESULT :
                    new AlResult<Void>(3, false, parseErrorMessage(result));
        }

        @Override
        public AlResult<Void> onTimeout() {
            return PROCESSING_RESULT;
        }
    }
}
