/*
 * Holds the permission name that guards match-notification broadcasts.
 */
package com.ixteria.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixteria.android.permission.C2D_MESSAGE";
    }
}
