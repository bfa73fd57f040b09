package com.sap.fiori.client;

public final class Manifest {

    public static final class permission {

        /**
         * Fully qualified permission name; its prefix is this application's package name.
         */
        public static final String C2D_MESSAGE = "com.sap.fiori.client.permission.C2D_MESSAGE";
    }

}
