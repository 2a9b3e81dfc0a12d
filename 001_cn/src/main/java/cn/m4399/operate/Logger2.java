/*
 * Holds one shared logger named "Video"; log and logger are two names for the same instance.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

/**
 * The loggers of the screen recording parts; messages use {0}-style arguments.
 */
public class Logger2 {
    public static final JULLogger log = JUL.getLogger("Video");
    public static final JULLogger logger = log;
}
