/*
 * Joins all issues found by the lint into one text and shows it in a plain alert with only an OK
 * button. The title and the base of each doc link come from the ProviderConfig that lint filled.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.app.AlertDialog;

import cn.m4399.operate.provider.config.ProviderConfig;

import java.util.List;

/**
 * Lists the deployment issues the startup lint found, each with its description, the missing names
 * under it and its doc link.
 */
class IssueDialog {
    private final Activity activity;
    private final List<SdkLint.Issue> issues;
    private final ProviderConfig config;

    IssueDialog(Activity activity, List<SdkLint.Issue> issues, ProviderConfig config) {
        this.activity = activity;
        this.issues = issues;
        this.config = config;
    }

    void show() {
        StringBuilder text = new StringBuilder();
        for (SdkLint.Issue issue : issues) {
            // A blank line separates issues; none goes before the first.
            if (text.length() > 0) {
                text.append("\n\n");
            }
            // desc and details are appended with no separator between them, so details must carry
            // its own leading spacing.
            text.append(issue.name).append('\n').append(issue.desc).append(issue.details).append('\n')
                    .append(issue.tagFor(config.lintDocUrl));
        }
        new AlertDialog.Builder(activity)
                .setTitle(config.lintTitle)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
