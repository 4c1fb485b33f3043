/*
 * Holds the permission name string used for C2D_MESSAGE.
 */
package com.soltedex.dragoncity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.soltedex.dragoncity.permission.C2D_MESSAGE";
    }
}
