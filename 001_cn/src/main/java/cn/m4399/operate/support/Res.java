/*
 * Looks up resource ids by name and type in the app's own package, and reads values through the
 * app context's Resources. Every method needs AlContext.init first, because appContext() is null
 * before it.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Resource lookup by name in the app's package.
 */
public class Res {

    private static int find(String name, String type) {
        Context context = AlContext.appContext();
        // getIdentifier returns 0 when no such resource exists. Nothing is cached, so every call
        // does a new lookup by name.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static Resources resource() {
        return AlContext.appContext().getResources();
    }

    public static int string(String name) {
        return find(name, "string");
    }

    public static int id(String name) {
        return find(name, "id");
    }

    public static int layout(String name) {
        return find(name, "layout");
    }

    public static int drawable(String name) {
        return find(name, "drawable");
    }

    public static int dimen(String name) {
        return find(name, "dimen");
    }

    public static int color(String name) {
        return find(name, "color");
    }

    public static int style(String name) {
        return find(name, "style");
    }

    public static int anim(String name) {
        return find(name, "anim");
    }

    public static String getString(int id, Object... fmt) {
        // With no varargs the plain getString is used, so format characters in the text are left
        // alone.
        return fmt.length == 0 ? resource().getString(id) : resource().getString(id, fmt);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int id) {
        return resource().getDrawable(id);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        return resource().getColor(id);
    }

    public static float getDimen(int id) {
        return resource().getDimension(id);
    }

    public static int dip2px(float dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
        // + 0.5, which is 28 px.
        return (int) (dip * resource().getDisplayMetrics().density + 0.5f);
    }

    public static int screenWidth() {
        return resource().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return resource().getDisplayMetrics().heightPixels;
    }
}
