package com.sap.smp.client.httpc.filters;

/**
 * The rest of the filter chain; calling it passes the request on.
 */
public interface IRequestFilterChain {

    /**
     * Runs the remaining filters synchronously; the conversation always returns null here.
     */
    Object filter();
}
