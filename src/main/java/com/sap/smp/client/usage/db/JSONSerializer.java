package com.sap.smp.client.usage.db;

import com.sap.smp.client.usage.Timer;
import com.sap.smp.client.usage.model.DeviceInfo;
import com.sap.smp.client.usage.model.Record;
import com.sap.smp.client.usage.model.Report;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Provides methods to serialize the given json objects.
 */
class JSONSerializer {

    /**
     * Formats the provided date based on the ISO-8601
     *
     * @return The formatted date
     */
    public static String formatDate(Date date) {
        // SimpleDateFormat's Z writes the offset as "+0100", while ISO-8601 wants "+01:00". The
        // colon goes two characters before the end because the offset is always last, so
        // "12:30:45.123+0100" becomes "12:30:45.123+01:00".
        final class SpecialDateFormat extends SimpleDateFormat {
            private static final long serialVersionUID = 1L;

            public SpecialDateFormat(String pattern) {
                super(pattern);
            }

            @Override
            public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
                return super.format(date, toAppendTo, pos).insert(toAppendTo.length() - 2, ":");
            }
        }
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe. The output uses the JVM's default time zone.
        SimpleDateFormat df = new SpecialDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        return df.format(date);
    }

    /* Serializes a Timer instance as a JSON string
    *
    * @return serialization of a Timer
    */
    public static String serializeTimer(Timer timer) {
        return "{"
                + "\"start\":\"" + formatDate(timer.getStart()) + "\""
                + ",\"duration\":" + timer.getDuration()
                + "}";
    }


    /* Serializes a Record instance as a JSON string
    *
    * @return serialization of a Record
    */
    public static String serializeRecord(Record record) {
        // The record id, type and key are written between quotes without escaping.
        StringBuilder serialization = new StringBuilder();
        serialization.append('{');

        serialization.append("\"recordID\":")
                .append('\"').append(record.getRecordUUId()).append('\"');
        serialization.append(',');

        serialization.append("\"type\":")
                .append('\"').append(record.getType()).append('\"');
        serialization.append(',');

        serialization.append("\"key\":")
                .append('\"').append(record.getKey()).append('\"');
        serialization.append(',');

        serialization.append("\"info\":");
        // Info is written as raw JSON object text. An empty value becomes {} so the output stays
        // valid JSON.
        if (record.getInfo().isEmpty()) {
            serialization.append("{}");
        } else {
            serialization.append(record.getInfo());
        }

        // The userSessionId field appears only when the record belongs to a session.
        if(record.getUserSession() != null) {
            serialization.append(',');
            serialization.append("\"userSessionId\":")
                    .append('\"').append(record.getUserSession()).append('\"');
        }

        // The timestamp is milliseconds since the epoch.
        Date date = new Date(record.getTimestamp());
        String dateStr = formatDate(date);

        serialization.append(',');
        serialization.append("\"timestamp\":")
                .append('\"').append(dateStr).append('\"');

        serialization.append('}');

        return serialization.toString();
    }

    /* Serializes a DeviceInfo metadata instance as a JSON string
    *
    *  @param deviceInfo metadata instance
    * @return serialization of a DeviceInfo inside a JSON string
    */
    public static String serializeDeviceInfo(DeviceInfo deviceInfo) {
        return "{"
                + "\"Platform\":" + "\"" + deviceInfo.getPlatform() + "\""
                + ",\"Version\":" + "\"" + deviceInfo.getVersion() + "\""
                + ",\"Model\":" + "\"" + deviceInfo.getModel() + "\""
                + ",\"Application\":" + "\"" + deviceInfo.getApplication() + "\""
                + ",\"AppVersion\":" + "\"" + deviceInfo.getApplicationVersion() + "\""
                + "}";
    }

    /* Serializes a Report instance as a JSON string
    *
    * @return serialization of a Reportstring
    */
    public static String serializeReport(Report report) {
        // Returns a template, not finished JSON: the two %s are meant for String.format with the
        // info and the records. A % in the report id or type would break that call.
        return "{\"reportID\":\"" + report.getReportUUId() + "\",\"type\":\"" + report.getType() + "\",\"info\": %s,\"records\": %s}";
    }


    /**
     * Keys are written as they are, and only values are escaped. An empty map gives "{}", and a
     * null value throws NullPointerException in the escaping.
     */
    public static String serializeInfo(Map<String, String> info) {
        StringBuilder serialization = new StringBuilder();

        serialization.append("{");
        int count = 0;

        for (String key : info.keySet()) {
            count++;

            String val = info.get(key);
            serialization.append("\"" + key + "\":\"" + escapeSpecialCharachters(val) + "\"");
            if (count != info.keySet().size()) {
                serialization.append(",");
            }
        }
        serialization.append("}");

        return serialization.toString();
    }

    private static String escapeSpecialCharachters(String str) {
		/*
		 * Escaped Charachters: backslash, backspace, formfeed, newline, return, tab, \"
		 * */
        List<String> escapeSequences = Arrays.asList("\\", "\b", "\f", "\n", "\r", "\t", "\"");
        // JSON escape written for each character above, in the same order
        List<String> replacements = Arrays.asList("\\\\", "\\b", "\\f", "\\n", "\\r", "\\t", "\\\"");

        // Backslash has to be replaced first. Otherwise a newline would become \n and then \\n.
        for (int i = 0; i < escapeSequences.size(); i++) {
            str = str.replace(escapeSequences.get(i), replacements.get(i));
        }
        return str;
    }
}
