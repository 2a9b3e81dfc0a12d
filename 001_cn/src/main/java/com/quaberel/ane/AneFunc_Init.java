/*
 * Initializes the SDK from ActionScript arguments and wires its global callbacks back to
 * ActionScript. call reads the game key and up to four flags, opens the sdk_sp preferences, builds
 * an OperateConfig, sets it on the OperateCenter singleton and then starts init. The init listener
 * later sends initFinished, accountLogout and switchAccountFinished status events, as JSON or
 * plain text. The static tables and preference helpers supply the orientation and popup style
 * choices, and mOpeCenter, assigned here, is the object the other AneFunc classes call.
 */
package com.quaberel.ane;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateConfig.PopLogoStyle;
import cn.m4399.operate.User;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import org.json.JSONObject;

/**
 * 初始化SDK
 * 
 */
public class AneFunc_Init extends AneFuncBase implements FREFunction {

	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Without both a key and a secret the SDK is not touched, and -1 is returned as an
		// ActionScript number.
		if(args.length < 2) {
			try {
				return FREObject.newObject(-1);
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		// These defaults hold for any optional argument that is not given: float button on,
		// support excess on, the other two flags off.
		String strGameKey = "";
		String strGameSecret = "";
		boolean blIsCreateFloatButton = true;
		boolean blIsAutoTransparent = false;
		boolean blSupportExcess = true;
		boolean blSMEnable = false;
		
		// If reading one argument throws, the values read before it stay, the rest keep their
		// defaults, and initialization still goes on.
		try {
			strGameKey = args[0].getAsString();
			strGameSecret = args[1].getAsString();
			if(args.length > 2) {
				blIsCreateFloatButton = args[2].getAsBool();
			}
			if(args.length > 3) {
				blIsAutoTransparent = args[3].getAsBool();
			}
			if(args.length > 4) {
				blSupportExcess = args[4].getAsBool();
			}
			if(args.length > 5) {
				blSMEnable = args[5].getAsBool();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		
		final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;
		// mSp must be set before the builder below, because getOrientation reads it while the
		// config is built.
		mSp = apiContext.getActivity().getSharedPreferences("sdk_sp", Context.MODE_PRIVATE);

		mOpeCenter = OperateCenter.getInstance();
		
		OperateConfig config = new OperateConfig.Builder(apiContext.getActivity())
				// 游戏标识
				.setDebugEnabled(false).setGameKey(strGameKey)
				// 调整登录窗口的横竖屏
				.setOrientation(getOrientation())
				// 改变游戏启动时提示条的风格
				.setPopLogoStyle(PopLogoStyle.POPLOGOSTYLE_ONE)
				// 设置悬浮窗口的位置
				.setPopWinPosition(OperateConfig.PopWinPosition.POS_LEFT)
				// 是否支持游戏超拨
				.setSupportExcess(blSupportExcess)
				// 支持手机管家注册渠道
				.setSMEnable(blSMEnable)
				// 设置检测更新能力
				.setCheckEnable(false).setShowFloatButton(blIsCreateFloatButton).build();
		mOpeCenter.setConfig(config);
		mOpeCenter.init(apiContext.getActivity(),
				new OperateCenter.OnInitGlobalListener() {
					@Override
					public void onInitFinished(boolean isLogined, User userInfo) {

						StringBuilder sbUser = new StringBuilder();
						// Uses the same layout as the current-account JSON and adds isLogin, sent
						// as the quoted string "true" or "false" rather than a JSON boolean.
						sbUser.append("{")
								.append("\"uid\":\"")
								.append((userInfo == null) ? "" : userInfo
										.getUid())
								.append("\"")
								.append(",\"name\":")
								.append(JSONObject.quote((userInfo == null) ? "" : userInfo
										.getName()))
								.append(",\"nick\":")
								.append(JSONObject.quote((userInfo == null) ? "" : userInfo
										.getNick()))
								.append(",\"state\":\"")
								.append((userInfo == null) ? "" : userInfo
										.getState())
								.append("\"")
								.append(",\"phoneBound\":\"")
								.append((userInfo == null) ? "" : userInfo
										.getPhone())
								.append("\"")
								.append(",\"idCardState\":")
								.append((userInfo == null) ? 0 : userInfo.getIdCardState())
								.append(",\"isIdCardEditable\":")
								.append("false")
								.append(",\"isIdCheckedReal\":")
								.append("false")
								.append(",\"isLogin\":\"")
								.append(isLogined ? "true" : "false")
								.append("\"")
						  .append("}");
						// dispatchStatusEventAsync takes the payload as the event code and the tag
						// as its level.
						apiContext.dispatchStatusEventAsync(
								sbUser.toString(), "initFinished");
					}

					@Override
					public void onUserAccountLogout(boolean isLogoutUserCenter) {

						StringBuilder sbUser = new StringBuilder();
						// This payload is not JSON but plain text such as fromUserCenter:True,
						// with a capitalized value.
						sbUser.append("fromUserCenter:")
								.append(isLogoutUserCenter ? "True" : "False");
						apiContext.dispatchStatusEventAsync(
								sbUser.toString(), "accountLogout");
					}

					@Override
					public void onSwitchUserAccountFinished(boolean isFromUC, User userInfo) {
						Log.d(TAG, "Switch Account: " + userInfo);
						StringBuilder sbUser = new StringBuilder();
						// Unlike the login callbacks, this JSON carries fromUserCenter in place of
						// the success and result fields.
						sbUser.append("{")
								.append("\"uid\":\"")
								.append((userInfo == null) ? "" : userInfo.getUid())
								.append("\"")
								.append(",\"name\":")
								.append(JSONObject.quote((userInfo == null) ? "" : userInfo.getName()))
								.append(",\"nick\":")
								.append(JSONObject.quote((userInfo == null) ? "" : userInfo.getNick()))
								.append(",\"state\":\"")
								.append((userInfo == null) ? "" : userInfo.getState())
								.append("\"")
								.append(",\"phoneBound\":\"")
								.append((userInfo == null) ? "" : userInfo.getPhone())
								.append("\"")
								.append(",\"idCardState\":")
								.append((userInfo == null) ? 0 : userInfo.getIdCardState())
								.append(",\"isIdCardEditable\":")
								.append("false")
								.append(",\"isIdCheckedReal\":")
								.append("false")
								.append(",\"fromUserCenter\":\"")
								.append(isFromUC ? "true" : "false")
								.append("\"")
						  .append("}");
						apiContext.dispatchStatusEventAsync(
								sbUser.toString(), "switchAccountFinished");
					}
				});
		
		return null;
	}

	/**
	 * Indexes 0 to 3 map a stored position to Android orientation constants, and ORIENTATION_NAMES
	 * holds the label for each index.
	 */
	public static final Integer[] ORIENTATION = {
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, // 横屏
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, //竖屏
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, //传感器横屏
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT //传感器竖屏
	};

	public static final String[] ORIENTATION_NAMES = {
			"横屏", "竖屏", "横屏180度", "竖屏180度"};

	/**
	 * Always returns ORIENTATION[2], SCREEN_ORIENTATION_SENSOR_LANDSCAPE, whatever value
	 * saveOrientation stored.
	 */
	private static int getOrientation() {
		int position = mSp.getInt("orientation", 0);
		position = 2;	// 固定使用传感器横屏, 不采用保存的设置
		return ORIENTATION[position];
	}

	/**
	 * commit writes the key synchronously.
	 */
	private static void saveOrientation(int position) {
		mSp.edit().putInt("orientation", position).commit();
	}
	public static final PopLogoStyle[] POP_STYLES = new PopLogoStyle[] {
		PopLogoStyle.POPLOGOSTYLE_ONE,
		PopLogoStyle.POPLOGOSTYLE_TWO,
		PopLogoStyle.POPLOGOSTYLE_THREE
		};
	public static final String[] POP_STYLE_NAMES = new String[] {
			"黄色", "数字", "豆娃", "熊猫"
		};
	/**
	 * The stored position, default 0 for POPLOGOSTYLE_ONE, indexes POP_STYLES directly, so only 0
	 * to 2 are valid.
	 */
	private static PopLogoStyle getPopStylePreference() {
		int position = mSp.getInt("pop_style", 0);
		return POP_STYLES[position];
	}

	private static void savePopStylePreference(int position) {
		mSp.edit().putInt("pop_style", position).commit();
	}
}
