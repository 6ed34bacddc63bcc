package com.lorlalia;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name is prefixed with the package name com.lorlalia.
         */
        public static final String C2D_MESSAGE="com.lorlalia.permission.C2D_MESSAGE";
    }
}
