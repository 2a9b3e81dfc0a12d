package com.pritatro.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Class implementing the Extension FRE interface.<br/>
 * The sole purpose of each Extension instance is to create the context that will provide it with the list of available
 * functions.
 *
 * @see com.adobe.fre.FREContext#getFunctions()
 */
public class AndroidExtApiExtension implements FREExtension
{

	/** Default constructor */
	public AndroidExtApiExtension() {}

	/** Instantiate a context. */
	@Override
	public FREContext createContext(final String contextType)
	{
		// Every call returns a new context with the same function set. The type argument is
		// ignored, so all contexts behave alike.
		return new AndroidExtApiContext();
	}

	@Override
	public void dispose() {}

	@Override
	public void initialize() {}
}
