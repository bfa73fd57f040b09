package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.ISendEvent;

/**
 * Sees every request of a manager before it is sent; calls {@code chain.filter()} to let it go on.
 */
public interface IRequestFilter {

    Object getDescriptor();

    /**
     * Call chain.filter() before returning; otherwise the request is not sent.
     */
    Object filter(ISendEvent event, IRequestFilterChain chain);
}
