/*
 * Starts an SDK recharge for an amount, order id and fee name passed from ActionScript and reports
 * the result later as a recharge_CB status event. call itself always returns null.
 */
package com.quaberel.ane;

import cn.m4399.operate.OperateCenter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

/**
 * <p>用户充值
 * <p>amount，充值的金额
 * <p>orderId，订单标记
 * <p>feeName，订单的名称
 * 
 */

public class AneFunc_Recharge extends AneFuncBase implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;
		// Defaults survive a failed argument read: if args[0] cannot be read, amount stays 1,
		// orderId stays empty, and the recharge still starts.
		int amount = 1;
		String orderId = "";
		String feeName = "";

		// With fewer than two arguments no recharge is started and no event is sent.
		if (args.length >= 2) {
			try {
				amount = args[0].getAsInt();
				orderId = args[1].getAsString();
				if (args.length > 2) {
					feeName = args[2].getAsString();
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

			mOpeCenter.recharge(apiContext.getActivity(), amount, orderId,
					feeName, new OperateCenter.OnRechargeFinishedListener() {
						@Override
						public void onRechargeFinished(boolean isSuccessful,
								int resultCode, String msg) {
							String resultMsg = "resultCode-" + resultCode;
							StringBuilder sbUser = new StringBuilder();
							// msg is inserted without escaping, so its text lands in the JSON as
							// given; success is the quoted string "true" or "false".
							sbUser.append("{")
									.append("\"success\":\"")
									.append(isSuccessful ? "true" : "false")
									.append("\"")
									.append(",\"resultMsg\":\"")
									.append(resultMsg)
									.append("\"")
									.append(",\"msg\":\"")
									.append(msg)
									.append("\"")
							  .append("}");
							apiContext.dispatchStatusEventAsync(
									sbUser.toString(), "recharge_CB");

						}
					});
		}
		return null;
	}
}
