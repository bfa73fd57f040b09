/*
 * A request filter that adds a fixed SDK version header to every outgoing request and then passes
 * the event on down the filter chain.
 */
package com.sap.mp.cordova.plugins.authProxy;

import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;

public class MeteringRequestFilter implements IRequestFilter{

	@Override
	public Object getDescriptor() {
		return null;
	}

	@Override
	public Object filter(ISendEvent event, IRequestFilterChain chain) {
		//Add info about this sdk package used to metering data
		event.getRequestHeaders().put(getMeteringHeaderName(),getMeteringHeaderValue());
		// Returning the chain's result lets later filters and the request itself run after the
		// header is set.
		return chain.filter();
	}
	public static String getMeteringHeaderName(){
		return "X-SMP-SDK-VERSION";
	}
	public static String getMeteringHeaderValue() {
		return "KAPSDKAND-4.6.3";
	}
	
	
}
