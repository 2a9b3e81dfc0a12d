/*
 * Holds the name, method name and id of a prompt popup, filled from JSON by parse; a null object
 * leaves all fields untouched.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 消息提示弹窗数据
 */
public class PopupInfo {
    // 当前提示弹窗名称
    public String name;
    // 当前提示弹窗所对应的方法名
    public String func;
    // 弹窗唯一标识
    public String popupId;

    void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.name = jsonObject.optString("name");
            this.func = jsonObject.optString("func");
            this.popupId = jsonObject.optString("popup_id", "");
        }
    }
}
