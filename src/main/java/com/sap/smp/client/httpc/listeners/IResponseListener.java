/*
 * Called on the conversation's thread; read the stream before returning, as the connection then
 * closes.
 */
package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;

/**
 * Receives a conversation's response.
 */
public interface IResponseListener {

    void onResponseReceived(IReceiveEvent event) throws IOException;
}
