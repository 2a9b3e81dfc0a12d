/*
 * Creates objects by reflection through their no-argument constructor.
 */
package cn.m4399.operate.support;

import java.lang.reflect.Constructor;

public class Reflect {

    /* Creates an instance through the no-arg constructor, private or package-private too; null on failure. */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Needed so that private and package-private constructors can be called.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            AlLog.e(e, "new instance of %s failed", clazz);
            return null;
        }
    }
}
