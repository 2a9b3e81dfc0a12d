/*
 * Provides shared helpers for the extension's function classes: appending debug lines to a log
 * file, writing a zip archive and reading entries from an open one. Zip state lives in static
 * fields, so all instances share one output archive and one input archive. Writing runs
 * createZipFile, then any number of writeFileDataToZip calls, then endZipFile; the reading methods
 * dereference _zf and need it set first.
 */
package com.norlelix.ane;

import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class AneFuncBase {
    /**
     * Candidate log paths, tried in this order by appendLog.
     */
    protected static final String LOG_FN = "/storage/emulated/0/norlelix.ane.txt";
    protected static final String LOG_FN2 = "/storage/emulated/legacy/norlelix.ane.txt";
    protected static final String LOG_FN3 = "/mnt/shell/emulated/0/norlelix.ane.txt";
    protected static final String TAG = "";
    /**
     * Archive being read and its entry names; getFileNum reports 0 unless both are set.
     */
    protected static ZipFile _zf = null;
    protected static String[] _zfnList = null;
    /**
     * Output chain built by createZipFile: file stream, CRC32 checksum stream, zip stream, then a
     * buffer; entry data is written through _zbo.
     */
    protected static CheckedOutputStream _csum = null;
    protected static ZipOutputStream _zos = null;
    protected static BufferedOutputStream _zbo = null;

    /**
     * Creates the file if missing (a failure there is only printed), then appends the text plus
     * CRLF; returns false only when opening or writing fails.
     */
    public static boolean appendLogToLogFile(String logFn, String text) {
        boolean blRet = true;
        File logFile = new File(logFn);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.append("\r\n");
            buf.flush();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
            blRet = false;
        }
        return blRet;
    }

    // Tries each known external storage location in turn until one write succeeds.
    public static boolean appendLog(String text) {
        boolean blRet = true;
        if (AndNorleLixApiContext._lastInst != null) {
            // Storage permission is checked through the last context's activity before writing,
            // and skipped when no context exists yet.
            AneFunc_PermisionUtil.verifyStoragePermissions(AndNorleLixApiContext._lastInst.getActivity());
        }
        // Evaluation stops at the first file that accepts the line, and the result is false only
        // if all three fail; LOG_FN failing and LOG_FN2 succeeding gives !false && !true, false,
        // so blRet, true, is returned.
        return !appendLogToLogFile(LOG_FN, text)
                && !appendLogToLogFile(LOG_FN2, text)
                && !appendLogToLogFile(LOG_FN3, text) ? false : blRet;
    }

    public static void logStatusEvent(FREContext context, String code, String level) {
        context.dispatchStatusEventAsync(code, level);
    }

    /**
     * Starts a fresh archive at zipfn, replacing any existing file, and on success replaces the
     * static stream fields; any exception returns false before those fields change.
     */
    public boolean createZipFile(String zipfn, boolean setRight) {
        boolean blRet = false;
        FileOutputStream f;
        try {
            File file = new File(zipfn);
            if (file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                // create the parent directories first
                int dirEndIdx = zipfn.lastIndexOf('/');
                if (dirEndIdx >= 0) {
                    String filePath = zipfn.substring(0, dirEndIdx + 1);
                    File fPath = new File(filePath);
                    fPath.mkdirs();
                }
                file.createNewFile();
                // The chmod process is awaited so the permissions are set before the stream opens.
                if (setRight) {
                    Process p = Runtime.getRuntime().exec(new String[] {"chmod", "606", zipfn});
                    p.waitFor();
                }
            }
            // Reached even when the delete above failed; opening the stream then truncates the
            // existing file.
            f = new FileOutputStream(zipfn);
            if (f == null) {
                return blRet;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return blRet;
        } catch (IOException e) {
            e.printStackTrace();
            return blRet;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return blRet;
        }
        _csum = new CheckedOutputStream(f, new CRC32());
        _zos = new ZipOutputStream(_csum);
        _zbo = new BufferedOutputStream(_zos);
        _zos.setMethod(ZipOutputStream.DEFLATED);
        return true;
    }

    public boolean createZipFile(String zipfn) {
        return createZipFile(zipfn, false);
    }

    public boolean endZipFile() {
        boolean blRet;
        // Closing the outer buffer flushes it and closes the zip stream beneath, which finishes
        // the archive. The fields are cleared even when close fails, so later writes return false
        // until a new archive starts.
        if (_zos != null && _zbo != null) {
            try {
                _zbo.close();
                blRet = true;
            } catch (IOException e) {
                e.printStackTrace();
                blRet = false;
            }
            _zbo = null;
            _zos = null;
        } else {
            blRet = false;
        }
        return blRet;
    }

    /**
     * Adds one entry holding bytes; returns false when no archive is open or the write fails.
     */
    public boolean writeFileDataToZip(String entryName, byte[] bytes) {
        boolean blRet = false;
        if (_zos != null && _zbo != null) {
            ZipEntry zipEntry = new ZipEntry(entryName);
            try {
                _zos.putNextEntry(zipEntry);
                _zbo.write(bytes, 0, bytes.length);
                // The flush pushes buffered bytes into this entry; without it they would land in
                // the next entry after the following putNextEntry.
                _zbo.flush();
                blRet = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("", "");
        }
        return blRet;
    }

    protected static int getFileNum() {
        return _zf != null && _zfnList != null ? _zfnList.length : 0;
    }

    /**
     * Returns the entry's uncompressed size cast to int, or -1 when the name is not in the
     * archive.
     */
    public int getFileSizeByZipEntry(String fn) {
        ZipEntry ze = _zf.getEntry(fn);
        return ze == null ? -1 : (int) ze.getSize();
    }

    /**
     * readFully reads exactly the entry's recorded size; a short stream or other read error
     * returns null, as does a missing entry.
     */
    public byte[] loadFileDataAsBytes(String fn) {
        ZipEntry ze = _zf.getEntry(fn);
        byte[] readContent;
        if (ze == null) {
            readContent = null;
        } else {
            int fdsz = (int) ze.getSize();
            try (BufferedInputStream zis = new BufferedInputStream(_zf.getInputStream(ze))) {
                readContent = new byte[fdsz];
                new DataInputStream(zis).readFully(readContent);
            } catch (IOException e) {
                e.printStackTrace();
                readContent = null;
            }
        }
        return readContent;
    }

    /**
     * Copies an entry into an ActionScript ByteArray and returns 0 on success, -1 for a missing
     * entry and -10 when reading or filling the array fails.
     */
    public int loadFileDataByFilename(String fn, FREByteArray ba) {
        ZipEntry ze = _zf.getEntry(fn);
        int iRet;
        if (ze == null) {
            iRet = -1;
        } else {
            int fdsz = (int) ze.getSize();
            byte[] readContent = null;
            try (BufferedInputStream zis = new BufferedInputStream(_zf.getInputStream(ze))) {
                readContent = new byte[fdsz];
                new DataInputStream(zis).readFully(readContent);
            } catch (IOException e) {
                e.printStackTrace();
                return -10;
            }
            try {
                // Setting length first sizes the ByteArray to hold fdsz bytes; its buffer may only
                // be touched between acquire and release.
                ba.setProperty("length", FREObject.newObject(fdsz));
                ba.acquire();
                ByteBuffer bytes = ba.getBytes();
                bytes.put(readContent);
                ba.release();
                return 0;
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (FREASErrorException e1) {
                e1.printStackTrace();
            } catch (FREWrongThreadException e1) {
                e1.printStackTrace();
            } catch (FRETypeMismatchException e) {
                e.printStackTrace();
            } catch (FREInvalidObjectException e) {
                e.printStackTrace();
            } catch (FRENoSuchNameException e) {
                e.printStackTrace();
            } catch (FREReadOnlyException e) {
                e.printStackTrace();
            }
            iRet = -10;
        }
        return iRet;
    }
}
