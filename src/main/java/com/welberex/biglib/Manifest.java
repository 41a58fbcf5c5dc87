/*
 * Holds permission name strings as constants in a nested class, for code that declares or checks
 * them.
 */
package com.welberex.biglib;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="PACKAGE_NAME.permission.C2D_MESSAGE";
        public static final String PAYMENT_BROADCAST_PERMISSION="PACKAGE_NAME.permission.PAYMENT_BROADCAST_PERMISSION";
    }

}
