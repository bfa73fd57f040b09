/*
 * Turns the current row of a cursor into a DeviceInfo, Report, Record or UserSession by reading
 * each column by name. The column order in the query therefore does not matter, but every named
 * column must be present. The cursor must already be on a row; nothing here moves it.
 */
package com.sap.smp.client.usage.db;

import android.database.Cursor;

import com.sap.smp.client.usage.model.DeviceInfo;
import com.sap.smp.client.usage.model.Record;
import com.sap.smp.client.usage.model.Report;
import com.sap.smp.client.usage.model.UserSession;

import java.util.Date;

/**
 * Builds model objects from the current row of a cursor over their table.
 */
final class ModelCreator {

    private ModelCreator() {
    }

    static DeviceInfo createDeviceInfo(Cursor cursor) {
        return new DeviceInfo(
                text(cursor, DatabaseHelper.APPLICATION_NAME),
                text(cursor, DatabaseHelper.APPLICATION_VERSION),
                text(cursor, DatabaseHelper.PHONE_MODEL),
                text(cursor, DatabaseHelper.SYSTEM_VERSION));
    }

    /**
     * deviceInfoID comes from the INFO_FK column, linking the report to its device info row.
     */
    static Report createReport(Cursor cursor) {
        return new Report(
                number(cursor, DatabaseHelper.REPORT_ID),
                text(cursor, DatabaseHelper.REPORT_UUID),
                text(cursor, DatabaseHelper.TYPE),
                number(cursor, DatabaseHelper.INFO_FK));
    }

    /**
     * The session link is read as text, unlike the report's INFO_FK, which is read as a number.
     */
    static Record createRecord(Cursor cursor) {
        return new Record(
                number(cursor, DatabaseHelper.RECORD_ID),
                text(cursor, DatabaseHelper.RECORD_UUID),
                text(cursor, DatabaseHelper.TYPE),
                text(cursor, DatabaseHelper.KEY),
                text(cursor, DatabaseHelper.INFO),
                text(cursor, DatabaseHelper.USERSESSION_FK),
                number(cursor, DatabaseHelper.TIMESTAMP));
    }

    static UserSession createUserSession(Cursor cursor) {
        return new UserSession(
                text(cursor, DatabaseHelper.SESSION_UUID),
                new Date(number(cursor, DatabaseHelper.START)));
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow makes a missing column fail with IllegalArgumentException instead
        // of reading index -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
