/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package xdf.w;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "xdf.w.permission.JPUSH_MESSAGE";
    }
}
