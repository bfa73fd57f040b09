package com.sap.smp.rest;

public final class R {
	private R() {}
	public static final class string {
		private string() {}
		public static final int library_android_database_sqlcipher_author = 2131492952;
		public static final int library_android_database_sqlcipher_authorWebsite = 2131492953;
		public static final int library_android_database_sqlcipher_isOpenSource = 2131492954;
		public static final int library_android_database_sqlcipher_libraryDescription = 2131492955;
		public static final int library_android_database_sqlcipher_libraryName = 2131492956;
		public static final int library_android_database_sqlcipher_libraryVersion = 2131492957;
		public static final int library_android_database_sqlcipher_libraryWebsite = 2131492958;
		public static final int library_android_database_sqlcipher_licenseLink = 2131492959;
		public static final int library_android_database_sqlcipher_repositoryLink = 2131492960;
	}
}
