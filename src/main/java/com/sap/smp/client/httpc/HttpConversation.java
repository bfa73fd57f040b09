/*
 * Sends one HTTP request on the thread that start() creates. The request first goes through the
 * manager's filters, and each filter decides whether to call the rest of the chain. Next, the
 * request listener adds headers and, for POST, writes the body. Last, the response listener reads
 * the status and the stream. The filters and the request listener share one header map, so headers
 * a filter sets are sent too. Set the method and the listeners before start(), because the new
 * thread reads these fields when it runs.
 */
package com.sap.smp.client.httpc;

import android.util.Log;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the request filters as a chain, then the request listener (headers, body), then hands the
 * response to the response listener; all on a thread of its own.
 */
class HttpConversation implements IHttpConversation {

    private static final String TAG = HttpConversation.class.getName();

    private final URL url;
    private final List<IRequestFilter> filters;
    private HttpMethod method = HttpMethod.GET;
    private IRequestListener requestListener;
    private IResponseListener responseListener;

    /**
     * The filter list is the manager's own list, not a copy, so filters added to the manager
     * before this conversation sends still apply to it.
     */
    HttpConversation(URL url, List<IRequestFilter> filters) {
        this.url = url;
        this.filters = filters;
    }

    @Override
    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    @Override
    public void setRequestListener(IRequestListener listener) {
        this.requestListener = listener;
    }

    @Override
    public void setResponseListener(IResponseListener listener) {
        this.responseListener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, TAG).start();
    }

    /** Whether the filters from index on all passed the request down the chain. */
    private boolean passesFilters(final int index, final ISendEvent event) {
        // Past the last filter the chain ends with a pass: with two filters, filter 0 calls its
        // chain, which runs filter 1, whose chain call reaches index 2 and returns true.
        if (index == filters.size()) {
            return true;
        }
        // Stays false unless the filter calls its chain before filter() returns; a chain call made
        // later, for example from another thread, no longer counts.
        final boolean[] passed = {false};
        filters.get(index).filter(event, () -> {
            passed[0] = passesFilters(index + 1, event);
            return null;
        });
        return passed[0];
    }

    private void send() {
        final Map<String, String> headers = new HashMap<String, String>();
        ISendEvent sendEvent = () -> headers;
        if (!passesFilters(0, sendEvent)) {
            Log.w(TAG, "A filter stopped the request to " + url);
            return;
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod(method.name());
                if (requestListener != null) {
                    requestListener.onRequestHeaderSending(sendEvent);
                }
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Only a POST with a request listener gets a body; a Content-Length header set by
                // a filter or the listener fixes the streamed length.
                if (requestListener != null && method == HttpMethod.POST) {
                    connection.setDoOutput(true);
                    String length = headers.get("Content-Length");
                    if (length != null) {
                        connection.setFixedLengthStreamingMode(Long.parseLong(length));
                    }
                    final OutputStream body = connection.getOutputStream();
                    requestListener.onRequestBodySending(() -> body);
                    body.close();
                }
                final int status = connection.getResponseCode();
                final InputStream response = status < 400
                        ? connection.getInputStream() : connection.getErrorStream();
                if (responseListener != null) {
                    responseListener.onResponseReceived(new IReceiveEvent() {
                        @Override
                        public int getResponseStatusCode() {
                            return status;
                        }

                        @Override
                        public InputStream getStream() {
                            return response;
                        }
                    });
                }
            } finally {
                // The response listener has to read the stream before it returns, because the
                // connection is closed here right after.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Failures are only logged; neither listener hears about them.
            Log.e(TAG, method + " " + url + " failed", e);
        }
    }
}
