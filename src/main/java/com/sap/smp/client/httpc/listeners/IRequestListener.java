package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;

import java.io.IOException;

/**
 * Sets a request's headers, then writes its body.
 */
public interface IRequestListener {

    /**
     * Called after all filters pass; the body call follows only for POST.
     */
    Object onRequestHeaderSending(ISendEvent event);

    Object onRequestBodySending(ITransmitEvent event) throws IOException;
}
