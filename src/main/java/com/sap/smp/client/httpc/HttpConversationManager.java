package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.filters.IRequestFilter;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates conversations; every request of them passes the filters added here, in order.
 */
public class HttpConversationManager {

    /**
     * Shared with every conversation created here. Copy-on-write lets filters be added while
     * requests iterate over it.
     */
    private final List<IRequestFilter> filters = new CopyOnWriteArrayList<IRequestFilter>();

    public HttpConversationManager addFilter(IRequestFilter filter) {
        filters.add(filter);
        return this;
    }

    public IHttpConversation create(URL url) {
        return new HttpConversation(url, filters);
    }
}
