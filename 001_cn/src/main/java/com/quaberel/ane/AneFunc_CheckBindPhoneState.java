/*
 * Asks the SDK, with no activity, whether a phone is bound, and returns null at once. The answer
 * comes later as a CheckBindPhoneState_CB status event holding resultCode and msg as JSON text.
 */
package com.quaberel.ane;

import cn.m4399.operate.OpeResultListener;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AneFunc_CheckBindPhoneState extends AneFuncBase implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // Needs a QuabeRelApiContext; any other context throws ClassCastException on the cast.
        final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;

        mOpeCenter.checkBindPhoneState(new OpeResultListener() {
            @Override
            public void onResult(int resultCode, String msg) {
                StringBuilder sbResult = new StringBuilder();
                sbResult.append("{");
                sbResult.append("\"resultCode\":").append(resultCode);
                sbResult.append(",\"msg\":\"").append(msg).append("\"");
                sbResult.append("}");

                // Runs whenever the SDK calls back, which can be well after call has returned.
                apiContext.dispatchStatusEventAsync(sbResult.toString(), "CheckBindPhoneState_CB");
            }
        });

        return null;
    }
}
