/*
 * Turns the encoded string from ActionScript into a map of keys and decoded UTF-8 values, then
 * passes it with the activity to the SDK's reportViolation.
 */
package com.quaberel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * 举报非法信息
 * 
 */
public class AneFunc_ReportViolation extends AneFuncBase implements FREFunction {
	/**
	 * Returns true once the report is handed over. Returns null with no argument, or when a value
	 * is not Base64 or cannot be turned into a UTF-8 string.
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;
		if(args.length < 1) {
			return null;
		}
		String strParamList = "";
		try {
			strParamList = args[0].getAsString();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		// An empty string still splits into one empty entry, which the loop skips because it has
		// no pair, so an empty map is reported and true is returned.
		String[] paramList = strParamList.split("&");
		
		int nCount = (paramList != null) ? paramList.length : 0;
		if(nCount <= 0) {
			return null;
		}

		// 参数格式: key=Base64(value)&key=Base64(value)
		Map<String, String> violation = new HashMap<String, String>();
		for(int i = 0; i < nCount; ++i) {
			String contentStr = paramList[i];
			
			// split drops trailing empty pieces, so k= gives just [k] and is restored below with
			// an empty value. Base64 padding also falls away: name=YQ== gives [name, YQ], which
			// still decodes to a.
			String[] keyVal = contentStr.split("=");
			if (keyVal != null && keyVal.length == 1 && contentStr.endsWith("=")) {
		        keyVal = new String[] { keyVal[0], "" };
		    } 
			// Entries with no = or with more than two pieces are skipped, and a repeated key keeps
			// its last value.
			if(keyVal != null && keyVal.length == 2) {
			    String strRealValue;
				try {
					byte[] base64decodedBytes = Base64.getDecoder().decode(keyVal[1]);
					strRealValue = new String(base64decodedBytes, "utf-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					e.printStackTrace();
					// One undecodable value drops the whole report, so nothing reaches the SDK.
					return null;
				}
				
				violation.put(keyVal[0], strRealValue);
			}
		}
		
		mOpeCenter.reportViolation(apiContext.getActivity(), violation);
		
		FREObject result = null;
		try {
			result = FREObject.newObject(true);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return result;
	}

}
