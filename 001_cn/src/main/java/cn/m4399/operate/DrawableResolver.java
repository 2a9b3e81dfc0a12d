/*
 * Maps a resource id to its entry name and falls back to defName for id 0 or for any failed
 * lookup, such as an unknown id.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;

/**
 * Gives a drawable reference's resource name, or the default when there is none.
 */
public class DrawableResolver {
    public static String resolve(int resRef, String defName) {
        if (resRef == 0) {
            return defName;
        }
        try {
            return Res.resource().getResourceEntryName(resRef);
        } catch (Exception e) {
            return defName;
        }
    }
}
