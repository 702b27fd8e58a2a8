/*
 * Exposes the custom C2D_MESSAGE permission name as a compile-time constant.
 */
package com.wellano.android.solomo.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.wellano.android.solomo.app.permission.C2D_MESSAGE";
    }
}
