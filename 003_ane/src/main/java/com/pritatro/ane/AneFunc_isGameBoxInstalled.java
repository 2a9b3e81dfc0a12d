/*
 * Reports whether one fixed package is installed, by asking PackageManager for its info. The
 * static check is also used by AneFunc_jumpYXHAppPage before it starts an activity in that
 * package.
 */
package com.pritatro.ane;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

// Checks whether the game box app is installed
public class AneFunc_isGameBoxInstalled extends AneFuncBase implements FREFunction
{
    public AneFunc_isGameBoxInstalled() {}

    @Override
    public FREObject call(FREContext context,FREObject[] args)
    {

        // The boolean is wrapped as an ActionScript Boolean; on FREWrongThreadException the
        // function returns null instead.
        boolean isInstalled = isGameBoxInstalled(context);
        FREObject object = null;
        try{
            object=FREObject.newObject(isInstalled);
        }
        catch (final FREWrongThreadException e){
            e.printStackTrace();
        }
        return object;

    }

    /**
     * Static, so other functions can reuse the check with only an FREContext.
     */
    public static boolean isGameBoxInstalled(FREContext context)
    {
        Log.e("AndroidExtAne", "AneFunc_isGameBoxInstalled 检查游戏盒");

        PackageManager packageManager = context.getActivity().getPackageManager();
        try {
            // Flags 0 request no extra info; an absent package throws NameNotFoundException, which
            // maps to false below.
            PackageInfo info = packageManager.getPackageInfo("com.m4399.gamecenter", 0);
            if (info == null) {
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
