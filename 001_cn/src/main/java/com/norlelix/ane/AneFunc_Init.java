/*
 * Opens the app's own installed APK, found through getPackageCodePath, as the shared ZipFile _zf.
 * It stores every entry name in _zfnList in the archive's enumeration order, so index-based calls
 * can find entries by position. Always returns null.
 */
package com.norlelix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AneFunc_Init extends AneFuncBase implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        String strApkFilename = context.getActivity().getPackageCodePath();

        try {
            if (_zf != null) {
                _zf.close();
                _zf = null;
            }
        } catch (IOException e1) { e1.printStackTrace(); }
        // Clearing again here matters when close threw, because the assignment inside that try is
        // then skipped.
        _zf = null;

        try {
            _zf = new ZipFile(strApkFilename);
        } catch (IOException e1) { e1.printStackTrace(); }

        List<String> list = new ArrayList<String>();
        Enumeration<? extends ZipEntry> e = _zf.entries();
        while (e.hasMoreElements()) {
            ZipEntry zipEntry = e.nextElement();
            String entryName = zipEntry.getName();
            list.add(entryName);
        }
        int sz = list.size();
        _zfnList = list.toArray(new String[sz]);

        return null;
    }
}
