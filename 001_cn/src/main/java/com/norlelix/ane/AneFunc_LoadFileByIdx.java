/*
 * Loads the archive entry at a given position in the shared _zfnList into an ActionScript
 * ByteArray and returns the int status from the inherited loadFileDataByFilename. It gives -100
 * for fewer than two arguments and -101 for an index outside 0 to getFileNum minus one.
 */
package com.norlelix.ane;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class AneFunc_LoadFileByIdx extends AneFuncBase implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        FREByteArray ba = null;
		int iRet;
		if (args.length < 2) {
			iRet = -100;
        } else {
            int idx = 0;
            try {
                idx = args[0].getAsInt();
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

			int fileNum = getFileNum();
            // Here -101 means an index out of range, so with five entries index 5 gives -101.
            if (idx >= 0 && idx < fileNum) {
                String fn = _zfnList[idx];
                iRet = loadFileDataByFilename(fn, ba);
			} else {
				//索引越界
				iRet = -101;
			}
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
