// Stands in for China Mobile's one-key sign-in SDK (com.cmic.gen.sdk), which can't be had: its auth
// page. It shows the masked number, the privacy line (the operator terms in place of their
// placeholder), the privacy checkbox with the theme's images and a login button, which needs the box
// ticked. Login and back are answered through GenAuthnHelper.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

public class GenLoginAuthActivity extends Activity {
    private GenAuthnHelper helper;
    CheckBox privacyBox;
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = GenAuthnHelper.getInstance(this);
        GenAuthThemeConfig theme = helper.getAuthThemeConfig() != null
                ? helper.getAuthThemeConfig() : new GenAuthThemeConfig.Builder().build();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));

        TextView number = new TextView(this);
        number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        number.setText(getIntent().getStringExtra("securityphone"));
        root.addView(number);

        LinearLayout privacyRow = new LinearLayout(this);
        privacyBox = new CheckBox(this);
        int checked = drawable(theme.checkedImage);
        int unchecked = drawable(theme.uncheckedImage);
        if (checked != 0 && unchecked != 0) {
            StateListDrawable button = new StateListDrawable();
            button.addState(new int[]{android.R.attr.state_checked}, getResources().getDrawable(checked, null));
            button.addState(new int[]{}, getResources().getDrawable(unchecked, null));
            privacyBox.setButtonDrawable(button);
        }
        privacyRow.addView(privacyBox, new LinearLayout.LayoutParams(dp(theme.checkBoxWidth), dp(theme.checkBoxHeight)));
        TextView privacy = new TextView(this);
        privacy.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.textSize);
        privacy.setTextColor(theme.textColor);
        privacy.setText(theme.privacy.replace(GenAuthThemeConfig.OPERATOR_TERMS, "《中国移动认证服务条款》"));
        privacyRow.addView(privacy);
        root.addView(privacyRow);

        loginButton = new Button(this);
        loginButton.setText("本机号码一键登录");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!privacyBox.isChecked()) {
                    Toast.makeText(GenLoginAuthActivity.this, "请先阅读并勾选同意协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                helper.onAuthorize();
            }
        });
        root.addView(loginButton);
        setContentView(root);
        helper.onPageIn(this);
    }

    @Override
    public void onBackPressed() {
        helper.onCancel();
        finish();
    }

    private int drawable(String name) {
        return name != null ? getResources().getIdentifier(name, "drawable", getPackageName()) : 0;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
