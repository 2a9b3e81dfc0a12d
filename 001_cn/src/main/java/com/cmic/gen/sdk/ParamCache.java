/*
 * Keeps SDK parameters in one thread-safe map keyed by string, with typed put and get pairs for
 * byte arrays, strings, booleans, ints and longs, plus fixed keys for a LogBean and the current
 * ConfigBean. Putters skip a null key or null object value instead of storing it, and getters
 * return a default when the key is null or absent. A value must be read back with the getter
 * matching the type it was stored as, because each getter casts the stored object.
 */
package com.cmic.gen.sdk;

import com.cmic.gen.sdk.config.ConfigBean;
import com.cmic.gen.sdk.bean.LogBean;
import com.cmic.gen.sdk.util.Logger2;

import java.util.concurrent.ConcurrentHashMap;

public class ParamCache {

    private ConcurrentHashMap<String, Object> store;

    public ParamCache(int size) {
        store = new ConcurrentHashMap<String, Object>(size);
    }


    public void putBytes(String key, byte[] value) {
        if (key != null && value != null) {
            store.put(key, value);
        }
    }

    public byte[] getBytes(String key) {
        return key != null ? (byte[]) store.get(key) : null;
    }


    public void putString(String key, String value) {
        if (key != null && value != null) {
            store.put(key, value);
        }
    }

    public String getString(String key) {
        return getStringOrDefault(key, "");
    }
    
    public String getStringOrDefault(String key, String defaultValue) {
        // containsKey is checked first so an absent key yields defaultValue rather than a null
        // String; getString passes an empty string as that default.
        return (key != null && store.containsKey(key)) ? (String) store.get(key) : defaultValue;
    }


    public void putBoolean(String key, boolean value) {
        if (key != null) {
            store.put(key, value);
        }
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return (key != null && store.containsKey(key)) ? (boolean) store.get(key) : defaultValue;
    }


    public void putInt(String key, int value) {
        if (key != null) {
            store.put(key, value);
        }
    }

    public int getInt(String key) {
        return getIntOrDefault(key, 0);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        // The stored Integer is unboxed here, so the key must have been written with putInt;
        // getInt falls back to 0.
        return (key != null && store.containsKey(key)) ? (int) store.get(key) : defaultValue;
    }


    public void putLong(String key, long value) {
        if (key != null) {
            store.put(key, value);
        }
    }

    public long getLongOrDefault(String key, long defaultValue) {
        return (key != null && store.containsKey(key)) ? (long) store.get(key) : defaultValue;
    }


    public void setLogBean(LogBean logBean) {
        if (logBean != null) {
            store.put("logBean", logBean);
        }
    }

    public LogBean getLogBean() {
        LogBean logBean = (LogBean) store.get("logBean");
        // The fresh LogBean is not put into the map, so changes made to it are lost unless it is
        // passed back through setLogBean.
        if(logBean == null){//如果没创建就给个新的
            logBean = new LogBean();
        }
        return logBean;
    }

    public void setCurrentConfig(ConfigBean currentConfig) {
        if(currentConfig != null) {
            store.put("current_config", currentConfig);
        }
    }

    public ConfigBean getCurrentConfig() {
        ConfigBean currentConfig = (ConfigBean) store.get("current_config");
        // With no stored config a warning is logged and a default-built ConfigBean is returned
        // without being stored, so each such call builds a new one.
        if(currentConfig == null){//处理为空的情况下
            Logger2.log("UmcConfigBean为空", "请核查");
            currentConfig = new ConfigBean.ConfigBeanBuilder()
                    .build();
        }
        return currentConfig;
    }
}
