package com.sap.smp.client.usage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.usage.Timer;
import com.sap.smp.client.usage.Usage;
import com.sap.smp.client.usage.model.DeviceInfo;
import com.sap.smp.client.usage.model.Record;
import com.sap.smp.client.usage.model.Report;
import com.sap.smp.client.usage.model.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Database operator for the Usage SDK.
 */
public class UsageDataSource {
    public static final String LOGGER_ID = "com.sap.smp.usage";
    private Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private ClientLogger logger;
    private Map<String, Timer> timerMap = new HashMap<String, Timer>();

    /**
     * Opens the usage database with the given key, re-creating the database if it cannot be opened.
     */

    public UsageDataSource(Context context, String key) {
        this.context = context;
        logger = Supportability.getInstance().getClientLogger(context, LOGGER_ID);
        // SQLCipher's native libraries must be loaded before the helper opens any database.
        SQLiteDatabase.loadLibs(context);
        dbHelper = new DatabaseHelper(context);
        // We try to open the database max. 2 times.
        // If the first time didn't succeed it means there is a problem with the
        // database, so it needs to get re-created.
        int i = 1;
        // The counter runs the loop body twice (i = 1, then 0). A first failure deletes the
        // database file so the second attempt creates a fresh one. If the second attempt also
        // fails, the file is deleted again and the constructor returns with database left null.
        while (i-- >= 0) {
            try {
                if (key == null) {
                    // A null key opens the database with an empty passphrase, the same value
                    // changeEncryptionKey uses for the unencrypted case.
                    database = dbHelper.getWritableDatabase("");
                } else {
                    database = dbHelper.getWritableDatabase(key);
                }
                return;
            } catch (Exception e) {
                DatabaseHelper.deleteDatabase(context);
            }
        }
    }

    /**
     * A new device info model will be created and persisted if it differs from the latest one in
     * the database. Older device info models remain in the database until they get deleted
     * together with their uploaded Reports.
     *
     * @param context
     */
    public void refreshDeviceInfo(Context context) {
        DeviceInfo newDeviceInfo = new DeviceInfo();
        newDeviceInfo.fill(context);
        logger.logDebug("Device information: " + "\n" + "Application Name: "
                + newDeviceInfo.getApplication() + "\n" + "Application Version: "
                + newDeviceInfo.getApplicationVersion() + "\n" + "Phone Model: "
                + newDeviceInfo.getModel() + "\n" + "System Version: "
                + newDeviceInfo.getVersion());
        // Get the latest DeviceInfo
        Cursor cursor = database.rawQuery("select * from DeviceInfo order by deviceinfoid desc limit 1", null);
        try {
            DeviceInfo currentDeviceInfo = null;
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                currentDeviceInfo = ModelCreator.createDeviceInfo(cursor);
            }
            // Check if refresh is needed
            if (!newDeviceInfo.equals(currentDeviceInfo)) {
                ContentValues values = new ContentValues();
                values.put("appName", newDeviceInfo.getApplication());
                values.put("appVersion",
                        newDeviceInfo.getApplicationVersion());
                values.put("phoneModel", newDeviceInfo.getModel());
                values.put("version", newDeviceInfo.getVersion());
                long insertId = database.insert("DeviceInfo", null, values);
                if (insertId == -1) {
                    logger.logError("Failed to persist current device info.");
                } else {
                    logger.logInfo("Current device info successfully persisted.");
                }
            } else {
                logger.logInfo("No need to persist current device info: latest is up-to-date.");
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Starts a user session. The session can be ended with {@link #closeUserSession()} or when
     * assigning a new session with {@link #startUserSession()}
     */
    public void startUserSession() throws DataSourceException {
        startSession("UserSession");
    }

    /**
     * Ends the current User Session.
     *
     * @throws DataSourceException
     */
    public void closeUserSession() throws DataSourceException {
        // The session closed here is the one with the highest sessionId, whether or not it is
        // marked current.
        Cursor cursor = database.rawQuery("select * from UserSession order by sessionId desc limit 1", null);

        try {
            if (cursor.moveToFirst()) {
                long recordId;
                UserSession currentUserSession = ModelCreator.createUserSession(cursor);
                currentUserSession.stop();
                // The Record insert and the UserSession link form one transaction. If the update
                // matches no row, the exception skips setTransactionSuccessful and endTransaction
                // rolls back the Record.
                database.beginTransaction();
                try {
                    recordId = createRecord(currentUserSession);
                    ContentValues values = new ContentValues();
                    values.put("record", recordId);
                    int updateResult = database.update("UserSession", values,
                            "sessionId=?",
                            new String[]{Long.toString(cursor.getLong(0))});
                    if (updateResult == 0) {
                        throw new DataSourceException("User Session with ID: \""
                                + currentUserSession.getUserSessionId()
                                + "\" failed to be connected with Record.\n");
                    } else {
                        database.setTransactionSuccessful();
                        logger.logDebug("User Session with ID: \""
                                + currentUserSession.getUserSessionId() + "\" closed. \n");
                    }
                } finally {
                    database.endTransaction();
                }

            } else {
                logger.logWarning("No current user session was found to close.");
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Logs the start time for a tagged call.
     *
     * @param key
     */
    public void timeStart(String key) throws DataSourceException {
        // A second start with the same key replaces the in-memory Timer. The persisted unique row
        // is reused with a new timerid, so only the latest start can be stopped.
        timerMap.put(key, startTimer(key));
        logger.logDebug("Timer started with key " + key);
    }

    /**
     * Logs the end time for a tagged call.
     *
     * @param key
     * @param infoDictionary In form of String-String Map.
     */
    public void timeEnd(String key, Map<String, String> infoDictionary, String type) throws DataSourceException {
        Timer timer = timerMap.get(key);
        if (timer != null) {
            // The timer stays in timerMap after stopping. Calling timeEnd again for the same key
            // re-enters stopTimer and takes the path that updates the Record already linked to it.
            stopTimer(timerMap.get(key), infoDictionary, type);
        } else {
            logger.logError("No timer found with key " + key);
        }
    }

    /**
     * This method is used for creating a timer but it won't send any record with it, only the given
     * key to deal with it when using stopTimer() method.
     *
     * @param key
     * @return New Timer instance for the given key
     */
    public Timer makeTimer(String key) {
        Timer timer = new Timer(key);
        ContentValues values = new ContentValues();
        values.put("timerid", timer.getId());
        values.put("key", key);
        // Timers from makeTimer are stored as non-unique, so startTimer never finds or overwrites
        // them. Each call adds its own row.
        values.put("isUnique", false);
        long insertId = database.insert("Timer", null, values);
        if (insertId == -1) {
            logger.logError("Failed to create new Timer with key " + key);
        } else {
            logger.logDebug("New Timer created with key " + key);
        }
        return timer;
    }

    /**
     * This method is checking if there is a timer saved in the table with the given key and
     * isUnique value of true. If there is then it will update it, if not, will create a new one.
     *
     * @param key
     * @return New Timer instance for the given key
     * @throws DataSourceException
     */
    private Timer startTimer(String key) throws DataSourceException {
        Cursor cursor = database
                .rawQuery("select timerid from Timer where key=? and isUnique=?",
                        new String[]{key, "1"});
        boolean isCursorFilled;
        try {
            // Only existence matters here. The cursor is closed before any write so no read stays
            // open during insert or update.
            isCursorFilled = (cursor.moveToFirst());
        } finally {
            cursor.close();
        }

        Timer timer = new Timer(key);

        if (!isCursorFilled) {
            ContentValues values = new ContentValues();
            values.put("timerid", timer.getId());
            values.put("key", key);
            values.put("isUnique", true);
            long insertId = database.insert("Timer", null, values);
            if (insertId == -1) {
                throw new DataSourceException("Failed to persist new Timer with key " + key);
            } else {
                logger.logDebug("New Timer created with key " + key);
            }
        } else {
            // Reusing the existing row keeps at most one unique row per key. Its timerid is
            // replaced, so a Timer object from an earlier start no longer matches in stopTimer,
            // and its Record link is cleared, so the next stop creates a new Record.
            ContentValues values = new ContentValues();
            values.put("timerid", timer.getId());
            values.putNull("record");
            int updateId = database.update("Timer", values,
                    "key=? and isUnique=?",
                    new String[]{key, "1"});
            if (updateId == 0) {
                throw new DataSourceException("Failed to update already persisted Timer with key " + key);
            } else {
                logger.logDebug("Timer updated with key " + key);
            }
        }
        return timer;
    }

    /**
     * Stops a given timer instance saving the measured time significates in the database.
     *
     * @param timer
     * @param infoDictionary
     * @throws DataSourceException
     */
    public void stopTimer(Timer timer, Map<String, String> infoDictionary, String type)
            throws DataSourceException {
        // Stop timer
        timer.stop();
        ContentValues values = new ContentValues();
        //Check for reserved key names
        if (infoDictionary != null) {
            // Caller values for the reserved keys are only reported, not rejected. The two put
            // calls below overwrite them.
            if (infoDictionary.containsKey("start")
                    || infoDictionary.containsKey("duration")) {
                logger.logError("\"start\" and \"duration\" key names are reserved for timer "
                        + "information when using Usage timekeeping methods. These key values "
                        + "will be over-written into the Usage database record by the "
                        + "information from the timer.");
            }
        } else {
            // A null map is replaced with an empty one, so the info always carries at least start
            // and duration.
            infoDictionary = new HashMap<String, String>();
        }
        // Update info dictionary with timer attributes
        infoDictionary.put("start", JSONSerializer.formatDate(timer.getStart()));
        // The caller's map is modified in place when one is passed.
        infoDictionary.put("duration", String.valueOf(timer.getDuration()));
        //Get Timer from the database and read field 'record'.
        Cursor cursor = database
                .rawQuery("select record from Timer where key=? and timerid=?",
                        new String[]{timer.getKey(), timer.getId()});
        boolean isCursorFilled;
        String recordRef = null;
        try {
            isCursorFilled = (cursor.moveToFirst());
            if (isCursorFilled) {
                // Record is read as a string so it can be bound directly in the Record update
                // below. A null or empty value means no Record is linked yet.
                recordRef = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        //Throw an exception if no timer found in the database. This should never happen.
        if (!isCursorFilled) {
            throw new DataSourceException("No timer object found in local database with key: "
                    + timer.getKey() + " and ID: " + timer.getId());
        } else if ((recordRef == null) || recordRef.isEmpty()) {
            //If there is no record set yet then need to create new Record for this timer.
            database.beginTransaction();
            try {
                long recordId = createRecord(timer, JSONSerializer
                                .serializeInfo(infoDictionary),
                        (type == null) ? "timer" : type);
                values.clear();
                values.put("record", recordId);
                int updateId = database.update("Timer", values,
                        "key=? and timerid=?",
                        new String[]{timer.getKey(), timer.getId()});
                if (updateId == 0) {
                    throw new DataSourceException(
                            "Failed to update data for stopped Timer with key "
                                    + timer.getKey());
                } else {
                    database.setTransactionSuccessful();
                    logger.logDebug("Successfully persisted data for stopped Timer with key "
                            + timer.getKey());
                }
            } finally {
                database.endTransaction();
            }
        } else {
            //A record is already connected to this timer.
            //Update the record with timer data (info).
            values.clear();
            // For an already-linked Timer only the info column is replaced. Type, key and
            // timestamp of the original Record stay as they were.
            values.put("info", JSONSerializer.serializeInfo(infoDictionary));
            int updateId = database.update("Record", values,
                    "recordid=?",
                    new String[]{recordRef});
            if (updateId == 0) {
                throw new DataSourceException("Failed to update data for stopped Timer with key "
                        + timer.getKey());
            } else {
                logger.logDebug("Successfully updated data for stopped Timer with key "
                        + timer.getKey());
            }
        }
    }

    /**
     * This method is used for starting a new session recording.
     *
     * @param tableName Name of the database table to insert data to.
     * @return UUID of the new session.
     * @throws DataSourceException
     */
    private String startSession(String tableName) throws DataSourceException {
        Timer newSessionTimer = new Timer("session");
        ContentValues values = new ContentValues();
        // Unmark the current session.
        values.put("isCurrent", 0);
        // All rows flagged current are cleared first, so after the insert exactly one session
        // carries isCurrent = 1. The result of this update is not checked.
        database.update(tableName, values, "isCurrent=?",
                new String[]{"1"});
        // Save new current mark.
        values.clear();
        // The UUID is 12 random lowercase alphanumerics from generateRandomString. Uniqueness is
        // not checked against existing rows.
        String sessionUUID = generateRandomString();
        values.put("sessionUUId", sessionUUID);
        values.put("start", newSessionTimer.getStart()
                .getTime());
        values.put("isCurrent", 1);
        long insertId = database.insert(tableName, null, values);
        if (insertId == -1) {
            throw new DataSourceException("Failed to persist data at User session start.");
        } else {
            logger.logDebug("User session started with id " + insertId + ", and uuid "
                    + sessionUUID);
        }
        return sessionUUID;
    }

    /**
     * Get current UserSession UUID, starting a new session if there is none.
     *
     * @return
     * @throws DataSourceException
     */
    private String getCurrentUserSessionUUID() throws DataSourceException {
        // Find current user session
        Cursor cursor = database.rawQuery("select sessionUUId from UserSession where isCurrent=?",
                new String[]{"1"});
        String currentUserSessionUUID;
        try {
            if (cursor.moveToFirst()) {
                currentUserSessionUUID = cursor.getString(0);
            } else {
                currentUserSessionUUID = null;
            }
        } finally {
            cursor.close();
        }
        // With no current session, one is started implicitly, so every Record gets a session UUID.
        return (currentUserSessionUUID == null)
                ? startSession("UserSession")
                : currentUserSessionUUID;
    }

    /**
     * @return Current DeviceInfo id.
     */
    private long getCurrentDeviceInfoId() {
        // Returns -1 when no DeviceInfo row is marked current.
        return getCurrentId(
                "DeviceInfo",
                "deviceinfoid");
    }

    /**
     * Get the Current Report's id
     *
     * @return
     * @throws DataSourceException
     */
    private long getCurrentReportId() throws DataSourceException {
        long currentId = getCurrentId("Report",
                "reportid");
        // -1 is the sentinel from getCurrentId, which is safe because SQLite rowids from insert
        // never become negative here.
        if (currentId == -1) {
            //There is no current Report in the database.
            ContentValues values = new ContentValues();
            values.put("isCurrent", 0);
            database.update("Report", values,
                    "isCurrent=?",
                    new String[]{"1"});
            // Save new current mark.
            values.clear();
            // This can be -1 when no DeviceInfo row is flagged current. The value is stored in
            // info_fk unchanged.
            Long deviceInfoId = getCurrentDeviceInfoId();
            values.put("info_fk", deviceInfoId);
            values.put("isCurrent", 1);
            Date newReportDate = new Date();
            values.put("lastmodified", newReportDate.getTime());
            values.put("type", "usageReport");
            // The "RepId" prefix plus 12 random characters gives a 17-character UUID.
            values.put("reportUUId", "RepId" + generateRandomString());
            long insertId = database.insert("Report", null, values);
            if (insertId == -1) {
                throw new DataSourceException(
                        "Failed to create new Report to have a current Id.");
            } else {
                currentId = insertId;
            }
        }
        return currentId;
    }

    private long getCurrentId(String tableName, String columnName) {
        // Table and column names are concatenated into the SQL, so callers pass only fixed
        // literals. Only the flag value is bound.
        Cursor cursor = database.rawQuery("select " + columnName + " from " + tableName
                        + " where isCurrent=?",
                new String[]{"1"});
        long currentId; // Set -1 if the cursor didn't find entries as the ID doesn't
        // start from -1.
        try {
            if (cursor.moveToFirst()) {
                currentId = cursor.getLong(0);
            } else {
                currentId = -1;
            }
        } finally {
            cursor.close();
        }
        return currentId;
    }

    /**
     * This method is used for creating a Record instance for a tagged timer and return the
     * instance's ID.
     *
     * @param timer
     * @throws DataSourceException
     */
    private long createRecord(Timer timer, String infoDictionary, String type)
            throws DataSourceException {
        return createRecord(type, timer.getKey(), infoDictionary);
    }

    /**
     * This method is used for creating a Record instance for a closed user session and return the
     * instance's ID.
     *
     * @param userSession
     * @throws DataSourceException
     */
    private long createRecord(UserSession userSession) throws DataSourceException {
        return createRecord("timer", "User Session",
                JSONSerializer.serializeTimer(userSession));
    }

    /**
     * This method is used for creating a new Record instance and return it's ID.
     *
     * @param type
     * @param key
     * @param info
     * @throws DataSourceException
     */
    private long createRecord(String type, String key, String info)
            throws DataSourceException {
        ContentValues values = setRecordValues(type, key);
        // Field "info" in Record table.
        values.put("info", info);
        // Connect the Record to the current user session
        String id = getCurrentUserSessionUUID();
        values.put("userSession", id);
        long recordId = database.insert("Record", null, values);
        if (recordId == -1) {
            throw new DataSourceException("Failed to persist Record with values: " + values);
        }
        // If loglevel DEBUG is turned on
        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            // Reread the Record from the database for logging
            Cursor recordCursor = database.rawQuery("select * from Record where recordid=?",
                    new String[]{String.valueOf(recordId)});
            try {
                if (recordCursor.moveToFirst()) {
                    Record record = ModelCreator.createRecord(recordCursor);
                    logger.logDebug(JSONSerializer.serializeRecord(record));
                }
            } finally {
                recordCursor.close();
            }
        }
        return recordId;
    }

    /**
     * Used for creating a new record instance and saving data specified by it's type. <br>
     * Automatically detects the Report instance to be connected to the Record.
     *
     * @param type
     * @return ContentValues object containing the attributes for the Record instance.
     * @throws DataSourceException
     */
    private ContentValues setRecordValues(String type, String key)
            throws DataSourceException {
        // This may create a Report as a side effect. Each new Record also bumps the Report's
        // lastmodified to the Record's own timestamp.
        long reportId = getCurrentReportId();
        Date recordDate = new Date();
        ContentValues values = new ContentValues();
        values.put(
                "lastmodified",
                recordDate.getTime());
        int updateId = database.update("Report", values,
                "reportid=?",
                new String[]{String.valueOf(reportId)});
        if (updateId == 0) {
            logger.logWarning("Failed to update last modified timestamp of Report with Id "
                    + reportId);
        }
        // recreate the values
        values.clear();
        values.put("type", type);
        values.put("key", key);
        // The same Date object supplies the Report's lastmodified and the Record timestamp, so
        // both hold the same millisecond value.
        values.put("timestamp", recordDate.getTime());
        values.put("report", reportId);
        values.put("recordUUId", "RecId" + generateRandomString());
        return values;
    }

    /**
     * This method is getting one Report's info in JSON format and the Records according to this
     * Report as well. It's used for uploading the report.
     * Is also using the serializer for Report string formatting.
     *
     * @param report
     * @param date
     * @return Info of the input Report
     */

    private String getReportText(Report report, long date) {
        //Get Records
        String recordsText = getRecordsText(report.getReportID(), date);
        // A Report without qualifying Records yields null, and the caller skips the upload for it.
        if (recordsText == null) {
            return null;
        }
        // The Report serializer's output is used as a format string with two %s slots: device info
        // first, then the records array.
        return String.format(JSONSerializer.serializeReport(report), getDeviceInfoText(),
                recordsText);
    }

    /**
     * Serializes all instances of DeviceInfo.
     *
     * @return Formated String from all DeviceInfo instances.
     */
    private String getDeviceInfoText() {
        StringBuilder deviceInfoText = new StringBuilder();
        //Get device info
        Cursor cursor = database.rawQuery("select * from DeviceInfo", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // isFirst decides the separator, giving "a,b,c" with no leading or trailing
                    // comma.
                    if (!cursor.isFirst()) {
                        deviceInfoText.append(",");
                    }
                    deviceInfoText.append(JSONSerializer
                            .serializeDeviceInfo(ModelCreator
                                    .createDeviceInfo(cursor)));
                } while (cursor.moveToNext());
            } else {
                return "";
            }
        } finally {
            cursor.close();
        }
        return deviceInfoText.toString();
    }

    /**
     * Serializes all Records of the given Report that are created at or before the given date.
     *
     * @param reportId
     * @param date
     * @return
     */
    private String getRecordsText(long reportId, long date) {
        //Get Records
        Cursor cursor = database.rawQuery("select * from Record where report=? and timestamp <=?",
                new String[]{Long.toString(reportId), Long.toString(date)});
        StringBuilder recordsText = new StringBuilder();
        try {
            if (cursor.moveToFirst()) {
                recordsText.append("[");
                do {
                    if (!cursor.isFirst()) {
                        recordsText.append(",");
                    }
                    recordsText.append(JSONSerializer
                            .serializeRecord(ModelCreator
                                    .createRecord(cursor)));
                } while (cursor.moveToNext());
                recordsText.append("]");
            } else {
                // Null, not "[]", signals that there is nothing to send.
                return null;
            }
        } finally {
            cursor.close();
        }
        return recordsText.toString();
    }

    /**
     * Sends each Report with its Records in a JSONArray body using a POST method.<br>
     * Deletes the sent data from the database.
     *
     * @param context
     * @param url
     * @param httpConversationManager
     * @param retention               days by which Records are held back when not on wifi
     */
    public void uploadReport(final Context context, URL url,
                             HttpConversationManager httpConversationManager, int retention) {
        // Airplane mode is checked first because isConnectionAvailable alone could report a stale
        // state.
        if (isAirplaneModeOn(context)) {
            logger.logWarning("Failed to initiate upload, device is in airplane mode.");
            return;
        }
        if (!isConnectionAvailable(context)) {
            logger.logWarning("Failed to initiate upload, no connection is available.");
            return;
        }
        Cursor cursor = database.rawQuery("select * from Report order by reportid", null);
        try {
            Report report;
            if (cursor.moveToFirst()) {
                // Convert retention days to milliseconds
                long retentionMS = TimeUnit.MILLISECONDS.convert(
                        retention,
                        TimeUnit.DAYS);
                do {
                    String reportText;
                    report = ModelCreator.createReport(cursor);
                    // The cutoff is taken per Report, so Reports in one call may use slightly
                    // different bounds.
                    long recordsMaxDate = new Date().getTime();
                    if (isOnWifi(context)) {
                        reportText = getReportText(report, recordsMaxDate);
                    } else { // only Records older than the retention period
                        // Off wifi, only Records older than the retention window are sent.
                        // Retention 0 sends everything up to now.
                        recordsMaxDate = recordsMaxDate - retentionMS;
                        reportText = getReportText(report, recordsMaxDate);
                    }
                    if (reportText != null && !reportText.isEmpty()) {
                        // The report text is wrapped as a one-element JSON array. The same cutoff
                        // is passed on so that cleanup deletes only what was sent.
                        uploadReport(report, "[" + reportText + "]", url,
                                httpConversationManager, recordsMaxDate);
                    }
                } while (cursor.moveToNext());
            } else {
                logger.logWarning("Failed to initiate upload, no Report could be fetched.");
                return;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Clears the rows of the given Report from the database that are not newer than the given date.
     *
     * @param report
     * @param date
     */
    private void clearTables(Report report, long date) {
        // Skips cleanup when Usage is no longer initialized by the time the asynchronous response
        // arrives.
        if (!Usage.getInstance().isInitialized()) {
            return;
        }

        long reportId = report.getReportID();
        logger.logDebug("Cleanup for Report " + reportId
                + " is initiated.");
        Cursor recordCursor = database.rawQuery("select * from Record where report=? and timestamp <=?",
                new String[]{Long.toString(reportId), Long.toString(date)});
        try {
            if (recordCursor.moveToFirst()) {
                do {
                    // Delete user session
                    Record connectedRecord = ModelCreator.createRecord(recordCursor);
                    // The Record's userSession column holds the session UUID.
                    int rows = database.delete("UserSession",
                            "sessionUUId=? and record=?",
                            new String[]{connectedRecord.getUserSession(),
                                    Long.toString(connectedRecord.getRecordId())});
                    logCleanupInfo(reportId, "UserSession", rows);
                    rows = database.delete("Timer",
                            "key=? and record=?", new String[]{
                                    connectedRecord.getKey(),
                                    Long.toString(connectedRecord.getRecordId())
                            });
                    logCleanupInfo(reportId, "Timer", rows);
                    // Delete record
                    rows = database.delete("Record",
                            "recordid=? and report=?",
                            new String[]{Long.toString(connectedRecord.getRecordId()),
                                    Long.toString(reportId)});
                    logCleanupInfo(reportId, "Record", rows);
                } while (recordCursor.moveToNext());
            }
        } finally {
            recordCursor.close();
        }

        // The Report and its DeviceInfo row are removed only after every Record of that Report is
        // gone. Newer Records keep both alive for a later upload.
        Cursor leftoversCursor = database.rawQuery("select * from Record where report=?",
                new String[]{Long.toString(report.getReportID())});
        try {
            if (!leftoversCursor.moveToFirst()) {
                int rows = database.delete("DeviceInfo",
                        "deviceinfoid=?",
                        new String[]{Long.toString(report.getDeviceInfoID())});
                logCleanupInfo(reportId, "DeviceInfo", rows);
                rows = database.delete("Report",
                        "reportid=?",
                        new String[]{Long.toString(reportId)});
                logCleanupInfo(reportId, "Report", rows);
            }
        } finally {
            leftoversCursor.close();
        }
    }

    /**
     * Helper for logging database cleanup info for debugging purpose
     *
     * @param reportId  current report id
     * @param tableName name of the deleted table
     * @param rows      affecting rows count
     */
    private void logCleanupInfo(long reportId, String tableName, int rows) {
        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            StringBuilder sb = new StringBuilder()
                    .append("Cleanup for Report ")
                    .append(reportId)
                    .append(" from table ")
                    .append(tableName)
                    .append(" affected ")
                    .append(rows)
                    .append(" rows.");
            logger.logDebug(sb.toString());
        }
    }

    private boolean isConnectionAvailable(Context context) {
        logger.logDebug("Checking network connection.");
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            logger.logDebug("Network connection exists.");
            return true;
        }
        logger.logDebug("No network connection.");
        return false;
    }

    private boolean isAirplaneModeOn(Context context) {
        // Airplane mode moved from Settings.System to Settings.Global in API 17, so older devices
        // read the old location.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    private boolean isOnWifi(Context context) {
        logger.logDebug("Checking if device is on wifi.");
        // Is WiFi connected?
        boolean networkState = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
        if (networkState) {
            logger.logDebug("Device is on wifi.");
            return true;
        } else {
            logger.logDebug("Device is not on wifi.");
            return false;
        }
    }

    /**
     * Posts the given report text and clears the uploaded data on success.
     *
     * @param report
     * @param jsonText
     * @param url
     */
    private void uploadReport(final Report report, final String jsonText, URL url,
                              HttpConversationManager httpConversationManager, final long date) {
        logger.logDebug("Uploading of Report " + report.getReportID()
                + " started, to URL: " + url.toString());
        IHttpConversation httpConv;
        httpConv = httpConversationManager.create(url);
        httpConv.setMethod(HttpMethod.POST);

        final byte[] jsonAsBytes;
        try {
            jsonAsBytes = jsonText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.logError("UsageDataSource uploadReport() exception: "
                    + e.getClass().getSimpleName(), e);
            return;
        }

        httpConv.setRequestListener(new IRequestListener() {
            @Override
            public Object onRequestHeaderSending(ISendEvent sendEvent) {
                // The length counts UTF-8 bytes, not characters, so it matches what
                // onRequestBodySending writes.
                String length = String.valueOf(jsonAsBytes.length);
                String CONTENT_LENGTH = "Content-Length";
                String CONTENT_TYPE = "Content-Type";
                String MULTIPART_FORM_DATA = "multipart/form-data";
                sendEvent.getRequestHeaders().put(CONTENT_TYPE, MULTIPART_FORM_DATA);
                sendEvent.getRequestHeaders().put(CONTENT_LENGTH, length);
                return null;
            }

            @Override
            public Object onRequestBodySending(ITransmitEvent requestStreamEvent)
                    throws IOException {
                requestStreamEvent.getStream().write(jsonAsBytes);
                return null;
            }
        });

        // register listener
        httpConv.setResponseListener(new IResponseListener() {
            @Override
            public void onResponseReceived(IReceiveEvent responseEvent) throws IOException {
                int statusCode = responseEvent.getResponseStatusCode();
                StringBuilder sb = new StringBuilder()
                        .append("Uploaded report text: ")
                        .append("\n")
                        .append(jsonText);
                String uploadedText = sb.toString();
                // Only 200, 201 and 202 count as success and clear the uploaded rows.
                if (statusCode == 200 || statusCode == 201 || statusCode == 202) {
                    logger.logDebug("Upload of report " + report.getReportID()
                            + " successfully finished.");
                    logger.logDebug(uploadedText);
                    clearTables(report, date);
                } else {
                    logger.logError("Upload of report " + report.getReportID()
                            + " failed " + "with status code: " + statusCode);

                    // On 400 or 500 the data is also deleted so it is not resent. Any other
                    // failing status keeps the rows for the next upload.
                    switch (statusCode) {
                        case 500:
                        case 400:
                            logger.logError(getStringFromInputStream(responseEvent.getStream()));
                            logger.logError(uploadedText);
                            // StatusCode 400 or 500: the Report content is not uploaded again.
                            clearTables(report, date);
                            break;
                    }
                }
            }
        });

        // The request runs asynchronously. Cleanup happens later in the response listener on
        // whatever thread delivers it.
        httpConv.start();
    }

    /**
     * Creates a Record with the given key, info and type.
     *
     * @param typeDescription key of the Record
     * @param infoDictionary  In form of String-String Map
     * @throws DataSourceException
     */
    public void log(String typeDescription, Map<String, String> infoDictionary, String type)
            throws DataSourceException {
        // Null type and info are stored as empty strings rather than null.
        createRecord(
                (type == null) ? "" : type,
                typeDescription,
                (infoDictionary != null) ? JSONSerializer.serializeInfo(infoDictionary) : "");
    }

    public static String generateRandomString() {
        String SALTCHARS = "abcdefghijklmnopqrstuvwxyz" + "0123456789";
        StringBuilder salt = new StringBuilder();
        // java.util.Random gives uniqueness only by chance. These strings serve as identifiers,
        // not secrets.
        Random rnd = new Random();
        char[] saltchars = SALTCHARS.toCharArray();
        while (salt.length() < 12) { // length of the random string.
            int index = rnd.nextInt(saltchars.length);
            salt.append(saltchars[index]);
        }
        return salt.toString();
    }

    private String getStringFromInputStream(InputStream stream) {
        if (stream == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            logger.logError("Unable to read inputstream.", e);
        }
        // An unreadable stream yields whatever was read before the failure. A null stream yields
        // null.
        return sb.toString();
    }

    /**
     * Returns a String in form of a JSONArray with the information of all Reports in the database
     * (without any date constraints or date filters).
     *
     * @return JSON formatted String with all Reports' information
     */
    public String getReportsText() {
        Cursor cursor = database.rawQuery("select * from Report order by reportid", null);
        // An empty table returns a literal empty array.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return "[]";
        }
        Report report;
        StringBuilder builder = new StringBuilder("[");
        do {
            report = ModelCreator.createReport(cursor);
            // A Report with no Records has no text and is left out.
            String reportText = getReportText(report, new Date().getTime());
            if (reportText == null) {
                continue;
            }
            if (builder.length() > 1) {
                builder.append(",");
            }
            builder.append(reportText);
        } while (cursor.moveToNext());
        cursor.close();
        return builder.append("]").toString();
    }

    public void destroy() {
        DatabaseHelper.deleteDatabase(context);
    }

    public void changeEncryptionKey(String oldKey, String newKey) throws DataSourceException {
        // Null and empty keys are treated alike, meaning an unencrypted database.
        if (oldKey == null) {
            oldKey = "";
        }

        try {
            // Throws exception if the old key was wrong
            dbHelper.getReadableDatabase(oldKey);
        } catch (SQLiteException e) {
            throw new DataSourceException("Old encryption key is invalid." + e.getLocalizedMessage(), e);
        }

        // No need to convert to encrypted/plaintext, just changing the password of an already
        // encrypted database
        if (oldKey != null && !oldKey.isEmpty() && newKey != null && !newKey.isEmpty()) {
            database.rawExecSQL(String.format("PRAGMA rekey = '%s'", newKey.replace("'", "''")));
        }

        // Changing the encrypted database to plaintext
        if (oldKey != null && !oldKey.isEmpty() && (newKey == null || newKey.isEmpty())) {
            File dbPath = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
            if (dbPath.exists()) { // no need copy empty db
                try {
                    File tempDBFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());

                    // The unencrypted copy is made with sqlcipher_export into a temporary database
                    // attached with an empty key.
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath.getAbsolutePath(), oldKey, null, SQLiteDatabase.OPEN_READWRITE);
                    db.rawExecSQL(String.format("PRAGMA key = '%s'", oldKey.replace("'", "''")));
                    db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS plaintext KEY ''", tempDBFile.getAbsolutePath()));
                    db.rawExecSQL("SELECT sqlcipher_export('plaintext')");
                    db.rawExecSQL("DETACH DATABASE 'plaintext'");
                    // sqlcipher_export does not carry over user_version, so it is read here and
                    // written to the copy. Without it the helper would see version 0 and run its
                    // create or upgrade logic again.
                    int version = db.getVersion();
                    db.close();

                    db = SQLiteDatabase.openDatabase(tempDBFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
                    db.setVersion(version);
                    db.close();

                    // The copy replaces the original by delete and rename. The results of both are
                    // ignored.
                    dbPath.delete();
                    tempDBFile.renameTo(dbPath);

                    // A new helper is needed because the old open connection still refers to the
                    // replaced file and old key.
                    dbHelper = new DatabaseHelper(context);
                    database = dbHelper.getWritableDatabase("");
                } catch (IOException e) {
                    throw new DataSourceException("Could not create temporary database file." + e.getLocalizedMessage(), e);
                }
            }
        }

        // Changing the plaintext database to encrypted
        if ((oldKey == null || oldKey.isEmpty()) && newKey != null && !newKey.isEmpty()) {
            File dbPath = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
            if (dbPath.exists()) { // no need copy empty db
                try {
                    File tempDBFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());

                    SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
                    db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", tempDBFile.getAbsolutePath(), newKey.replace("'", "''")));
                    db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                    db.rawExecSQL("DETACH DATABASE 'encrypted'");
                    int version = db.getVersion();
                    db.close();

                    db = SQLiteDatabase.openDatabase(tempDBFile.getAbsolutePath(), newKey, null, SQLiteDatabase.OPEN_READWRITE);
                    db.setVersion(version);
                    db.close();

                    dbPath.delete();
                    tempDBFile.renameTo(dbPath);

                    dbHelper = new DatabaseHelper(context);
                    // After this the instance uses the newly encrypted file, so later calls need
                    // no reopen.
                    database = dbHelper.getWritableDatabase(newKey);
                } catch (IOException e) {
                    throw new DataSourceException("Could not create temporary database file." + e.getLocalizedMessage(), e);
                }
            }
        }
    }
}
