/*
 * Holds the C2D_MESSAGE permission name string as a constant for this package.
 */
package com.callalin.pub.bar;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.callalin.runningman.permission.C2D_MESSAGE";
    }
}
