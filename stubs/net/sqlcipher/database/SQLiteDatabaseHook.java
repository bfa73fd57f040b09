/*
 * STAND-IN for SQLCipher's hook around keying a database (see SQLiteDatabase in this folder).
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
