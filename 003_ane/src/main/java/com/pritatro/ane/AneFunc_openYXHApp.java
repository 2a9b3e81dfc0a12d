/*
 * Starts the fixed external package through the launch intent that PackageManager provides for it,
 * in a new or reset task. It returns true when startActivity ran without throwing and false when
 * the package has no launch intent or any step throws. The first argument, when present, is read
 * as a string but does not affect the result.
 */
package com.pritatro.ane;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

// Launches the game box app
public class AneFunc_openYXHApp  extends AneFuncBase implements FREFunction
{
    public AneFunc_openYXHApp() {}

    @Override
    public FREObject call(FREContext context,FREObject[] args)
    {

        if (args.length >= 1) {
            try {
                args[0].getAsString();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (FRETypeMismatchException e) {
                e.printStackTrace();
            }
            catch (FREInvalidObjectException e) {
                e.printStackTrace();
            }
            catch (FREWrongThreadException e) {
                e.printStackTrace();
            }
        }

        // Stays false when getLaunchIntentForPackage returns null, which happens when the package
        // is not installed or has no launcher activity.
        boolean ret = false;

        try {

            String packageName = "com.m4399.gamecenter";
            PackageManager packageManager = context.getActivity().getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // Clears the intent's package field; the component set in the launch intent still
                // picks the target activity.
                intent.setPackage(null);
                // NEW_TASK lets the activity run in its own task, and RESET_TASK_IF_NEEDED brings
                // an existing task forward reset to its root, much as a home-screen launch does.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.getActivity().startActivity(intent);
                ret=true;
            }

        }
        catch (Exception e) {
            // Any exception, including a failed startActivity, turns the result into false instead
            // of escaping to the runtime.
            e.printStackTrace();
            ret = false;
        }




        FREObject object = null;
        try {
            object = FREObject.newObject(ret);
        }
        catch (final FREWrongThreadException e) {
            e.printStackTrace();
        }

        return object;
    }
}
