package com.sap.smp.client.httpc;

/**
 * HTTP methods a conversation can use.
 */
public enum HttpMethod {
    /**
     * Each name is passed unchanged to setRequestMethod, so it must be an HTTP verb.
     */
    GET,
    POST
}
