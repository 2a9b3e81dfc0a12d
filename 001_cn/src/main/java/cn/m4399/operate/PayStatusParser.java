/*
 * Contract for turning one payment-status poll response into success, processing or failure, plus
 * what to report when polling times out. Implementations share these JSON keys, literal values and
 * two ready-made results. The shared results differ by code, 0 for success and 2 for processing,
 * and both are built with a true flag.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * 轮询回调逻辑
 */
public interface PayStatusParser {
    String STAT = "stat";
    String SUCCESS = "success";
    String ERROR = "error";
    String ORDER_STAT = "order_stat";
    String ONE = "1";
    String ZERO = "0";
    String UPSTAT = "upstat";
    /**
     * Compared with optInt(UPSTAT, 0), so a missing upstat counts as off.
     */
    int FLAG_ON = 1;
    AlResult<Void> SUCCESS_RESULT = new AlResult<>(0, true,
            Res.string("m4399_ope_pay_status_success_details"));
    AlResult<Void> PROCESSING_RESULT = new AlResult<>(2, true,
            Res.string("m4399_ope_pay_status_processing_details"));

    /**
     * 解析请求返回结果，并判断是否：成功／轮询中／失败
     *
     * @param response 轮询时请求返回的结果
     * @return 是否成功／轮询中／失败
     */
    AlResult<Void> parseResult(@NonNull JSONObject response);

    /**
     * 轮询结束回调
     *
     * @return 成功／轮询中／失败
     */
    AlResult<Void> onTimeout();
}
