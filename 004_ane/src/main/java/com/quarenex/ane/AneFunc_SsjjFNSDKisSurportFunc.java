/*
 * Reports whether the SDK supports a named function, returning the text "True" or "False" to the
 * AIR caller. The SsjjFNSDK class is loaded by name through the activity's class loader. Its
 * singleton is fetched with getInstance, and isSurportFunc(String) is called on it by reflection.
 * The first argument names the function, with "showWebView" checked when none is given. Lookup
 * failures come back as "[err...]" strings instead.
 */
package com.quarenex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.lang.reflect.Method;

public class AneFunc_SsjjFNSDKisSurportFunc extends AneFuncBase implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        String strMsg = "NotImp";
        if (args.length < 1) {
            strMsg = isSurportFunc(context, "showWebView");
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
            // A failed argument read leaves the name empty, and that empty name is still passed to
            // the check.
            strMsg = isSurportFunc(context, strType);
        }

        // If wrapping the string fails, null is returned to the runtime after the trace is
        // printed.
        FREObject freo = null;
        try {
            freo = FREObject.newObject(strMsg);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        return freo;
    }



    public String isSurportFunc(FREContext context, String funcName) {
        ClassLoader clsLoader = context.getActivity().getClassLoader();
        String strResult = "";
        if (clsLoader == null) {
            strResult = "[err: getClassLoader()]";
        } else {
            try {
                Class clsSsjjFNSDK = clsLoader.loadClass("com.ssjj.fnsdk.core.SsjjFNSDK");
                if (clsSsjjFNSDK == null) {
                    strResult = "[err: loadClass(SsjjFNSDK) fail]";
                } else {
                    Method method_getInstance = clsSsjjFNSDK.getMethod("getInstance", null);
                    if (method_getInstance == null) {
                        strResult = "[err: method(getInstance) not found]";
                    } else {
                        Object objFNSdkInst = method_getInstance.invoke(clsSsjjFNSDK);
                        if (objFNSdkInst == null) {
                            strResult = "[err: objFNSdkInst==null]";
                        } else {
                            Method method_isSurportFunc = clsSsjjFNSDK.getMethod("isSurportFunc", String.class);
                            if (method_isSurportFunc == null) {
                                strResult = "[err: method(isSurportFunc) not found]";
                            } else {
                                // The reflective result is cast and unboxed; a null result would
                                // throw here and be turned into an "[err: exception:...]" string
                                // by the catch below.
                                boolean blRet = (Boolean) method_isSurportFunc.invoke(objFNSdkInst, funcName);
                                // The caller receives the capitalised words "True" and "False",
                                // not Java's lowercase boolean text.
                                strResult = blRet ? "True" : "False";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                strResult = "[err: exception:" + e.getMessage() + "]";
            }
        }
        return strResult;
    }


}
