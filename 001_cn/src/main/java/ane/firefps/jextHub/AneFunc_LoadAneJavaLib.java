/*
 * Exposed to AS3 as the call that loads a module jar. It reads the jar path, the optimized-output
 * directory and the fully qualified class name, then hands them to AndJavaLibMgr. The result is an
 * int object: -101 when any argument is missing, empty or fails conversion, otherwise the
 * manager's answer. That answer is a module id of 1 or more on success, or a negative code on
 * failure. The returned id is what execModuleFunc and moduleDumpFuncList expect as their first
 * argument.
 */
package ane.firefps.jextHub;

import ane.firefps.exec.AndJavaLibMgr;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

/** 用于加载AIR Native Extension for Android的动态库 
 * 此处的库是通过 AndJavaLibMgr 加载
 * 
 * <p>
 *  该接口不会检查返回值类型，由使用方自行处理。
 * */
public class AneFunc_LoadAneJavaLib extends AneFuncBase implements FREFunction {
	/** 总计3个参数
	 * @param args [0] 加载的动态库jar路径
	 * @param args [1] 加载的动态库临时解压缩文件路径
	 * @param args [2] 加载的动态库Class完全限定名，java侧会加载该类并通过其 createContext 获取函数集合。
	 * 
	 * @return -101 - 参数没有传递（需要三个）， -1/-2 - 加载失败， 否则返回 ID 值表示成功创建
	 */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
    	initLogFn(context);
    	int ret = 0;
    	String jarPath = "";
    	String optPath = "";
    	String javaClassName = "";
    	// With fewer than three arguments all three strings stay empty, so the check below yields
    	// -101.
    	if( args.length < 3 )
    	{
    	} else {
        	try {
                jarPath = args[0].getAsString();
                optPath = args[1].getAsString();
                javaClassName = args[2].getAsString();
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
    	
    	if( jarPath.equals("") || optPath.equals("") || javaClassName.equals("") ) {
    		ret = -101;
    	} else {
    		ret = AndJavaLibMgr.getInstance()
    				.loadAneLib(context, jarPath, optPath, javaClassName);
    	}
    	
    	FREObject frRet = null;
    	try {
			// If this step fails, null is returned instead of the code, so AS3 must handle a null
			// result as well.
			frRet = FREObject.newObject(ret);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
    	
        return frRet;
    }
}
