/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package com.sellarix.epicforces;

public final class Manifest {
    @SuppressWarnings("all")
    public static final class permission {
        public static final String C2D_MESSAGE="com.sellarix.epicforces.permission.C2D_MESSAGE";
    }
}
