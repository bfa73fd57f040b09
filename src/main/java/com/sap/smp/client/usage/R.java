package com.sap.smp.client.usage;

/**
 * Resources bundle for the SMP Usage Library.
 */
public final class R {
    private R() { }

    /**
     * Set of constants containing the keys for string resources used by the SMP Usage Library.
     */
    public static final class string {
        private string() { }

        public static final int library_android_database_sqlcipher_author = 0x7f0c0058;
        public static final int library_android_database_sqlcipher_authorWebsite = 0x7f0c0059;
        public static final int library_android_database_sqlcipher_isOpenSource = 0x7f0c005a;
        public static final int library_android_database_sqlcipher_libraryDescription = 0x7f0c005b;
        public static final int library_android_database_sqlcipher_libraryName = 0x7f0c005c;
        public static final int library_android_database_sqlcipher_libraryVersion = 0x7f0c005d;
        public static final int library_android_database_sqlcipher_libraryWebsite = 0x7f0c005e;
        public static final int library_android_database_sqlcipher_licenseLink = 0x7f0c005f;
        public static final int library_android_database_sqlcipher_repositoryLink = 0x7f0c0060;
    }
}
