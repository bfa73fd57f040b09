package com.sap.smp.client.httpc.events;

import java.io.InputStream;

/**
 * A response that has arrived: its status and body.
 */
public interface IReceiveEvent {

    int getResponseStatusCode();

    /**
     * The error stream when the status is 400 or more; unusable after the listener returns.
     */
    InputStream getStream();
}
