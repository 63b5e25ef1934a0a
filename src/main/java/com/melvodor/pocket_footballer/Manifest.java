package com.melvodor.pocket_footballer;

public final class Manifest {

    /**
     * Holds the fully qualified permission name, which begins with this package name.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melvodor.pocket_footballer.permission.C2D_MESSAGE";
    }
}
