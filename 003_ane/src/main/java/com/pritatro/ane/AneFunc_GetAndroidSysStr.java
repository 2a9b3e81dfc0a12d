/*
 * Returns at once the boolean from EmDt's synchronous detectSimple check, then starts its detect
 * check with a listener. When the listener fires, the result is dispatched to ActionScript as a
 * status event with code "True" or "False" and level "emdt_result".
 */
package com.pritatro.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/** GetAndroidSysStr */
public class AneFunc_GetAndroidSysStr extends AneFuncBase implements FREFunction
{
	/** Constructor */
	public AneFunc_GetAndroidSysStr() {}

	/** Members */
	private EmDt _emdt = null;
	/**
	 * Each call overwrites this field, and the listener reads it when it fires, so a late result
	 * goes to the most recently stored context.
	 */
	public FREContext _callContext = null;

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		_emdt = EmDt.with(context.getActivity().getApplicationContext());
		boolean isEmulatorFlag = _emdt.detectSimple();
		_callContext = context;
		_emdt.detect(new EmDt.OnEmulatorDetectorListener(){
			@Override
			public void onResult(boolean isEmulator)
			{
				if (null != _callContext) {
					_callContext.dispatchStatusEventAsync(isEmulator ? "True" : "False", "emdt_result");
				}
			}
		});

		FREObject object = null;
		try {
			object = FREObject.newObject(isEmulatorFlag);
		}
		catch (final FREWrongThreadException e) {
			e.printStackTrace();
		}

		return object;
	}
}
