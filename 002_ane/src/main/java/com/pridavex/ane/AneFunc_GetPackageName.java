/*
 * Returns the application's package name as a string. As a side effect, it creates an airassets
 * folder under the app's external files directory when that folder is missing, before converting
 * the name.
 */
package com.pridavex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;

/*
	getPackageName()
*/
public class AneFunc_GetPackageName extends AneFuncBase implements FREFunction
{
	public FREObject call (FREContext context, FREObject[] args) {
		FREObject retval = null;
					
		String strVal = context.getActivity().getApplicationContext().getPackageName();

		try {
			// make sure the "airassets" folder exists in the app's external files dir
			File externalFileDir = new File(context.getActivity().getApplicationContext().getExternalFilesDir(null), "airassets");
			// The exists check means mkdirs runs only when the folder is missing.
			if(!externalFileDir.exists()){
				externalFileDir.mkdirs();
			}
			retval = FREObject.newObject(strVal);
		} catch (FREWrongThreadException ex) {
			ex.printStackTrace();
		}

		return retval;
	}
}
