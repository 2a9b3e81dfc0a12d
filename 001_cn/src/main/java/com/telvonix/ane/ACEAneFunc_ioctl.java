/*
 * Passes one command string from ActionScript to the SDK's ioctl and returns the SDK's string
 * reply. Failures come back as a boolean false instead of a string, so the caller tells the two
 * apart by type. The details of a failed read go out separately as a status event through the
 * context.
 */
package com.telvonix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.tencent.tersafe2.TP2Sdk;

public final class ACEAneFunc_ioctl extends ACEAneFuncBase implements FREFunction {
    //ioctl
    @Override
    public FREObject call( FREContext context, FREObject[]  argv ) {
        FREObject freRet = null;
        // The cast is valid because the extension creates only TELVONIXApiContext instances.
        TELVONIXApiContext sdkApi = (TELVONIXApiContext)context;
        if (argv.length < 1)
        {
            // The function name is sent as the event code and "args.length" as the level.
            sdkApi.dispatchStatusEventAsync( "ACEAneFunc_ioctl", "args.length" );
            try
            {
                // false, not a string, marks the missing-argument case.
                freRet =  FREObject.newObject(false);
                return freRet;
            }
            catch (FREWrongThreadException e)
            {
                e.printStackTrace();
                return freRet;
            }
        }
        String strCmd = "";
        // This becomes true only once the string has been read, and it selects both the SDK call
        // and the return type below.
        boolean blReadOk = false;
        // On a failed read the error is sent as a status event, and false comes back as for a
        // missing argument, without calling ioctl.
        try
        {
            strCmd = argv[0].getAsString();
            blReadOk = true;
        }
        catch (Error err)
        {
            // Errors are reported here as well, so any throw from the read ends in the same false
            // result.
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_ioctl_Error");
        }
        catch (IllegalStateException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_ioctl_Error");
        }
        catch (FRETypeMismatchException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_ioctl_Error");
        }
        catch (FREInvalidObjectException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_ioctl_Error");
        }
        catch (FREWrongThreadException err)
        {
            sdkApi.dispatchStatusEventAsync( err.getMessage() + err.toString() + " -- " + " " + android.util.Log.getStackTraceString(err), "ACEAneFunc_ioctl_Error");
        }

        // strRet stays null unless the read worked, and it is only used on that branch.
        String strRet = blReadOk ? TP2Sdk.ioctl(strCmd) : null;
        try
        {
            freRet =  blReadOk ? FREObject.newObject(strRet) : FREObject.newObject(false);
        }
        catch (FREWrongThreadException e)
        {
            // A wrapping failure makes the function return null, whichever branch was taken.
            e.printStackTrace();
        }
        return freRet;
    }
}
