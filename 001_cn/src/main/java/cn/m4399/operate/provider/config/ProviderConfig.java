/*
 * Plain fields read by the lint report; showLintDialog stays false and lintTitle stays empty until
 * init sets them.
 */
package cn.m4399.operate.provider.config;

/**
 * How the startup lint reports: whether it shows its dialog, the report's title and the page
 * that documents each issue (an issue's anchor is appended as #anchor). Init fills it.
 */
public class ProviderConfig {
    public boolean showLintDialog;
    public String lintTitle = "";
    public String lintDocUrl = "https://api.sdk.example/docs/integration.html";
}
