/*
 * Opens the SDK account switch on the activity and reports the outcome asynchronously as a
 * SwitchAccount_CB status event, carrying the new account and the result as JSON. call returns
 * null at once.
 */
package com.quaberel.ane;

import android.util.Log;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;

/**
 * 切换账户
 * 
 */
public class AneFunc_SwitchAccount extends AneFuncBase implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;
		mOpeCenter.switchAccount(apiContext.getActivity(),
				new OperateCenter.OnLoginFinishedListener() {

					@Override
					public void onLoginFinished(boolean isSuccessful,
							int resultCode, User userInfo) {
						
						// Logs the raw result before the JSON is built, including the user
						// object's own string form.
						Log.d(TAG, "Login: " + isSuccessful + ", " + resultCode + ": " + userInfo);

						String resultMsg = "resultCode-" + resultCode;
						StringBuilder sbUser = new StringBuilder();
						// Same field layout as the Login_CB payload: name and nick are escaped by
						// JSONObject.quote, other text is quoted as it is, success is a quoted
						// string and resultCode a number. A null user gives empty fields and
						// idCardState 0.
						sbUser.append("{")
								.append("\"uid\":\"")
								.append((userInfo == null) ? "" : userInfo
										.getUid())
								.append("\"")
								.append(",\"name\":")
								.append(JSONObject.quote((userInfo == null) ? "" : userInfo
										.getName()))
								.append(",\"nick\":")
								.append(JSONObject.quote((userInfo == null) ? "" : userInfo
										.getNick()))
								.append(",\"state\":\"")
								.append((userInfo == null) ? "" : userInfo
										.getState())
								.append("\"")
								.append(",\"phoneBound\":\"")
								.append((userInfo == null) ? "" : userInfo
										.getPhone())
								.append("\"")
								.append(",\"idCardState\":")
								.append((userInfo == null) ? 0 : userInfo.getIdCardState())
								.append(",\"isIdCardEditable\":")
								.append("false")
								.append(",\"isIdCheckedReal\":")
								.append("false")
								.append(",\"success\":\"")
								.append(isSuccessful ? "true" : "false")
								.append("\"")
								.append(",\"resultMsg\":\"").append(resultMsg)
								.append("\"")
								.append(",\"resultCode\":").append(resultCode)
						   .append("}");
						// This event is separate from the switchAccountFinished event that Init's
						// global listener sends.
						apiContext.dispatchStatusEventAsync(
								sbUser.toString(), "SwitchAccount_CB");
					}
				});
		return null;
	}
}
