/*
 * Returns the file path of the application's package archive, read from the application context,
 * as an ActionScript string, or null if the string cannot be created on this thread.
 */
package com.pritatro.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/** getPackageResourcePath */
public class AneFunc_GetPackageResourcePath extends AneFuncBase implements FREFunction
{
	/** Constructor */
	public AneFunc_GetPackageResourcePath() {}

	/** getPackageResourcePath */
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		String ret = context.getActivity().getApplicationContext().getPackageResourcePath();

		FREObject object = null;
		try {
			object = FREObject.newObject(ret);
		}
		catch (final FREWrongThreadException e) {
			e.printStackTrace();
		}

		return object;
	}
}
