package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The SDK's own activity: hosts the fragment its launcher names (web pages such as the bind-phone
 * page, the comment router).
 */
public class OperateActivity extends AbsActivity {
}
