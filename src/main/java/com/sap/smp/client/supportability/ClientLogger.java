/*
 * Sends each message to android.util.Log with the logger's id as tag, appending the stack trace
 * when a throwable is given.
 */
package com.sap.smp.client.supportability;

import android.util.Log;

/**
 * Writes messages through android.util.Log, tagged with the logger's id, from its level up.
 */
public class ClientLogger {

    private final String tag;
    /**
     * Fixed at DEBUG, the lowest level, so every message passes the check in log.
     */
    private final ClientLogLevel logLevel = ClientLogLevel.DEBUG;

    ClientLogger(String tag) {
        this.tag = tag;
    }

    public ClientLogLevel getLogLevel() {
        return logLevel;
    }

    public void logDebug(String message) {
        log(ClientLogLevel.DEBUG, message, null);
    }

    public void logInfo(String message) {
        log(ClientLogLevel.INFO, message, null);
    }

    public void logWarning(String message) {
        log(ClientLogLevel.WARNING, message, null);
    }

    public void logError(String message) {
        log(ClientLogLevel.ERROR, message, null);
    }

    public void logError(String message, Throwable throwable) {
        log(ClientLogLevel.ERROR, message, throwable);
    }

    private void log(ClientLogLevel level, String message, Throwable throwable) {
        // Compares enum order: WARNING (ordinal 2) against DEBUG (ordinal 0) gives 2 >= 0, so it
        // is written.
        if (level.isEnabled(logLevel)) {
            // The stack trace follows the message after a newline, in the same log entry.
            Log.println(level.priority, tag,
                    throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
        }
    }
}
