/*
 * Returns the count from the inherited getFileNum as an ActionScript int, or null when the result
 * object cannot be created on the current thread.
 */
package com.norlelix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class AneFunc_GetFileCount extends AneFuncBase implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        int fileNum = getFileNum();

        FREObject object;
        try {
            object = FREObject.newObject(fileNum);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }
}
