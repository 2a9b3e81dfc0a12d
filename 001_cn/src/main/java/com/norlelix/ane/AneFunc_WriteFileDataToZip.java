/*
 * Copies an AIR ByteArray into a Java byte array and passes it with a file name to
 * writeFileDataToZip, returning true only when that call returns. Fewer than two arguments or a
 * failed conversion leave the name empty or the array null, and the result is false.
 */
package com.norlelix.ane;

import android.util.Log;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.nio.ByteBuffer;

public class AneFunc_WriteFileDataToZip extends AneFuncBase implements FREFunction {
    public AneFunc_WriteFileDataToZip() {
        super();
    }

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {

        String fn = "";
        FREByteArray ba = null;
        FREObject object = null;

        boolean blRet = false;

        if (args.length>=2) {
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

        Log.d("AndNorleLixAne", "fn:(" + fn + ") ,  : " + ba);

        if (!fn.equals("") && ba != null) {
            try {
                // The bytes are read only between acquire and release; copying them into datas
                // lets writeFileDataToZip run after the ByteArray is released, e.g. a 1024-byte
                // ByteArray gives a limit of 1024 and a 1024-byte copy.
                ba.acquire();
                ByteBuffer bytes = ba.getBytes();

                // copy the shared byte array into a local buffer
                int bufsz = bytes.limit();
                Log.d("AndNorleLixAne", "bytes: " + bytes);

                byte[] datas = new byte[bufsz];
                bytes.get(datas);

                Log.d("AndNorleLixAne", "datas: " + datas);
                ba.release();

                writeFileDataToZip(fn, datas);
                blRet = true;

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (FREInvalidObjectException e) {
                e.printStackTrace();
            } catch (FREWrongThreadException e) {
                e.printStackTrace();
            }
        }

        // If the Boolean cannot be created on this thread, null is returned instead.
        try {
            object = FREObject.newObject(blRet);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        return object;
    }

}
