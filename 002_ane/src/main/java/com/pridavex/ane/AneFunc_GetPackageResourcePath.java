/*
 * Returns the filesystem path of the application's package file, as reported by the application
 * context, to ActionScript as a string; a FREWrongThreadException during conversion yields null
 * instead.
 */
package com.pridavex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/*
	getPackageResourcePath()
*/
public class AneFunc_GetPackageResourcePath extends AneFuncBase implements FREFunction
{
	public FREObject call (FREContext context, FREObject[] args) {
		FREObject retval = null;
		
		String strVal = context.getActivity().getApplicationContext().getPackageResourcePath();
		
		try {
			retval = FREObject.newObject(strVal);
		} catch (FREWrongThreadException ex) {
			ex.printStackTrace();
		}

		return retval;
	}
}
