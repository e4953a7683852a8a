package cn.m4399.giab.support;

import java.lang.reflect.Constructor;

/**
 * Creates objects through their no-arg constructor by reflection. The constructor may be
 * package-private, as the channel factories and pay implementations are, so it is made accessible
 * first. Every failure gives null.
 */
public class AlCreator {

    /**
     * A null class, a missing no-arg constructor or a throwing constructor gives null.
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            AlLog.e("Cannot create an instance of %s: %s", clazz, e);
            return null;
        }
    }

    /**
     * Loads className and creates it as type. A class that cannot be found, or is not a type,
     * gives null.
     */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            return newInstance(Class.forName(className).asSubclass(type));
        } catch (Exception e) {
            AlLog.e("Cannot create an instance of %s: %s", className, e);
            return null;
        }
    }
}
