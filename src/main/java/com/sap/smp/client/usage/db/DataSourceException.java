/*
 * Checked exception for failed usage store operations, carrying a message and optionally the
 * underlying cause.
 */
package com.sap.smp.client.usage.db;

/**
 * A usage store operation that failed.
 */
public class DataSourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataSourceException(String message) {
        super(message);
    }

    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
