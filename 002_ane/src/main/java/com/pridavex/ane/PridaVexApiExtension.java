package com.pridavex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * This class is loaded automatically when called from ActionScript.
 */
public class PridaVexApiExtension implements FREExtension
{
    /**
     * Returns Context
     */
    @Override
    public FREContext createContext(String contextType) {
        // contextType is ignored. Every request gets a new PridaVexApiContext exposing the same four
        // functions.
        return new PridaVexApiContext();
    }

    /**
     * Initializes Class variables
     */
    @Override
    public void initialize() {
    }

    /**
     * Free/Dispose all resources
     */
    @Override
    public void dispose() {
    }

}
