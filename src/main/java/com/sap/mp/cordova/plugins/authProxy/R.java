package com.sap.mp.cordova.plugins.authProxy;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int authentication_required = 0x7f0c0006;
        public static final int basic_auth_message = 0x7f0c0007;
        public static final int cancel = 0x7f0c0020;
        public static final int log_in = 0x7f0c0061;
        public static final int password = 0x7f0c008d;
        public static final int username = 0x7f0c010d;
    }
}
