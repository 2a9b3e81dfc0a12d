/*
 * Bridges an ActionScript call to the SDK's initEx by turning two FRE arguments into an int and a
 * String. The context is cast to TELVONIXApiContext so that problems can be sent back as
 * asynchronous status events while the call itself still returns a plain int. The argument count
 * is checked first, both values are then read inside one try block, and the SDK is called only
 * after both reads succeed.
 */
package com.telvonix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.tencent.tersafe2.TP2Sdk;

/**
 * Starts the SDK with a game id and an open id and returns its int result. It returns -1 when
 * fewer than two arguments arrive or one cannot be read.
 */
public final class ACEAneFunc_initEx extends ACEAneFuncBase  implements FREFunction {
    //初始化
    @Override
    public FREObject call( FREContext context, FREObject[]  argv ) {
        FREObject freRet = null;
        // The cast holds because TELVONIXApiExtension.createContext returns only this context
        // type.
        TELVONIXApiContext sdkApi = (TELVONIXApiContext)context;
        if (argv.length < 2)
        {
            // On this path the function name is the event code and "args.length" is the level; the
            // read-error events below put the message in the code and a tag in the level.
            sdkApi.dispatchStatusEventAsync( "ACEAneFunc_initEx", "args.length" );
            try
            {
                freRet =  FREObject.newObject(-1);
                return freRet;
            }
            catch (FREWrongThreadException e)
            {
                e.printStackTrace();
                // null reaches ActionScript if -1 itself cannot be wrapped.
                return freRet;
            }
        }
        int iGameId = 0;
        String strOpenId = "";
        // This flag is set only after both reads, so a throw on the second value still counts as a
        // failed read.
        boolean blReadOk = false;
        // If a read throws, the error goes out as a status event and -1 comes back without
        // calling initEx.
        try
        {
            iGameId = argv[0].getAsInt();
            strOpenId = argv[1].getAsString();
            blReadOk = true;
        }
        catch (Error err)
        {
            // The event text joins the message, the toString form and the full stack trace from
            // android.util.Log.
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_initEx_Error");
        }
        catch (IllegalStateException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_initEx_Error");
        }
        catch (FRETypeMismatchException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_initEx_Error");
        }
        catch (FREInvalidObjectException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_initEx_Error");
        }
        catch (FREWrongThreadException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_initEx_Error");
        }


        int iRet = blReadOk ? TP2Sdk.initEx(iGameId, strOpenId) : -1;
        try
        {
            freRet =  FREObject.newObject(iRet);
        }
        catch (FREWrongThreadException e)
        {
            // If wrapping fails, the SDK call has already run, but null is returned.
            e.printStackTrace();
        }
        return freRet;
    }
}
