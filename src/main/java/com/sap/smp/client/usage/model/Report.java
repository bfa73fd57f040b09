/*
 * Immutable report row built by ModelCreator from its table, carrying both a numeric id and a
 * UUID.
 */
package com.sap.smp.client.usage.model;

/**
 * A report: the unit in which records are uploaded.
 */
public class Report {

    private final long reportID;
    private final String reportUUId;
    private final String type;
    private final long deviceInfoID;

    public Report(long reportID, String reportUUId, String type, long deviceInfoID) {
        this.reportID = reportID;
        this.reportUUId = reportUUId;
        this.type = type;
        this.deviceInfoID = deviceInfoID;
    }

    public long getReportID() {
        return reportID;
    }

    public String getReportUUId() {
        return reportUUId;
    }

    public String getType() {
        return type;
    }

    /**
     * The id of the report's DeviceInfo row, read from the INFO_FK column.
     */
    public long getDeviceInfoID() {
        return deviceInfoID;
    }
}
