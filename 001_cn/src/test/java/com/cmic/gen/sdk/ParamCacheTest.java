/*
 * Uses ParamCache as a typed key/value store and as a holder for a LogBean and a ConfigBean, under
 * Robolectric so that log output can be read back through ShadowLog. Each put is read back through
 * its matching typed getter. The OrDefault getters are checked to return the fallback only for
 * absent or null keys, never for a stored empty value.
 */
package com.cmic.gen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.cmic.gen.sdk.bean.LogBean;
import com.cmic.gen.sdk.config.ConfigBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ParamCacheTest {
    @Test
    public void typedValuesDefaultsAndBeans() {
        ParamCache cache = new ParamCache(8);
        cache.putString("phone", "138");
        // A null key is accepted without throwing, and a later boolean lookup by the null key
        // still falls back to its default.
        cache.putString(null, "x");
        cache.putString("empty", "");
        cache.putInt("n", 3);
        cache.putLong("t", 5L);
        cache.putBoolean("ok", true);
        cache.putBytes("b", new byte[] {1, 2});
        assertEquals("138", cache.getString("phone"));
        // A stored empty string comes back as it is, so the default applies only when the key is
        // absent.
        assertEquals("", cache.getStringOrDefault("empty", "d"));
        assertEquals("d", cache.getStringOrDefault("absent", "d"));
        assertEquals(3, cache.getInt("n"));
        assertEquals(7, cache.getIntOrDefault("absent", 7));
        assertEquals(5L, cache.getLongOrDefault("t", 0L));
        assertEquals(true, cache.getBooleanOrDefault("ok", false));
        assertFalse(cache.getBooleanOrDefault(null, false));
        assertArrayEquals(new byte[] {1, 2}, cache.getBytes("b"));
        assertNull(cache.getBytes("absent"));

        // missing beans are made fresh each time and not kept; set ones are kept
        assertNotSame(cache.getLogBean(), cache.getLogBean());
        LogBean log = new LogBean();
        cache.setLogBean(log);
        assertSame(log, cache.getLogBean());
        // With no config set, each call hands out a new ConfigBean and writes a log line under the
        // tag "UmcConfigBean为空", which the next assertion reads back.
        assertNotSame(cache.getCurrentConfig(), cache.getCurrentConfig());
        assertEquals("请核查", ShadowLog.getLogsForTag("UmcConfigBean为空").get(0).msg);
        ConfigBean config = new ConfigBean.ConfigBeanBuilder().build();
        cache.setCurrentConfig(config);
        assertSame(config, cache.getCurrentConfig());
    }
}
