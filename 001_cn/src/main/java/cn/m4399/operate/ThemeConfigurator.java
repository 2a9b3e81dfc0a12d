/*
 * Builds the theme for the carrier's auth page. The privacy and checkbox attributes are read from
 * the layout resource, and the options' privacy text replaces the layout's when one is set. The
 * result is a GenAuthThemeConfig.Builder that callers can extend further.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;

/**
 * Themes China Mobile's auth page from the layout m4399_login_onekey_auth_page: its privacy text
 * view and privacy checkbox, with the privacy line of the options.
 */
class ThemeConfigurator {
    /**
     * Fallback options, used when createBuilder is given null; setOptions sets them.
     */
    private AuthOptions options;

    void setOptions(AuthOptions options) {
        this.options = options;
    }

    GenAuthThemeConfig.Builder createBuilder(Activity activity, AuthOptions options) {
        // Options passed in win over the stored ones; with neither, the layout's own privacy text
        // stays.
        AuthOptions opts = options != null ? options : this.options;
        CmPrivacyAttr privacy = new CmPrivacyAttr();
        PrivacyCheckBoxAttr checkBox = new PrivacyCheckBoxAttr();
        ViewAttr.parseLayout(Res.layout("m4399_login_onekey_auth_page"), privacy, checkBox);
        if (opts != null && opts.privacyText() != null) {
            privacy.setPrivacy(opts.privacyText());
        }
        AlLog.v("Theme %s: %s, %s", activity.getClass().getSimpleName(), privacy, checkBox);
        // Only the first text and URL pair (index 0) of the privacy text goes into the privacy
        // alignment.
        return new GenAuthThemeConfig.Builder()
                .setPrivacyAlignment(privacy.text, privacy.getPairText(0), privacy.getPairUrl(0))
                .setPrivacyText(privacy.textSize, privacy.textColor, privacy.getApColor(), privacy.getOpColor())
                .setCheckBoxImgPath(checkBox.checkedImage, checkBox.uncheckedImage, checkBox.width, checkBox.height);
    }
}
