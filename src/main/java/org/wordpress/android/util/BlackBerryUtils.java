/*
 * Lazily created singleton that checks once, when it is built, whether the os.name system property
 * equals qnx ignoring case, then caches that answer.
 */
package org.wordpress.android.util;

public class BlackBerryUtils {

    private static BlackBerryUtils instance = null;
    private boolean isBlackBerry = false;

    private BlackBerryUtils() {
        isBlackBerry = System.getProperty("os.name").equalsIgnoreCase("qnx");
    }

    public boolean isBlackBerry() {
        return isBlackBerry;
    }

    public static BlackBerryUtils getInstance() {
        if (instance == null) {
            instance = new BlackBerryUtils();
        }
        return instance;
    }

}
