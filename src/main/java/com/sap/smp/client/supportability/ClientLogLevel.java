package com.sap.smp.client.supportability;

import android.util.Log;

/**
 * Log levels of a {@link ClientLogger}, from the most detailed to the most severe.
 */
public enum ClientLogLevel {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARNING(Log.WARN),
    ERROR(Log.ERROR);

    /**
     * The android.util.Log priority passed to Log.println.
     */
    final int priority;

    ClientLogLevel(int priority) {
        this.priority = priority;
    }

    /**
     * Whether messages of this level are written by a logger set to the given level.
     */
    public boolean isEnabled(ClientLogLevel loggerLevel) {
        // Uses declaration order: WARNING.isEnabled(INFO) is true, INFO.isEnabled(WARNING) is
        // false.
        return compareTo(loggerLevel) >= 0;
    }
}
