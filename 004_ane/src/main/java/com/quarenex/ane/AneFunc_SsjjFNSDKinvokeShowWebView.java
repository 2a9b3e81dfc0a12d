/*
 * Asks the SDK to open one of its web views and hands back whatever that call returns, as a
 * string. Every SDK type is loaded by name and reached through reflection. A SsjjFNParams object
 * is built and filled, the SsjjFNSDK singleton is fetched with getInstance, and its four-argument
 * invoke is called with the activity, the action name "showWebView", the params and a null
 * listener. The first argument picks the web type, with "yinsi" used when none is given; lookup
 * errors come back as "[err...]" strings.
 */
package com.quarenex.ane;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.lang.reflect.Method;

public class AneFunc_SsjjFNSDKinvokeShowWebView extends AneFuncBase implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // Typed as Object because the SDK's invoke result is passed back as is and only turned
        // into text with toString() below.
        Object objMsg = "NotImp";
        if (args.length < 1) {
            objMsg = showWebView(context, "yinsi");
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
            // If reading the argument failed, an empty web type is still sent on to the SDK.
            objMsg = showWebView(context, strType);
        }

        FREObject freo = null;
        try {
            freo = FREObject.newObject(objMsg.toString());
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        return freo;
    }




    public Object showWebView(FREContext context, String webType) {
        ClassLoader clsLoader = context.getActivity().getClassLoader();
        Object objResult = "";
        if (clsLoader == null) {
            objResult = "[err: getClassLoader()]";
        } else {
            try {
                Class clsSsjjFNParams = clsLoader.loadClass("com.ssjj.fnsdk.core.SsjjFNParams");
                if(clsSsjjFNParams==null){
                    objResult = "[err: loadClass(SsjjFNParams) fail]";
                    return objResult;
                }

                Class clsSsjjFNListener = clsLoader.loadClass("com.ssjj.fnsdk.core.SsjjFNListener");
                if(clsSsjjFNListener==null){
                    objResult = "[err: loadClass(clsSsjjFNListener) fail]";
                    return objResult;
                }

                // newInstance needs the params class to have an accessible no-argument
                // constructor, otherwise the catch below reports the exception.
                Object objFnParams = clsSsjjFNParams.newInstance();
                Method method_put = clsSsjjFNParams.getMethod("put", String.class,String.class);
                if(method_put==null){
                    objResult = "[err: method(SsjjFNParams.put) not found]";
                    return objResult;
                }
                // Two entries are set, the chosen web type and "fullScreen" as the text "false",
                // because put is looked up as taking two strings.
                method_put.invoke(objFnParams,"webType",webType);
                method_put.invoke(objFnParams,"fullScreen","false");

                Class clsSsjjFNSDK = clsLoader.loadClass("com.ssjj.fnsdk.core.SsjjFNSDK");
                if(clsSsjjFNSDK==null){
                    objResult = "[err: loadClass(SsjjFNSDK) fail]";
                    return objResult;
                }

                // getInstance is called with the class as receiver, so the instance comes from the
                // SDK's own factory, not from a constructor here.
                Method method_getInstance = clsSsjjFNSDK.getMethod("getInstance",null);
                if(method_getInstance==null){
                    objResult = "[err: method(getInstance) not found]";
                    return objResult;
                }

                Object objFNSdkInst = method_getInstance.invoke(clsSsjjFNSDK);
                if (objFNSdkInst==null){
                    objResult = "[err: objFNSdkInst==null]";
                    return objResult;
                }

                // SsjjFNSDK.invoke(Activity, String, SsjjFNParams, SsjjFNListener)
                Method method_invoke =  clsSsjjFNSDK.getMethod("invoke",Activity.class,String.class,clsSsjjFNParams,clsSsjjFNListener);
                if(method_invoke==null){
                    objResult = "[err: method(clsSsjjFNSDK.invoke) not found]";
                    return objResult;
                }
                {
                    // No listener is passed; whatever invoke returns becomes this method's result,
                    // and an error string set earlier never reaches this point.
                    objResult = method_invoke.invoke(objFNSdkInst,context.getActivity(),"showWebView",objFnParams,null);
                }

            } catch (Exception e) {
                e.printStackTrace();
                objResult = "[err: exception:" + e.getMessage() + "]";
            }
        }
        return objResult;
    }





}
