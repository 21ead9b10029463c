/*
 * Holds the custom permission name as a compile-time string constant.
 */
package com.allatra.fgogutentagomen;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyvenor.analytics.unity.permission.C2D_MESSAGE";
    }
}
