/*
 * Turns a runtime call into an intent for PermissionsRequestActivity that carries a layout id, the
 * request code and the permission names; the grants come later from that activity, not from this
 * return value.
 */
package com.norlelix.ane;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class AneFunc_RequestPermissions extends AneFuncBase implements FREFunction {
    /**
     * Arguments: the request code (0 means this process's UID), then one or more permission names.
     * Starts PermissionsRequestActivity, which reports the grants as "onRequestPermissionsResult".
     * Returns 0 when it was started, -101 when the arguments are missing or unreadable.
     */
    public FREObject call(FREContext context, FREObject[] args) {
        int reqcode = 0;
        String[] permissions = null;
        // With fewer than two arguments, permissions stays null, because a request code alone is
        // not enough.
        if (args.length >= 2) {
            try {
                reqcode = args[0].getAsInt();
                String[] names = new String[args.length - 1];
                for (int i = 1; i < args.length; i++) {
                    names[i - 1] = args[i].getAsString();
                }
                // Assigned only after every name was read, so an exception partway through leaves
                // permissions null and nothing is started.
                permissions = names;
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
        int iRet = -101;
        if (permissions != null) {
            Activity activity = context.getActivity();
            Intent intent = new Intent(activity, PermissionsRequestActivity.class);
            // The layout is found by name in the app's package; getIdentifier returns 0 when there
            // is no such resource.
            intent.putExtra("layoutid", activity.getResources().getIdentifier(
                    "norlelix_permissions_request", "layout", activity.getPackageName()));
            intent.putExtra("reqcode", reqcode);
            intent.putExtra("permissions", permissions);
            activity.startActivity(intent);
            // Returned before the user has answered any prompt.
            iRet = 0;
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
