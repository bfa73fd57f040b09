package com.sap.smp.client.httpc.events;

import java.util.Map;

/**
 * A request about to be sent: its headers can still be changed.
 */
public interface ISendEvent {

    /**
     * A mutable map shared by all filters and the request listener.
     */
    Map<String, String> getRequestHeaders();
}
