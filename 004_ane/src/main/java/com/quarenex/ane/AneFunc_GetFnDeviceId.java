/*
 * Answers an AIR native-extension call with a string read from the FNInfo class. That class is
 * found by name through the activity's class loader and reached only by reflection, so this code
 * compiles without it. The first argument picks the query: no argument or "getDeviceId" asks for
 * the device id, "getRawFNPid" asks for the raw pid, and any other value yields an "[err]unk
 * type:" message. Failures inside the lookups come back as bracketed "[err...]" strings instead of
 * being thrown, so the caller has to inspect the text.
 */
package com.quarenex.ane;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.lang.reflect.Method;

public class AneFunc_GetFnDeviceId extends AneFuncBase implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        String strMsg = "NotImp";
        if (args.length < 1) {
            strMsg = getFnDeviceId(context);
        } else {
            String strType = "";
            try {
                strType = args[0].getAsString();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (FRETypeMismatchException e) {
                e.printStackTrace();
            } catch (FREInvalidObjectException e) {
                e.printStackTrace();
            } catch (FREWrongThreadException e) {
                e.printStackTrace();
            }
            // If reading the argument failed, strType stays empty and falls through to the last
            // branch, giving exactly "[err]unk type:".
            if (strType.equals("getDeviceId")) {
                strMsg = getFnDeviceId(context);
            } else if (strType.equals("getRawFNPid")) {
                strMsg = getRawFNPid(context);
            } else {
                strMsg = "[err]unk type:" + strType;
            }
        }

        // If the string cannot be wrapped, the trace is printed and null goes back to the runtime.
        FREObject freo = null;
        try {
            freo = FREObject.newObject(strMsg);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        return freo;
    }


    public String getRawFNPid(FREContext context) {
        ClassLoader clsLoader = context.getActivity().getClassLoader();
        String strResult = "";
        if (clsLoader == null) {
            strResult = "[err: getClassLoader()]";
        } else {
            try {
                Class clsFNInfo = clsLoader.loadClass("com.ssjj.fnsdk.core.FNInfo");
                if (clsFNInfo == null) {
                    strResult = "[err: loadClass fail]";
                } else {
                    Method clsFNInfo_getRawFNPid = clsFNInfo.getDeclaredMethod(
                            "getRawFNPid");
                    if (clsFNInfo_getRawFNPid == null) {
                        strResult = "[err : method not found]";
                    } else {
                        // The pid method is looked up with no parameters, and its result is
                        // appended to the empty string, so a null result reads as the text "null".
                        Object obj = clsFNInfo_getRawFNPid.invoke(clsFNInfo);
                        strResult += obj;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                strResult = "[err: exception:" + e.getMessage() + "]";
            }
        }
        return strResult;
    }


    public String getFnDeviceId(FREContext context) {
        ClassLoader clsLoader = context.getActivity().getClassLoader();
        String strResult = "";
        if (clsLoader == null) {
            strResult = "[err: getClassLoader()]";
        } else {
            try {
                Class clsFNInfo = clsLoader.loadClass("com.ssjj.fnsdk.core.FNInfo");
                if (clsFNInfo == null) {
                    strResult = "[err: loadClass fail]";
                } else {
                    Method clsFNInfo_getDeviceId = clsFNInfo.getDeclaredMethod(
                            "getDeviceId", Context.class);
                    if (clsFNInfo_getDeviceId == null) {
                        strResult = "[err: method not found]";
                    } else {
                        // getDeviceId(Context) is handed the application context, not the activity
                        // itself.
                        Object obj = clsFNInfo_getDeviceId.invoke(clsFNInfo,context.getActivity().getApplicationContext());
                        strResult += obj;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception's own message is embedded, so a failed class load reports why
                // inside the same bracketed form.
                strResult = "[err: exception:" + e.getMessage() + "]";
            }
        }
        return strResult;
    }

}
