/*
 * Collects the pay server endpoint addresses as constants built from one host prefix, each with a
 * note on its method, parameters and answer.
 */
package cn.m4399.operate;

/**
 * The pay server's endpoints.
 */
public class ApiUrls {
    /**
     * All five endpoints share this prefix, so changing it moves every pay call at once.
     */
    private static final String PAY_HOST = "https://pay.example/openapiv2/";

    /* POST game_key: the pay config, {"result":{"pay":{...}}}. */
    public static final String payConfigApi = PAY_HOST + "pay-config.html";
    /* POST game_key: the channels, {"result":{"channels":[{id,name,order}],"perm_num":n}}. */
    public static final String channelsApi = PAY_HOST + "pay-channels.html";
    /* POST the order: {"code":200,"result":{"pay_id":...}}, or the captcha code when one is needed. */
    public static final String orderApi = PAY_HOST + "pay-order.html";
    /* GET ?pay_id=&uid=: {stat, upstat, order_stat, msg}. */
    public static final String orderStatusApi = PAY_HOST + "pay-status.html";
    /* POST ac=captcha (image bytes) or ac=checkcap ({stat,msg}). */
    public static final String captchaApi = PAY_HOST + "pay-captcha.html";
}
