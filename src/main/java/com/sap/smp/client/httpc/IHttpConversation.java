package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;

/**
 * One HTTP request and its response, sent off the calling thread by {@link #start()}.
 */
public interface IHttpConversation {

    void setMethod(HttpMethod method);

    void setRequestListener(IRequestListener listener);

    void setResponseListener(IResponseListener listener);

    /**
     * Returns at once; set the method and listeners before calling it.
     */
    void start();
}
