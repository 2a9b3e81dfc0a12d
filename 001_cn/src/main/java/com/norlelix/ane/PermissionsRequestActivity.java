/*
 * Shows the layout passed in the extras, asks for the listed runtime permissions, then reports the
 * outcome as a JSON-style string through AneFuncBase.logStatusEvent and closes without an
 * animation.
 */
package com.norlelix.ane;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;

@TargetApi(23)
final public class PermissionsRequestActivity extends Activity {
    // Called when the activity is first created.
    @Override
    protected final void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        int layoutid = getIntent().getExtras().getInt("layoutid");

        setContentView( layoutid );

        int iReqCode = getIntent().getExtras().getInt("reqcode");

        String[] permissions = getIntent().getExtras().getStringArray("permissions");

        // A request code of 0, which is also what getInt gives for a missing extra, is replaced by
        // this process's uid.
        if (iReqCode==0) {
            iReqCode = android.os.Process.myUid();
        }

        requestPermissions( permissions , iReqCode );

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StringBuilder sbPermResult = new StringBuilder();

        sbPermResult.append("{");
        sbPermResult.append("\"requestCode\":").append(requestCode) ;
        // Each permission becomes a key with its grant result, 0 for granted and -1 for denied,
        // e.g. {"requestCode":5,"android.permission.CAMERA":0}.
        for (int i=0; i<permissions.length; i++) {
            sbPermResult.append(",\"").append(permissions[i]).append("\":").append(grantResults[i]) ;
        }
        sbPermResult.append("}");

        String results = sbPermResult.toString();

        finish();

        overridePendingTransition(0,0);

        AneFuncBase.logStatusEvent(AndNorleLixApiContext._lastInst, "onRequestPermissionsResult", results );

    }

}
