/*
 * Reads a URL and an optional method, hands them and the context to a background request task, and
 * answers whether a task was started.
 */
package com.pritatro.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * httpRequest(url, method): starts an HttpURLConnection_RequestTask for the URL, with method "get"
 * by default (any other method posts the URL's query), and returns true at once. The answer comes
 * later as the status event httpRequest_result. Returns false, starting nothing, without a URL.
 */
public class AneFunc_httpRequest extends AneFuncBase implements FREFunction
{
	/** Constructor */
	public AneFunc_httpRequest() {}

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		String url = null;
		String method = "get";
		// One try covers both reads, so a failing URL read leaves url null and the answer false,
		// while a failing method read keeps "get".
		try {
			if (args.length >= 1) {
				url = args[0].getAsString();
			}
			if (args.length >= 2) {
				method = args[1].getAsString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		boolean ret = false;
		if (url != null) {
			HttpURLConnection_RequestTask task = new HttpURLConnection_RequestTask();
			task.m_reqMethod = method;
			task.m_apiContext = context;
			task.execute(url);
			ret = true;
		}

		FREObject object = null;
		try {
			// If the boolean can't be made on this thread, null is returned even though the task
			// was already started.
			object = FREObject.newObject(ret);
		}
		catch (final FREWrongThreadException e) {
			e.printStackTrace();
		}

		return object;
	}
}
