/*
 * Holds the comment prompt settings parsed from the comment endpoint's response. isSuccess accepts
 * the response when "code" is 200 and "result" is not empty. parse reads the dialog settings from
 * the "auto" object, or from "manual" when "auto" is absent, and reads the result toast texts from
 * "comment". CommentDialog uses the texts and buttons, and CommentController uses cycle and the
 * two limits.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comment entity for prompting user to comment.
 */
class CommentEntity implements ResponseModel, Serializable {

    String content;
    boolean closeVisible;
    ButtonEntity topButtonEntity;
    ButtonEntity negativeButtonEntity;
    ButtonEntity positiveButtonEntity;
    /**
     * Delay for the automatic prompt's timer; a cycle of 0 makes a closing dialog call
     * recheckPending.
     */
    int cycle;
    /**
     * Cap on the "do not prompt" counter; times is the daily cap on the experience-again counter.
     */
    int totalTimes;
    int times;
    String commentSuccess;
    String unComment;

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return new JSONLint().same(200, "code").notEmpty("result").on(data);
    }

    /**
     * Missing keys leave 0 for numbers and an empty string for text.
     */
    private void parseButtonJson(JSONObject jsonObject) {
        times = jsonObject.optInt("times");
        totalTimes = jsonObject.optInt("total_times");
        cycle = jsonObject.optInt("cycle");
        content = jsonObject.optString("content");
        // Only the presence of "btn_x" as an object matters, not its contents.
        closeVisible = jsonObject.optJSONObject("btn_x") != null;
        JSONArray buttons = jsonObject.optJSONArray("buttons");

        // All three buttons always exist, so the dialog can read name without null checks. Buttons
        // are placed by array position (0 top, 1 negative, 2 positive), and any further entries
        // are ignored.
        topButtonEntity = new ButtonEntity();
        negativeButtonEntity = new ButtonEntity();
        positiveButtonEntity = new ButtonEntity();
        if (buttons != null) {
            if (buttons.length() > 0)
                topButtonEntity.parse(buttons.optJSONObject(0));
            if (buttons.length() > 1)
                negativeButtonEntity.parse(buttons.optJSONObject(1));
            if (buttons.length() > 2)
                positiveButtonEntity.parse(buttons.optJSONObject(2));
        }
    }

    @Override
    public void parse(JSONObject data) {
        if (data == null)
            return;

        // Parse different entities according different type.
        JSONObject auto = data.optJSONObject("auto");
        JSONObject manual = data.optJSONObject("manual");
        // When both objects are present, "auto" wins.
        if (auto != null) {
            parseButtonJson(auto);
        } else if (manual != null) {
            parseButtonJson(manual);
        }

        JSONObject comment = data.optJSONObject("comment");
        // Without a "comment" object, both toast texts stay null.
        if (comment != null) {
            unComment = comment.optString("not_comment");
            commentSuccess = comment.optString("comment_success");
        }
    }

    static class ButtonEntity implements Serializable {

        String name;
        String func;

        private void parse(JSONObject button) {
            // A null array entry leaves name null, which makes the dialog hide that button.
            if (button != null) {
                name = button.optString("name");
                func = button.optString("func");
            }
        }
    }
}
