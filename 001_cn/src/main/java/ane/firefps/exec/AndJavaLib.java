/*
 * Loads a jar at run time with a DexClassLoader, creates the named class as an FREExtension, and
 * keeps the function table from the context it creates, so calls can later be routed to those
 * functions by name. loadAndroidJar must succeed before execLibFunc or dumpFuncList find anything.
 * Until then the function map stays null, and those two methods fall back to a log line or an
 * empty string. Each instance holds one loaded module's context and its function map.
 */
package ane.firefps.exec;

import ane.firefps.jextHub.AneFuncBase;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

/** 代表一个Android扩展的java框架
 * 用于隔离导入的模块内代码
 */
public class AndJavaLib {
	/** AIR AS3中调用时，创建Context实例 */
	private FREContext _freContext = null;
	/** 类库中注册的函数清单 */
	private Map<String,FREFunction> _funcList = null;
	
	/** 接受调用方的 FREContext 和 ANE 类库名称，然后创建类的实例。
	 * @param _theJar 需要加载的Android jar库路径
	 * @param _theOptPath 动态库的工作路径，需要在APP能读写的空间。
	 * @param _fullClazzName 需要调用的java动态库的类名，需要包含完整的包路径
	 * @return 返回true表示加载动态库加载成功。
	 */
	public boolean loadAndroidJar( FREContext _refContext,
			String _theJar, String _theOptPath, String _fullClazzName ) {
		boolean bRet = false;
		
		File  fJarFileObj = new File(_theJar);
		// The jar is made read-only before loading because recent Android versions refuse to load
		// dynamic code from writable files.
		fJarFileObj.setReadOnly();
		
		// The parent is the activity's class loader, so classes in the jar resolve the AIR runtime
		// and app classes through it; no native library search path is given.
		DexClassLoader classloader = new DexClassLoader(
				_theJar, _theOptPath, null /*librarySearchPath*/, 
				_refContext.getActivity().getClassLoader());
		
		if( classloader != null ) {
			try {
				Class t_Clazz = classloader.loadClass(_fullClazzName);
				// newInstance needs a public no-argument constructor. A missing class, a failing
				// constructor, or a class that is not an FREExtension all end in the catch below,
				// and the method returns false.
				Object t_Extension = t_Clazz.newInstance();
				
				// The context type passed is empty, so the loaded extension alone decides which
				// context to return.
				_freContext 
					= ((FREExtension)t_Extension).createContext("");
				
				// A null context still counts as a successful load, but the function map then
				// stays null and every later execLibFunc call only logs.
				if( _freContext != null )
					_funcList = _freContext.getFunctions();
				
				bRet = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return bRet;
	}
	
	/** 由AIR AS3中的函数调用
	 * @param _refContext 调用方 FREFunction 的上下文。
	 * */
	public FREObject execLibFunc( String functionName, 
			FREContext _refContext, FREObject [] args ) 
	{
		FREObject rFRO = null;
		if( _funcList == null ) {
			AneFuncBase.appendLog(
					"execLibFunc funcName=" + functionName + ", _funcList==null.");
		} else {
			// Lookup uses the exact name the loaded context registered. An unknown name logs and
			// returns null, which AS3 then receives as the result.
			FREFunction func = _funcList.get(functionName);
			if( func == null )
				AneFuncBase.appendLog(
						"execLibFunc funcName=" + functionName + ", func==null.");
			else 
				rFRO = func.call(_refContext, args);
		}
		
		return rFRO;
	}
	
	/** dump字符串方式展示函数列表 */
	public String dumpFuncList() {
		String sRet = "";
		if( _funcList == null )
			return sRet;
		
		// Names come out in the map's own order, each followed by CRLF; keys a and b give
		// "a\r\nb\r\n" or "b\r\na\r\n".
		Enumeration<String> e = Collections.enumeration(_funcList.keySet());
		while( e.hasMoreElements() ) 
			sRet += e.nextElement() + "\r\n";
		
		return sRet;
	}
}
