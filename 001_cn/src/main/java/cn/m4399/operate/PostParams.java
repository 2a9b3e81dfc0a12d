/*
 * Collects trace pieces in order and joins them; add, put and trace are the same call.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 拉起游戏盒时携带的来源追踪（intent_external_trace），各段按添加顺序以 "-" 连接
 */
public class PostParams {
    private final List<String> traces = new ArrayList<>();

    public PostParams add(String trace) {
        // Null and empty pieces are dropped, so add("a").add("").add("b") builds "a-b", and no
        // pieces build an empty string.
        if (!TextUtils.isEmpty(trace)) {
            traces.add(trace);
        }
        return this;
    }

    public PostParams put(String trace) { return add(trace); }

    public PostParams trace(String trace) { return add(trace); }

    public String build() {
        return TextUtils.join("-", traces);
    }
}
