// Stand-in for the China Mobile sign-in SDK (com.cmic.gen.sdk), which can't be had: the holder of one
// sign-in's log fields, which ParamCache keeps.
package com.cmic.gen.sdk.bean;

public class LogBean {
}
