package xdf.w;

/** 自动生成的帮助类，描述当前Build类型。 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
