package cn.m4399.operate;

import org.json.JSONObject;

public class FunctionInfo {
    private String name;
    private String func;

    /**
     * 将 json 数据转换成 bean 对象。
     *
     * @param json json 数据，为 null 时返回新的空对象。
     * @return 转换成 bean 的对象
     */
    FunctionInfo parse(JSONObject json) {
        if (json == null) {
            return new FunctionInfo();
        }

        // Fills and returns this instance; missing keys become empty strings.
        name = json.optString("name", "");
        func = json.optString("func", "");
        return this;
    }

    public String getName() {
        return name;
    }

    public String getFunc() {
        return this.func;
    }
}
