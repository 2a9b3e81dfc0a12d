/*
 * Supplies this extension's function table, mapping the names AS3 calls to fresh handler
 * instances. A new map is built on every getFunctions call, and dispose releases nothing because
 * the context holds no state.
 */
package ane.firefps.jextHub;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/** ANE for Android */
public class JExtHubContext extends FREContext {

	@Override
	public void dispose() {
		
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> mapFunc = new HashMap<String, FREFunction>();
		
		mapFunc.put("loadAneJavaLib", new AneFunc_LoadAneJavaLib());
		
		// 第一个参数是需要调用的动态库ID，第二个参数是需要执行的函数名称，第三个参数开始作为执行函数的参数
		mapFunc.put("execModuleFunc", new AneFunc_ExecModuleFunc());
		
		// 测试函数，将动态库的所有函数名称输出到日志。
		mapFunc.put("moduleDumpFuncList", new AneFunc_ModuleDumpFuncList());
		
		// 获取app当前包名
		mapFunc.put("getPackageName", new AneFunc_GetPackageName());
		
		return mapFunc;
	}
	
}
