/*
 * Runs the inherited endZipFile and returns its boolean to ActionScript, or null when the result
 * object cannot be created on the current thread.
 */
package com.norlelix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class AneFunc_EndZipFile extends AneFuncBase implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        boolean blRet = endZipFile();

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
