/*
 * Holds one resource identifier as a compile-time int constant.
 */
package app.res;

public final class StartupResources {
    public static final int androidx_startup = 2131951714;
}
