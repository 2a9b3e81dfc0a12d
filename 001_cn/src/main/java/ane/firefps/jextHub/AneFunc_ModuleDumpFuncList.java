/*
 * Writes the function names registered by one loaded module to the log through appendLog, then
 * returns a status int. The module is looked up by the id given in the first argument.
 */
package ane.firefps.jextHub;

import ane.firefps.exec.AndJavaLib;
import ane.firefps.exec.AndJavaLibMgr;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

/** 将加载的扩展模块中注册的所有函数名称合并成一个字符串并输出到日志 */
public class AneFunc_ModuleDumpFuncList extends AneFuncBase implements FREFunction {
	/** 总计1个参数
	 * @param args[0] 动态库编号
	 * @return -101 - 动态库编号为0（含无参数）， 否则返回0
	 */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
    	initLogFn(context);
    	int modId = 0;
    	int ret = 0;
    	if( args.length < 1 )
    	{
    		// This value is overwritten below: modId stays 0, so a call with no arguments still
    		// returns -101.
    		ret = -100;
    	} else {
        	try {
    			modId = args[0].getAsInt();
    		} catch (IllegalStateException e) {
    			e.printStackTrace();
    		} catch (FRETypeMismatchException e) {
    			e.printStackTrace();
    		} catch (FREInvalidObjectException e) {
    			e.printStackTrace();
    		} catch (FREWrongThreadException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	// A failed conversion also leaves modId at 0 and gives -101. Negative or unknown ids pass
    	// this test, log jLib==null and return 0.
    	if( modId == 0 )
    		ret = -101;
    	else {
    		AndJavaLib jLib = AndJavaLibMgr.getInstance()
    				.findModById( modId );
    		if( jLib == null )
    			appendLog( "jLib==null" );
    		else {
        		appendLog( "funcList for javaAneMod:[" + modId + "]" );
        		appendLog( jLib.dumpFuncList() );
    		}
    	}
    	
    	FREObject frRet = null;
    	try {
			frRet = FREObject.newObject(ret);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
    	
        return frRet;
    }
}
