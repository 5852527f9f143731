/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ua.com.quasano.yoo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ua.com.quasano.yoo.permission.C2D_MESSAGE";
    }
}
