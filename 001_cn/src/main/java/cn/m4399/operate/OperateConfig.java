/*
 * Carries the game's setup as one object that Builder fills field by field and build hands out.
 * Unset fields keep the defaults below: sensor landscape, logo style one, window on the left,
 * float button shown and notch compat on, with the other flags off. compatNotch is the one field
 * that also has a setter on the config itself.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * What the game sets up before init: its key, the screen orientation and the look of the SDK's
 * windows. Built by {@link Builder}.
 */
public class OperateConfig {
    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE
    }

    public enum PopWinPosition {
        POS_LEFT, POS_RIGHT, POS_TOP, POS_BOTTOM
    }

    private Context context;
    private boolean debugEnabled;
    private String gameKey;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    private PopLogoStyle popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
    private PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;
    private boolean supportExcess;
    private boolean smEnable;
    private boolean checkEnable;
    private boolean showFloatButton = true;
    private boolean compatNotch = true;
    private boolean forCloud;

    private OperateConfig() {
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isPortrait() {
        // Only the four portrait constants count. SCREEN_ORIENTATION_SENSOR, UNSPECIFIED or any
        // landscape value gives false, so a game that rotates freely reads as landscape.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    public PopLogoStyle getPopLogoStyle() {
        return popLogoStyle;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public boolean isShowFloatButton() {
        return showFloatButton;
    }

    /**
     * Stays true unless setCompatNotch is called, because Builder has no setter for it.
     */
    public boolean compatNotch() {
        return compatNotch;
    }

    /**
     * Can be called on a built config, unlike the other fields, so notch handling can be turned
     * off after the builder is done.
     */
    public void setCompatNotch(boolean compatNotch) {
        this.compatNotch = compatNotch;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    public static class Builder {
        /**
         * The builder owns a single config and every setter writes into it. build therefore
         * returns the same object each time, and setter calls made after build still change it.
         */
        private final OperateConfig config = new OperateConfig();

        /**
         * The context is stored as given, and the game key stays null until setGameKey is called.
         */
        public Builder(Context context) {
            config.context = context;
        }

        public Builder setDebugEnabled(boolean enabled) {
            config.debugEnabled = enabled;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            config.gameKey = gameKey;
            return this;
        }

        /**
         * Takes an ActivityInfo.SCREEN_ORIENTATION_* value without checking it; isPortrait decides
         * by comparing it to the portrait values.
         */
        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public Builder setPopLogoStyle(PopLogoStyle style) {
            config.popLogoStyle = style;
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition position) {
            config.popWinPosition = position;
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            config.supportExcess = supportExcess;
            return this;
        }

        public Builder setSMEnable(boolean enabled) {
            config.smEnable = enabled;
            return this;
        }

        public Builder setCheckEnable(boolean enabled) {
            config.checkEnable = enabled;
            return this;
        }

        public Builder setShowFloatButton(boolean show) {
            config.showFloatButton = show;
            return this;
        }

        public OperateConfig build() {
            return config;
        }
    }
}
