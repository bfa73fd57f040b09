/*
 * Keeps one process-wide registry of loggers keyed by id. The first request for an id creates its
 * logger, and later requests get the same object.
 */
package com.sap.smp.client.supportability;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the supportability library: hands out one logger per id.
 */
public final class Supportability {

    private static final Supportability INSTANCE = new Supportability();

    private final Map<String, ClientLogger> loggers = new HashMap<String, ClientLogger>();

    private Supportability() {
    }

    public static Supportability getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized, so two threads asking for a new id at the same time still share one logger.
     */
    public synchronized ClientLogger getClientLogger(Context context, String id) {
        ClientLogger logger = loggers.get(id);
        if (logger == null) {
            logger = new ClientLogger(id);
            loggers.put(id, logger);
        }
        return logger;
    }
}
