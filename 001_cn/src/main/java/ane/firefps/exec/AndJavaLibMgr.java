/*
 * Keeps every module loaded through AndJavaLib in one process-wide list and hands out list indices
 * as module ids, which the AS3-facing functions pass back to call into a module. Index 0 is filled
 * with null when the list is made, so valid ids start at 1 and zero or negative values can signal
 * failure. Modules are only ever added, never removed, so an issued id stays valid for the life of
 * the instance.
 */
package ane.firefps.exec;

import ane.firefps.jextHub.AneFuncBase;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.Vector;

/** AIR控制的扩展动态库加载管理类
 * 所有的动态加载库都需要通过本类进行管理
 */
public class AndJavaLibMgr {
	/**
	 * Created lazily on the first getInstance call and then shared by all callers.
	 */
	private static AndJavaLibMgr _ajLibMgr = null;
	
	/** 获得 AndJavaLibMgr 唯一实例 */
	public static AndJavaLibMgr getInstance()
	{
		if( _ajLibMgr == null )
			_ajLibMgr = new AndJavaLibMgr();

		return _ajLibMgr;
	}
	
	/** 外部加载的Android动态库模块清单 */
	private Vector<AndJavaLib> _libList = null;
	
	public AndJavaLibMgr() {
		if( _libList == null )
			_libList = new Vector<AndJavaLib>();
		// Occupies slot 0 so the first loaded module gets id 1 and 0 never names a module.
		_libList.add(null);		// id=0无效
	}
	
	/** 加载Android java类库
	 * @param _theJar 需要加载的Android jar库路径
	 * @param _theOptPath 动态库的工作路径，需要在APP能读写的空间。
	 * @param _fullClazzName 需要调用的java动态库的类名，需要包含完整的包路径
	 * 
	 * @return 成功时返回分配的动态库ID，否则 -1 - 动态库创建失败， -2 - 动态库加载失败
	 */
	public int loadAneLib( FREContext _refContext,
			String _theJar, String _theOptPath, String _fullClazzName
			 ) {
		int iRet = 0;
		
		AndJavaLib jLib = new AndJavaLib();
		if( jLib == null ) {
			iRet = -1;
		} else {
			boolean bRet = false;
			try {
				bRet = jLib.loadAndroidJar(_refContext, _theJar, _theOptPath, _fullClazzName);
			} catch( Exception e ) {
				e.printStackTrace();
			}
			
			// A failed load is not stored, so it uses up no id; the caller sees -2 whether
			// loadAndroidJar returned false or threw.
			if( !bRet ) {
				iRet = -2;
			} else {
				// The id is the list size before the add: with only the placeholder present, the
				// first module gets 1 and the next gets 2.
				iRet = _libList.size();
				_libList.add( jLib );
			}
		}
		
		return iRet;
	}
	
	/** 通过ID查找到 AndroidJavaLib 对象 */
	public AndJavaLib findModById( int id ) {
		// Applies the same range check as execModFunc, but returns null silently for ids outside 1
		// to size-1 instead of logging.
		return (id>0&&id<_libList.size())? _libList.get(id) : null;
	}
	
	/** 执行某个动态库中的某个函数 */
	public FREObject execModFunc(int id, String funcName, 
			FREContext _refContext, FREObject [] args ) 
	{
		FREObject rFRO = null;
		// Rejects 0, negative values and ids never issued before the list is touched.
		if( id <= 0 || id >= _libList.size() )
		{
			AneFuncBase.appendLog(
					"execModFunc funcName=" + funcName + ", id out of range.");
			return rFRO;
		}
		
		AndJavaLib nLib = _libList.get(id);
		if( nLib == null ) {
			AneFuncBase.appendLog(
					"execModFunc funcName=" + funcName + ", nLib==null , not found.");
			return rFRO;
		}
		
		rFRO = nLib.execLibFunc(funcName, _refContext, args);
		return rFRO;
	}
	
}
