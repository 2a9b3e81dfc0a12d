/*
 * Reads the signed-in account from the SDK and returns it synchronously to ActionScript as a JSON
 * string.
 */
package com.quaberel.ane;

import cn.m4399.operate.User;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import org.json.JSONObject;

/**
 * 获取当前登录账户
 * 
 */
public class AneFunc_GetCurrentAccount extends AneFuncBase implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		User userInfo = mOpeCenter.getCurrentAccount();
		
		
		StringBuilder sbUser = new StringBuilder();
		// name and nick pass through JSONObject.quote, which adds the quotes and escapes the text,
		// so a"b becomes "a\"b"; uid, state and phone are put between quotes as they are. With no
		// account every text field is empty and idCardState is 0, and both id-card flags are
		// always false.
		sbUser.append("{")
				.append("\"uid\":\"")
				.append((userInfo == null) ? "" : userInfo.getUid())
				.append("\"")
				.append(",\"name\":")
				.append(JSONObject.quote((userInfo == null) ? "" : userInfo.getName()))
				.append(",\"nick\":")
				.append(JSONObject.quote((userInfo == null) ? "" : userInfo.getNick()))
				.append(",\"state\":\"")
				.append((userInfo == null) ? "" : userInfo.getState())
				.append("\"")
				.append(",\"phoneBound\":\"")
				.append((userInfo == null) ? "" : userInfo.getPhone())
				.append("\"")
				.append(",\"idCardState\":")
				.append((userInfo == null) ? 0 : userInfo.getIdCardState())
				.append(",\"isIdCardEditable\":")
				.append("false")
				.append(",\"isIdCheckedReal\":")
				.append("false")
		  .append("}");
		FREObject result = null;
		// On the wrong thread the error is logged and null is returned.
		try {
			result = FREObject.newObject(sbUser.toString());
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return result;
	}
}
