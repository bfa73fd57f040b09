package com.sap.smp.client.httpc.events;

import java.io.OutputStream;

/**
 * A request whose body is being written.
 */
public interface ITransmitEvent {

    /**
     * The conversation closes this stream after onRequestBodySending returns.
     */
    OutputStream getStream();
}
