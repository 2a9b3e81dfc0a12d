/*
 * Parses the channel list answer into ChannelInfo entries and the perm_num count, once a check has
 * found result.channels in the root.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pay channels the server offers the game: result.channels and result.perm_num.
 */
public class ChannelConfig implements ResponseModel {
    List<ChannelInfo> channels = new ArrayList<>();
    int permNum;

    @Override
    public boolean isSuccess(int httpCode, JSONObject root) {
        // isSuccess looks for result.channels in the root. parse reads channels and perm_num
        // straight from its argument, so it expects the result object, not the root.
        return new JSONLint().exist("result", "channels").on(root);
    }

    @Override
    public void parse(JSONObject result) {
        JSONArray array = result.optJSONArray("channels");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Non-object entries are skipped. Entries are appended, so a second parse on one
            // instance adds them again.
            if (json != null) {
                channels.add(ChannelInfo.parse(json));
            }
        }
        // A missing perm_num gives 0.
        permNum = result.optInt("perm_num");
    }
}
