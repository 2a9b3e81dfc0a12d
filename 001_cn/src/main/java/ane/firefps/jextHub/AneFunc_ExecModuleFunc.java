/*
 * Exposed to AS3 as the call that runs a function inside a loaded module. The first argument
 * selects the module id, the second names the function, and all remaining arguments are forwarded
 * unchanged. Arguments that are missing or fail conversion leave the defaults in place, and the
 * check below turns these into -101. On success the module function's own return object is passed
 * back untouched; a null from the manager means the id or the name was not found.
 */
package ane.firefps.jextHub;

import ane.firefps.exec.AndJavaLibMgr;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.util.Arrays;

/** 用于执行已加载的Android动态库中的函数
 * 
 * <p>
 *  该接口不会检查返回值类型，由使用方自行处理。
 * */
public class AneFunc_ExecModuleFunc extends AneFuncBase implements FREFunction {
	/** 至少2个参数
	 * @param args[0] 动态库编号
	 * @param args[1] 执行函数名称
	 * @param args[2] ~ [N] 其余参数原样传递给执行函数
	 * @success return 其他 通过动态库执行函数的返回值
	 * @failed return -101 - 动态库编号无效或函数名称没有传递。
	 */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
    	initLogFn(context);
    	int modId = 0;
    	String funcName = "";
    	// Fewer than two arguments skip conversion entirely, leaving modId at 0 and funcName
    	// empty.
    	if( args.length < 2 )
    	{
    	} else {
        	try {
    			modId = args[0].getAsInt();
    			funcName = args[1].getAsString();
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
    	
    	FREObject frRet = null;
    	// Example: the arguments (0, "f") or just (3) both end here with -101; if creating the int
    	// object fails, null is returned instead.
    	if( funcName.equals("") || modId <= 0 ) {
    		int ret = -101;
        	try {
    			frRet = FREObject.newObject(ret);
    		} catch (FREWrongThreadException e) {
    			e.printStackTrace();
    		}
        	return frRet;
    	}
    	
    	// Drops the id and the name; with exactly two arguments this gives an empty array, not
    	// null.
    	FREObject[] remainArg = 
    			Arrays.copyOfRange( args, 2, args.length );

    	frRet = AndJavaLibMgr.getInstance().execModFunc(modId, funcName, context, remainArg);
    	
    	return frRet;
    }
}
