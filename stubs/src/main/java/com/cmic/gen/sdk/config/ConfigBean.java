// Stand-in for the China Mobile sign-in SDK (com.cmic.gen.sdk), which can't be had: its current
// configuration, made by a builder. ParamCache builds one with the builder's defaults.
package com.cmic.gen.sdk.config;

public class ConfigBean {
    private ConfigBean() {
    }

    public static class ConfigBeanBuilder {
        public ConfigBean build() {
            return new ConfigBean();
        }
    }
}
