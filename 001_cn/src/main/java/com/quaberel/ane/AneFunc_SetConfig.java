/*
 * Gets or sets the _autoUpdateUIBySdk static flag from ActionScript by key. Only the key
 * updateUIBySDK is recognized, and any other key yields null.
 */
package com.quaberel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

/**
 * ANE框架配置
 * 
 */
public class AneFunc_SetConfig extends AneFuncBase implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		FREObject freObject = null;
        
		String strKey = "";
		String strValue = "";
		
		try {
			strKey = args[0].getAsString();
			if(args.length > 1) {
				strValue = args[1].getAsString();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		
		// An empty or missing value means a read and any other value means a write; both return
		// the flag's current state.
		if(strValue.equals("")) {
			// 取值
			if(strKey.equals("updateUIBySDK")) {
				try {
					freObject = FREObject.newObject(Ane4399Config._autoUpdateUIBySdk);
				} catch (FREWrongThreadException e) {
					e.printStackTrace();
				}
			}
		}else {
			// 赋值
			if(strKey.equals("updateUIBySDK")) {
				// parseBoolean ignores case and treats every other text as false, so TRUE turns
				// the flag on while yes or 1 turn it off.
				Ane4399Config._autoUpdateUIBySdk = Boolean.parseBoolean(strValue);
				try {
					freObject = FREObject.newObject(Ane4399Config._autoUpdateUIBySdk);
				} catch (FREWrongThreadException e) {
					e.printStackTrace();
				}
			}
		}
		
		return freObject;
	}
}
