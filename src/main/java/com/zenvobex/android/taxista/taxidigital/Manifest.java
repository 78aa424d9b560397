/*
 * Holds the full names of two custom Android permissions as string constants in a nested
 * permission class.
 */
package com.zenvobex.android.taxista.taxidigital;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zenvobex.android.taxista.taxidigital.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.zenvobex.android.taxista.taxidigital.permission.MAPS_RECEIVE";
    }
}
