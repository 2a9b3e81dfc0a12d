/*
 * Fills the ByteArray passed as the first argument with the bytes from the SDK's getReportData2,
 * and returns an int status. The length is resized before the array is acquired, written and
 * released, because FRE calls are not allowed while the bytes are acquired. Status values: -1
 * means the argument is missing, -2 means the SDK returned null and the array was emptied, 0 means
 * the bytes were copied, and 1 means some FRE call threw first.
 */
package com.telvonix.ane;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.tencent.tersafe2.TP2Sdk;

import java.nio.ByteBuffer;

public final class ACEAneFunc_getReportData2 extends ACEAneFuncBase  implements FREFunction {
    //获取报告
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        int iRet;
        FREObject freObjDataLen = null;
        FREByteArray freReportData = null;
        if (args.length < 1)
        {
            iRet = -1;
        }
        else
        {
            try
            {
                freReportData = (FREByteArray) args[0];
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }

            // The bytes are read before the array is changed, since their count sets the array's
            // new length.
            byte[] btReportData = TP2Sdk.getReportData2();
            // A throw anywhere in the try below leaves this 1 as the returned status.
            iRet = 1;
            try{
                if (btReportData == null){
                    freObjDataLen =  FREObject.newObject(0);
                    // A zero length clears any bytes the array held before this call.
                    freReportData.setProperty("length", freObjDataLen);
                    iRet = -2;
                }
                else{
                    freObjDataLen =  FREObject.newObject(btReportData.length);
                    // Resizing first keeps the later put in range: 8 bytes from the SDK give an
                    // 8-byte buffer, and put fills it exactly.
                    freReportData.setProperty("length", freObjDataLen);
                    // Between acquire and release only getBytes is used, which keeps to the FRE
                    // rule against other calls in that window.
                    freReportData.acquire();
                    ByteBuffer byteBuffer = freReportData.getBytes();
                    byteBuffer.put(btReportData);
                    freReportData.release();
                    iRet = 0;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (FREASErrorException e) {
                e.printStackTrace();
            } catch (FREWrongThreadException e) {
                e.printStackTrace();
            } catch (FRETypeMismatchException e) {
                e.printStackTrace();
            } catch (FREInvalidObjectException e) {
                e.printStackTrace();
            } catch (FRENoSuchNameException e) {
                e.printStackTrace();
            } catch (FREReadOnlyException e) {
                e.printStackTrace();
            }
        }

        // null goes back to the caller if the int cannot be wrapped.
        FREObject freRet = null;
        try{
            freRet = FREObject.newObject(iRet);
        }catch (FREWrongThreadException e){
            e.printStackTrace();
        }
        return freRet;
    }
}
