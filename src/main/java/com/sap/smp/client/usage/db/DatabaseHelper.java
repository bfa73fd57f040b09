package com.sap.smp.client.usage.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Statement run after keying the database, setting SQLCipher compatibility to version 3.
	 */
	private static String COMPATIBILITY_HOOK = "PRAGMA cipher_compatibility = 3;";


	public static final String DATABASE_NAME = "usagedb.db";
	/**
	 * Raising this value makes onUpgrade run on the next open, and that discards every stored row.
	 */
	public static final int DATABASE_VERSION = 1;

	/**
	 * The version of the application.
	 */
	public static final String APPLICATION_VERSION = "appVersion";

	/**
	 * The name of the application.
	 */
	public static final String APPLICATION_NAME = "appName";

	/**
	 * The system version.
	 */
	public static final String SYSTEM_VERSION = "version";

	/**
	 * The field indicating the phone model.
	 */
	public static final String PHONE_MODEL = "phoneModel";

	/**
	 * Cordova plugin version.
	 */
	public static final String CORDOVA = "cordova";

	/**
	 * Def table and columns.
	 */
	public static final String DEVICEINFO_TABLE_NAME = "DeviceInfo";
	public static final String DEVICEINFO_ID = "deviceinfoid";
	/**
	 * Shared by the DeviceInfo, Report and UserSession tables, each of which holds it as an
	 * INTEGER flag.
	 */
	public static final String IS_CURRENT = "isCurrent";
	public static final String SDKINFO_FK = "sdkinfo_fk";

	/**
	 * SDKINFO_TABLE_NAME and SDKINFO_ID are declared further down, so they need the DatabaseHelper
	 * qualifier here. They still hold their values during static initialisation because they are
	 * compile-time constants that are inlined.
	 */
	private static String CREATE_DEVICEINFO_TABLE = "create table "
			+ DEVICEINFO_TABLE_NAME + " ( "
			+ DEVICEINFO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ APPLICATION_NAME + " TEXT, "
			+ APPLICATION_VERSION + " TEXT, "
			+ PHONE_MODEL + " TEXT, "
			+ SYSTEM_VERSION + " TEXT, "
			+ SDKINFO_FK + " INTEGER, "
			+ IS_CURRENT + " INTEGER, "
			+ "FOREIGN KEY( " + SDKINFO_FK + " ) REFERENCES " + DatabaseHelper.SDKINFO_TABLE_NAME + " ( " + DatabaseHelper.SDKINFO_ID + " ) "
			+ ");";

	/**
	 * Def table and columns.
	 */
	public static final String SDKINFO_TABLE_NAME = "SDKInfo";
	public static final String SDKINFO_ID = "sdkinfoid";
	public static final String LIBRARY_ID = "libraryid";
	public static final String PLUGIN_NAME = "pluginname";

	private static String CREATE_SDKINFO_TABLE = "create table "
			+ SDKINFO_TABLE_NAME + " ( "
			+ SDKINFO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ LIBRARY_ID + " TEXT, "
			+ CORDOVA + " TEXT, "
			+ PLUGIN_NAME + " TEXT "
			+ ");";

	/**
	 * Def table and columns.
	 */
	public static final String REPORT_TABLE_NAME = "Report";
	public static final String REPORT_ID = "reportid";
	public static final String REPORT_UUID = "reportUUId";
	public static final String LAST_MODIFIED = "lastmodified";
	/**
	 * The same "type" column name is used by both the Report and Record tables.
	 */
	public static final String TYPE = "type";
	public static final String INFO_FK = "info_fk";


	/**
	 * Each report points at one DeviceInfo row through info_fk, and each Record row points back at
	 * a report through its "report" column.
	 */
	private static String CREATE_REPORT_TABLE = "create table "
			+ REPORT_TABLE_NAME + " ( "
			+ REPORT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ IS_CURRENT + " INTEGER, "
			+ TYPE + " TEXT, "
			+ LAST_MODIFIED + " INTEGER, "
			+ INFO_FK + " INTEGER, "
			+ REPORT_UUID + " TEXT NOT NULL, "
			+ "FOREIGN KEY( " + INFO_FK + " ) REFERENCES " + DEVICEINFO_TABLE_NAME + " ( " + DEVICEINFO_ID + " ) "
			+ ");";

	/**
	 * Def table and columns.
	 */
	public static final String RECORD_TABLE_NAME = "Record";
	public static final String INFO = "info";
	public static final String KEY = "key";

	public static final String TIMESTAMP = "timestamp";
	public static final String REPORT_FK = "report";
	public static final String USERSESSION_FK = "userSession";
	public static final String RECORD_ID = "recordid";
	public static final String RECORD_UUID = "recordUUId";

	private static String CREATE_RECORD_TABLE = "create table " + RECORD_TABLE_NAME + " ( "
			+ INFO + " TEXT NOT NULL, "
			+ KEY + " TEXT, "
			+ TIMESTAMP + " INTEGER, "
			+ TYPE + " TEXT, "
			+ REPORT_FK + " INTEGER, "
			+ USERSESSION_FK + " INTEGER, "
			+ RECORD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ RECORD_UUID + " TEXT NOT NULL, "
			+ "FOREIGN KEY( " + REPORT_FK + " ) REFERENCES " + REPORT_TABLE_NAME + " ( " + REPORT_ID + " ), "
			+ "FOREIGN KEY( " + USERSESSION_FK + " ) REFERENCES " + DatabaseHelper.USERSESSION_TABLE_NAME + " ( " + DatabaseHelper.SESSION_UUID + " ) "
			+ ");";

	/**
	 * Def table and columns.
	 */
	public static final String TIMER_TABLE_NAME = "Timer";
	public static final String TIMER_ID = "timerid";
	public static final String IS_UNIQUE = "isUnique";
	public static final String START = "start";
	public static final String DURATION = "duration";
	public static final String RECORD_FK = "record";

	/**
	 * The primary key is TEXT with no autoincrement, so whoever inserts a timer must supply
	 * timerid, and a duplicate id makes the insert fail.
	 */
	private static String CREATE_TIMER_TABLE = "create table " + TIMER_TABLE_NAME + " ( "
			+ TIMER_ID + " TEXT PRIMARY KEY, "
			+ KEY + " TEXT NOT NULL, "
			+ IS_UNIQUE + " BOOLEAN, "
			+ START + " INTEGER, "
			+ DURATION + " INTEGER, "
			+ RECORD_FK + " INTEGER, "
			+ "FOREIGN KEY( " + RECORD_FK + " ) REFERENCES " + RECORD_TABLE_NAME + " ( " + RECORD_ID + " ) "
			+ ");";

	/**
	 * Def table and columns.
	 */
	public static final String USERSESSION_TABLE_NAME = "UserSession";
	public static final String SESSION_ID = "sessionId";
	public static final String SESSION_UUID = "sessionUUId";

	/**
	 * UserSession and Record reference each other through the "record" and "userSession" columns,
	 * so neither table can declare its link only one way.
	 */
	private static String CREATE_USERSESSION_TABLE = "create table " + USERSESSION_TABLE_NAME + " ( "
			+ SESSION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ IS_CURRENT + " INTEGER, "
			+ START + " INTEGER, "
			+ DURATION + " INTEGER, "
			+ SESSION_UUID + " TEXT NOT NULL,"
			+ RECORD_FK + " INTEGER, "
			+ "FOREIGN KEY( " + RECORD_FK + " ) REFERENCES " + RECORD_TABLE_NAME + " ( " + RECORD_ID + " ) "
			+ ");";


	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME
				, null
				, DATABASE_VERSION
				, new SQLiteDatabaseHook() {
					public void preKey(SQLiteDatabase database) {
					}

					public void postKey(SQLiteDatabase database) {
						database.rawExecSQL(COMPATIBILITY_HOOK);
					}
				}
		);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Record is created before the tables it references. SQLite accepts a FOREIGN KEY clause
		// naming a table that does not exist yet because it checks references only when rows
		// change, so this order works.
		db.execSQL(CREATE_DEVICEINFO_TABLE);
		db.execSQL(CREATE_RECORD_TABLE);
		db.execSQL(CREATE_REPORT_TABLE);
		db.execSQL(CREATE_TIMER_TABLE);
		db.execSQL(CREATE_USERSESSION_TABLE);
		db.execSQL(CREATE_SDKINFO_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are ignored, so every upgrade is a full wipe followed by
		// onCreate rather than a migration.
		db.execSQL("DROP TABLE IF EXISTS " + DEVICEINFO_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + RECORD_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + REPORT_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TIMER_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + USERSESSION_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + SDKINFO_TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Delete the current DB.
	 */
	public static void deleteDatabase(Context context) {
		// Only the file is removed. The next open through this helper finds no file and runs
		// onCreate again.
		context.deleteDatabase(DATABASE_NAME);
	}

	/**
	 * Checks whether the current DB file exists.
	 */
	public static boolean checkDBExitence(Context context) {
		// getDatabasePath only resolves the path and does not create the file, so this reports
		// whether the database has ever been created. It does not check whether the file can be
		// opened with the current key.
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		return dbFile.exists();
	}

}
