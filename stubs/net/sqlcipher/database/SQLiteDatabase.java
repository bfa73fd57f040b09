/*
 * STAND-IN for SQLCipher's net.sqlcipher.database.SQLiteDatabase, whose native library can't load
 * here. Storage is Android's own SQLite: NOTHING IS ENCRYPTED. Keys are honoured as the callers
 * rely on: a store keyed one way refuses another key (SQLiteException), and PRAGMA key,
 * PRAGMA rekey, ATTACH ... KEY and sqlcipher_export() work. A key's fingerprint is kept in the
 * database header's application_id; the empty key (no key) is 0.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps a platform SQLite handle and forwards most calls to it; openDatabase and rawExecSQL route
 * keying through key(), which writes the key's fingerprint into a new, empty file's application_id
 * and otherwise compares it against the stored one, throwing SQLiteException on mismatch.
 */
public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final String QUOTED = "'((?:[^']|'')*)'";
    private static final Pattern KEY = Pattern.compile(
            "(?is)\\s*PRAGMA\\s+(re)?key\\s*=\\s*" + QUOTED + "\\s*;?\\s*");
    private static final Pattern ATTACH = Pattern.compile(
            "(?is)\\s*ATTACH\\s+(?:DATABASE\\s+)?" + QUOTED + "\\s+AS\\s+(\\w+)\\s+KEY\\s+" + QUOTED + "\\s*;?\\s*");
    private static final Pattern EXPORT = Pattern.compile(
            "(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");
    private static final Pattern CREATE = Pattern.compile(
            "(?is)^\\s*(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+)");

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; the stand-in has none. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
                                       SQLiteDatabaseHook hook) {
        // A missing or zero-length file counts as new, so the given key is stored rather than
        // checked.
        boolean fresh = new File(path).length() == 0;
        SQLiteDatabase database = new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        try {
            if (hook != null) {
                hook.preKey(database);
            }
            database.key("main", password, fresh);
            if (hook != null) {
                hook.postKey(database);
            }
        } catch (SQLiteException e) {
            database.close();
            throw e;
        }
        return database;
    }

    /** Runs a statement, with SQLCipher's key statements and export function among them. */
    public void rawExecSQL(String sql) {
        Matcher matcher;
        if ((matcher = KEY.matcher(sql)).matches()) {
            String key = unquote(matcher.group(2));
            if (matcher.group(1) == null) {
                key("main", key, false);
            } else {
                db.execSQL("PRAGMA main.application_id = " + fingerprint(key));
            }
        } else if ((matcher = ATTACH.matcher(sql)).matches()) {
            String path = unquote(matcher.group(1));
            boolean fresh = new File(path).length() == 0;
            db.execSQL("ATTACH DATABASE ? AS " + matcher.group(2), new Object[]{path});
            key(matcher.group(2), unquote(matcher.group(3)), fresh);
        } else if ((matcher = EXPORT.matcher(sql)).matches()) {
            export(matcher.group(1));
        } else {
            db.execSQL(sql);
        }
    }

    void key(String schema, String password, boolean fresh) {
        int fingerprint = fingerprint(password);
        if (fresh) {
            db.execSQL("PRAGMA " + schema + ".application_id = " + fingerprint);
        } else if (DatabaseUtils.longForQuery(db, "PRAGMA " + schema + ".application_id", null) != fingerprint) {
            throw new SQLiteException("file is not a database");
        }
    }

    /** Copies the schema and rows of the main database into the attached one. */
    private void export(String schema) {
        List<String> tables = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql NOT NULL ORDER BY type = 'table' DESC", null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (!name.startsWith("sqlite_")) {
                    db.execSQL(CREATE.matcher(cursor.getString(2)).replaceFirst("$1" + schema + "."));
                }
                if ("table".equals(cursor.getString(0))) {
                    tables.add(name);
                }
            }
        } finally {
            cursor.close();
        }
        for (String table : tables) {
            db.execSQL("INSERT INTO " + schema + ".\"" + table + "\" SELECT * FROM main.\"" + table + "\"");
        }
    }

    private static String unquote(String quoted) {
        return quoted.replace("''", "'");
    }

    private static int fingerprint(String key) {
        if (key == null || key.isEmpty()) {
            return 0;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.wrap(digest).getInt();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
