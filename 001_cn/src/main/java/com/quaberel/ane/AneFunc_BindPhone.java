/*
 * Exposes the SDK's phone-binding flow as an FRE function. It starts bindPhone on the context's
 * activity and returns null at once. The outcome comes later as a BindPhone_CB status event
 * carrying resultCode and msg.
 */
package com.quaberel.ane;

import cn.m4399.operate.OpeResultListener;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AneFunc_BindPhone extends AneFuncBase implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // The function has to be registered on a QuabeRelApiContext; any other context throws
        // ClassCastException here.
        final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;

        mOpeCenter.bindPhone(apiContext.getActivity(), new OpeResultListener() {
            @Override
            public void onResult(int resultCode, String msg) {
                StringBuilder sbResult = new StringBuilder();
                sbResult.append("{");
                sbResult.append("\"resultCode\":").append(resultCode);
                sbResult.append(",\"msg\":\"").append(msg).append("\"");
                sbResult.append("}");

                apiContext.dispatchStatusEventAsync(sbResult.toString(), "BindPhone_CB");
            }
        });

        // Returns before the SDK answers, so the caller has to listen for the status event.
        return null;
    }
}
