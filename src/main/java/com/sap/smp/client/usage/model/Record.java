/*
 * Immutable row of the usage records table, built by ModelCreator; it pairs a numeric row id with
 * a UUID string and ties the entry to its session.
 */
package com.sap.smp.client.usage.model;

/**
 * One logged usage entry.
 */
public class Record {

    private final long recordId;
    private final String recordUUId;
    private final String type;
    private final String key;
    private final String info;
    private final String userSession;
    private final long timestamp;

    /**
     * Arguments follow ModelCreator.createRecord: RECORD_ID, RECORD_UUID, TYPE, KEY, INFO,
     * USERSESSION_FK, TIMESTAMP.
     */
    public Record(long recordId, String recordUUId, String type, String key, String info,
                  String userSession, long timestamp) {
        this.recordId = recordId;
        this.recordUUId = recordUUId;
        this.type = type;
        this.key = key;
        this.info = info;
        this.userSession = userSession;
        this.timestamp = timestamp;
    }

    public long getRecordId() {
        return recordId;
    }

    public String getRecordUUId() {
        return recordUUId;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getInfo() {
        return info;
    }

    /** The UUID of the user session the entry was logged in. */
    public String getUserSession() {
        return userSession;
    }

    /**
     * The stored number, returned unchanged.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
