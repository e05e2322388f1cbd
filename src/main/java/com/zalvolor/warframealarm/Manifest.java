/*
 * Exposes the app's C2D_MESSAGE permission name as a nested string constant.
 */
package com.zalvolor.warframealarm;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalvolor.warframealarm.permission.C2D_MESSAGE";
    }
}
