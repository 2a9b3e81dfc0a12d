/*
 * Opens the SDK login flow on the activity and reports its outcome asynchronously. call returns
 * null at once, and the listener sends a Login_CB status event whose payload is a JSON string of
 * the account plus the result.
 */
package com.quaberel.ane;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;

/**
 * 用户登录
 * 
 */
public class AneFunc_Login extends AneFuncBase implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;

		mOpeCenter.login(apiContext.getActivity(),
				new OperateCenter.OnLoginFinishedListener() {

					@Override
					public void onLoginFinished(boolean isSuccessful,
							int resultCode,

							User userInfo) {
						// Text form of the code, so resultCode 16 gives resultMsg "resultCode-16"
						// next to the numeric resultCode field.
						String resultMsg = "resultCode-" + resultCode;
						StringBuilder sbUser = new StringBuilder();
						// success is a quoted string while resultCode is a bare number. A failed
						// login with no user still sends the full shape, with empty text fields
						// and idCardState 0.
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
						apiContext.dispatchStatusEventAsync(
								sbUser.toString(), "Login_CB");
					}
				});
		return null;
	}
}
