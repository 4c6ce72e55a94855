/*
 * Keeps one global sound switch, shared by all code and on by default.
 */
package unnamed;

/**
 * 用户偏好.
 */
public final class Preferences {

    public static boolean sound = true;
}
