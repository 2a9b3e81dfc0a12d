/*
 * Returns the name of the archive entry at a given index, read from the shared _zfnList that
 * AneFunc_Init fills. It returns null when no argument is given or the index is out of range.
 */
package com.norlelix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class AneFunc_GetFilenameByIdx extends AneFuncBase implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject object = null;
        if (args.length >= 1) {
            int idx = 0;
            try {
                idx = args[0].getAsInt();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (FRETypeMismatchException e1) {
                e1.printStackTrace();
            } catch (FREInvalidObjectException e1) {
                e1.printStackTrace();
            } catch (FREWrongThreadException e1) {
                e1.printStackTrace();
            }
            int fileNum = getFileNum();

            // The bound comes from getFileNum while the name comes from _zfnList, so both must
            // describe the same listing; with three entries, index 3 or -1 returns null.
            if (idx >= 0 && idx < fileNum) {
                String fn = _zfnList[idx];

                try {
                    object = FREObject.newObject(fn);
                } catch (FREWrongThreadException e) { e.printStackTrace(); }
            }
        }

        return object;
    }
}
