/*
 * Forwards a login report from ActionScript to the SDK's onUserLogin, reading two ints and then
 * two strings from the argument array. It checks the count, reads all four values inside one
 * guarded block, calls the SDK only when the whole read succeeded, and wraps the int result for
 * return. Read problems are reported through the context as status events, separately from the -1
 * return.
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
 * Reports a login with game id, section id, open id and role, and returns the SDK result. It
 * returns -1 when fewer than four arguments are given or one cannot be read.
 */
public final class ACEAneFunc_onUserLogin extends ACEAneFuncBase  implements FREFunction {
    //上报用户登录信息
    @Override
    public FREObject call( FREContext context, FREObject[]  argv ) {
        FREObject freRet = null;
        // The cast relies on createContext always building a TELVONIXApiContext.
        TELVONIXApiContext sdkApi = (TELVONIXApiContext)context;
        // four arguments are read below
        if (argv.length < 4)
        {
            // The function name is the code and "args.length" is the level in this event.
            sdkApi.dispatchStatusEventAsync( "ACEAneFunc_onUserLogin", "args.length" );
            try
            {
                freRet =  FREObject.newObject(-1);
                return freRet;
            }
            catch (FREWrongThreadException e)
            {
                e.printStackTrace();
                return freRet;
            }
        }
        int iGameId = 0;
        int iSectionId = 0;
        String strOpenId = "";
        String strRole = "";
        // This is set only after the fourth read, so a failure at any index leaves it false.
        boolean blReadOk = false;
        // Reads stop at the first throw; the error goes out as a status event and -1 comes back
        // without calling onUserLogin.
        try
        {
            // The order is fixed: argv[0] and argv[1] must be ints, and argv[2] and argv[3]
            // strings. For example, a string at index 1 throws FRETypeMismatchException and skips
            // the remaining reads.
            iGameId = argv[0].getAsInt();
            iSectionId = argv[1].getAsInt();
            strOpenId = argv[2].getAsString();
            strRole = argv[3].getAsString();
            blReadOk = true;
        }
        catch (Error err)
        {
            // The text carries the message, the toString form and the stack trace, tagged with the
            // function name plus _Error.
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_onUserLogin_Error");
        }
        catch (IllegalStateException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_onUserLogin_Error");
        }
        catch (FRETypeMismatchException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_onUserLogin_Error");
        }
        catch (FREInvalidObjectException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_onUserLogin_Error");
        }
        catch (FREWrongThreadException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_onUserLogin_Error");
        }


        int iRet = blReadOk ? TP2Sdk.onUserLogin(iGameId, iSectionId, strOpenId, strRole) : -1;
        try
        {
            freRet =  FREObject.newObject(iRet);
        }
        catch (FREWrongThreadException e)
        {
            // If wrapping throws, null is returned even though the SDK may already have recorded
            // the login.
            e.printStackTrace();
        }
        return freRet;
    }
}
