/*
 * Creates a zip file at a path given by ActionScript through the inherited createZipFile, and
 * returns its boolean. Any previous one is ended first with endZipFile, even when no arguments are
 * given.
 */
package com.norlelix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class AneFunc_NewZipFile extends AneFuncBase implements FREFunction {

    public FREObject call(FREContext context, FREObject[] args) {
        // 先清理之前
        endZipFile();

        String fn = "";
        // The optional second argument goes to createZipFile as needSetRight; when absent or
        // unreadable it stays false.
        boolean needSetRight = false;
        boolean blRet = false;
        // With no arguments, only the previous zip file is ended and false is returned.
        if (args.length >= 1) {
            try {
                fn = args[0].getAsString();
                if (args.length >= 2)
                    needSetRight = args[1].getAsBool();

            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (FRETypeMismatchException e1) {
                e1.printStackTrace();
            } catch (FREInvalidObjectException e1) {
                e1.printStackTrace();
            } catch (FREWrongThreadException e1) {
                e1.printStackTrace();
            }

            // The storage permission check from AneFunc_PermisionUtil runs before createZipFile on
            // every call that has arguments.
            AneFunc_PermisionUtil.verifyStoragePermissions(context.getActivity());

            blRet = createZipFile(fn, needSetRight);
        }

        FREObject object;
        try {
            object = FREObject.newObject(blRet);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }
}
