/*
 * Copies the SDK's report bytes into an ActionScript ByteArray given as the first argument, and
 * returns an int status. The array's length is set first, then the array is acquired, filled and
 * released. The status shows how far this got: -1 means no argument, -2 means the SDK had no data,
 * 0 means the copy completed, and 1 means an FRE call threw before any later status was set.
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

public final class ACEAneFunc_getReportData extends ACEAneFuncBase  implements FREFunction {
    //获取报告
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        int iRet;
        FREObject freObjDataLen = null;
        FREByteArray freReportData = null;
        if (args.length < 1){
            iRet = -1;
        } else {
            try {
                freReportData = (FREByteArray) args[0];
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // The report is fetched before the ByteArray is touched, because its size decides the
            // length set below.
            byte[] btReportData = TP2Sdk.getReportData();
            // 1 remains the result if any FRE call in the block below throws before a later
            // assignment replaces it.
            iRet = 1;
            try{
                if (btReportData == null){
                    freObjDataLen =  FREObject.newObject(0);
                    // Setting length 0 empties the caller's array, so it holds no leftover bytes
                    // when -2 comes back.
                    freReportData.setProperty("length", freObjDataLen);
                    iRet = -2;
                }
                else{
                    freObjDataLen =  FREObject.newObject(btReportData.length);
                    // The length must be set before acquire, because no other FRE call may be made
                    // while the bytes are acquired. It also sizes the buffer so the put fits; for
                    // example, 5 report bytes give a length of 5 and a 5-byte buffer.
                    freReportData.setProperty("length", freObjDataLen);
                    freReportData.acquire();
                    ByteBuffer byteBuffer = freReportData.getBytes();
                    // put starts at the buffer's beginning, so the array ends up holding exactly
                    // the report bytes in order.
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

        // If even wrapping the status throws, null is what reaches ActionScript.
        FREObject freRet = null;
        try{
            freRet = FREObject.newObject(iRet);
        }catch (FREWrongThreadException e){
            e.printStackTrace();
        }
        return freRet;
    }
}
