/*
 * Exposes a permission check to the AIR runtime: the first argument is read as a permission name
 * and checked against the calling activity, and the int result is wrapped for the runtime.
 */
package com.norlelix.ane;

import android.support.v4.content.ContextCompat;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class AneFunc_CheckPermission extends AneFuncBase implements FREFunction {
    /**
     * Checks one permission by name: 0 granted, -1 denied (as in onRequestPermissionsResult), -101
     * when the name is missing.
     */
    public FREObject call(FREContext context, FREObject[] args) {
        // Stays empty if the argument is absent or cannot be read, which leads to -101; extra
        // arguments are ignored.
        String permission = "";
        if (args.length >= 1) {
            try {
                permission = args[0].getAsString();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (FRETypeMismatchException e1) {
                e1.printStackTrace();
            } catch (FREInvalidObjectException e1) {
                e1.printStackTrace();
            } catch (FREWrongThreadException e1) {
                e1.printStackTrace();
            }
        }
        int iRet;
        // A null read result is treated like a missing name.
        if (permission == null || permission.equals("")) {
            iRet = -101;
        } else {
            iRet = ContextCompat.checkSelfPermission(context.getActivity(), permission);
        }

        FREObject object;
        try {
            object = FREObject.newObject(iRet);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }
}
