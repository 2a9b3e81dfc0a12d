/*
 * Loads one archive entry by name into an ActionScript ByteArray through the inherited
 * loadFileDataByFilename and returns its int status unchanged. Invalid arguments give -101 without
 * any load.
 */
package com.norlelix.ane;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class AneFunc_LoadFileByFilename extends AneFuncBase implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        String fn = "";
        FREByteArray ba = null;
        // The first failing read skips the rest, so a failure on the name also leaves ba null;
        // with fewer than two arguments both defaults stay and the result is -101.
        if (args.length >= 2) {
            try {
                fn = args[0].getAsString();
                ba = (FREByteArray) args[1];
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
		if (fn.equals("") || ba==null) {
			iRet = -101;
		} else {
            iRet = loadFileDataByFilename(fn, ba);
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
