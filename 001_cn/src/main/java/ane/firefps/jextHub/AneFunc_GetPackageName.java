/*
 * Returns the host app's package name to AS3 as a string, read from the application context behind
 * the activity. If the string object cannot be created on this thread, the function returns null
 * instead.
 */
package ane.firefps.jextHub;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/** AIR 中的扩展函数 
 * 获取当前APP的包名。
 * */
public class AneFunc_GetPackageName extends AneFuncBase implements FREFunction {
	/** 无参数
	 * @return 当前APP的包名
	 */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
    	initLogFn(context);
    	String ret = context.getActivity().getApplicationContext().getPackageName();
    	
    	FREObject dest = null;
    	try {
			dest = FREObject.newObject(ret);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
    	
        return dest;
    }
}
