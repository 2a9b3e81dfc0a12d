/*
 * Checks one archive entry against an expected size and MD5 and copies its bytes into an
 * ActionScript ByteArray only when both match. The size comes from the inherited
 * getFileSizeByZipEntry and the content from loadFileDataAsBytes. The result is an int status:
 * -101 bad arguments, -1 size lookup gave -1 or no data loaded, -2 size mismatch, -11 MD5
 * mismatch, -12 copy failed, 0 success.
 */
package com.norlelix.ane;

import android.util.Log;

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

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AneFunc_CheckApkFile extends AneFuncBase implements FREFunction {

    public FREObject call(FREContext context, FREObject[] args) {
        String fn = "";
        int filesz = -1;
        String md5 = "";
        FREByteArray ba = null;
        // Arguments are entry name, expected size, expected MD5 hex and target ByteArray. The
        // first failing read skips the rest, so later values keep their defaults, and an empty
        // name or MD5 or a null ByteArray ends in -101.
        if (args.length >= 4) {
            try {
                fn = args[0].getAsString();
                filesz = args[1].getAsInt();
                md5 = args[2].getAsString();
                ba = (FREByteArray) args[3];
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
        if (fn.equals("") || md5.equals("") || ba==null) {
            iRet = -101;
        } else {
            // encodeHex writes lowercase digits, so lowering the received hash lets an uppercase
            // one such as "9C..." still match.
            md5 = md5.toLowerCase();
            int zipEntrySz = getFileSizeByZipEntry(fn);
            if (-1 == zipEntrySz) {
                iRet = -1;
            } else if (zipEntrySz != filesz) {
                iRet = -2;
            } else {
                byte[] fileData = loadFileDataAsBytes(fn);
                if (fileData == null) {
                    iRet = -1;
                } else {
                    int fdsz = fileData.length;
                    MessageDigest digest = null;
                    try {
                        digest = java.security.MessageDigest.getInstance("MD5");
                        digest.reset();

                        digest.update(fileData, 0, fdsz);
                    } catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
                    byte[] bytesMD5 = digest.digest();
                    String calcMD5 = new String(encodeHex(bytesMD5));

                    // For a match both strings hold 32 hex characters, since MD5 gives 16 bytes
                    // and encodeHex writes two characters per byte.
                    if (!md5.equals(calcMD5)) {
                        Log.d("AndNorleLixAne", "MD5 fail:" + fn + " , recvMD5:" + md5 + " , calcMD5:" + calcMD5);
                        //md5解析失败
                        iRet = -11;
                    } else {
                        //文件读取失败
                        iRet = -12;
                        // If any step below throws, iRet stays -12; only a finished copy and
                        // release reach the assignment of 0.
                        try {
                            // The ByteArray is resized to the data length before acquire, so the
                            // buffer from getBytes has room for every byte that put writes.
                            ba.setProperty("length", FREObject.newObject(fdsz));
                            ba.acquire();
                            ByteBuffer bytes = ba.getBytes();
                            bytes.put(fileData);
                            ba.release();
                            //checkapk succ
                            iRet = 0;
                        } catch (IllegalStateException e1) { e1.printStackTrace(); } catch (FREASErrorException e1) { e1.printStackTrace(); } catch (FREWrongThreadException e1) { e1.printStackTrace();
                        } catch (FRETypeMismatchException e) { e.printStackTrace(); } catch (FREInvalidObjectException e) { e.printStackTrace(); } catch (FRENoSuchNameException e) { e.printStackTrace(); } catch (FREReadOnlyException e) { e.printStackTrace(); }
                    }
                }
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

    /**
     * Masking with 0xF0 before the unsigned shift keeps sign extension out of the index. For the
     * byte 0x9C (-100), 0xF0 & -100 is 0x90, which shifts to 9, and 0x0F & -100 is 12, so the
     * output is "9c".
     */
    public static char[] encodeHex(byte[] data) {
        int l = data.length;
        char[] out = new char[l << 1];
        int j = 0;
        for (int i = 0; i < l; i++) {
            final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return out;
    }
}
