/*
 * Shared static resource ids; BindPhoneReporter sends an empty string for 0 (unset).
 */
package cn.m4399.operate;

/**
 * What the bind-phone reports carry: string resources naming where the page was opened from and
 * the account's binding strength. BindPhoneFragment sets them before it reports the open.
 */
public class BindPhoneReportParams {
    public static int source;
    public static int state;
}
