/*
 * Fills a topic from JSON. A null object leaves every field unchanged, and missing keys give "" or
 * 0.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class ForumTopic {
    public String url;
    public String name;
    public int forumId;
    public int tid;

    public void parse(JSONObject json) {
        if (json != null) {
            url = json.optString("url");
            name = json.optString("name", "");
            forumId = json.optInt("forums_id");
            tid = json.optInt("tid", 0);
        }
    }
}
