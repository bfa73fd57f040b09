/*
 * Holds one request's URL, method code, body or input stream, priority, listener and tracing
 * values, and assembles its outgoing header map on demand. getHeaders adds the conditional header
 * chosen by setETag. When SDMConnectivityParameters.isXcsrfEnabled is true, it also adds a CSRF
 * token and cookies taken from static fields shared by all requests. Those statics are read but
 * never written in this class.
 */
package com.sap.mobile.lib.sdmconnectivity;

import com.sap.smd.e2e.trace.bustrans.impl.Request;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

	@Deprecated
	public class SDMBaseRequest implements ISDMRequest {
		
		/**
		 * Method code 1 is the default, and getHeaders treats it as the token-fetch request.
		 */
		protected int mRequestMethod = 1;
		protected String mUrl;
		protected byte[] mData;
		protected ISDMNetListener mListener;
		protected Map<String, String> mHeaders;
		protected int mPriority = 2;
		/**
		 * Holds at most one conditional header, because setETag clears the map before each put.
		 */
		protected HashMap<String,String> eTagMap = new HashMap<String, String>();
		private String passport="";
		private String transId= "";
		/**
		 * Shared by every request. An empty token means that neither the token nor the cookies are
		 * sent.
		 */
		protected static String xsrfToken = "";
		protected static ArrayList<String> setCookie = new ArrayList<String>();
		/**
		 * Read by Authenticationschema.processChallenge to pick the route that credentials are
		 * applied to.
		 */
		protected static String HostURL ="";
		
		private InputStream iStream;
		protected boolean isStreamEnabled = false;
		
		private Request iRequest;
		

		@Override
		public String getRequestUrl() {
			return (mUrl);
		}

		@Override
		public int getRequestMethod() {
			return (mRequestMethod);
		}

		@Override
		public byte[] getData() {
			return mData;
		}

		@Override
		public int getPriority() {
			return (mPriority);
		}

		@Override
		public void setPriority(int value) {
			mPriority = value;
		}

		
		@Override
		public boolean useCookies() {
			return (false);
		}

		@Override
		public void setListener(ISDMNetListener listener) {
			mListener = listener; 
		}
		
		@Override
		public ISDMNetListener getListener() {
			return mListener;
		}

		@Override
		public void setRequestMethod(int requestMethod) {
			mRequestMethod = requestMethod;
		}

		@Override
		public void setData(byte[] data) {
			mData = data;
		}
		
		@Override
   		public void setHeaders(Map<String, String> headers) {
			mHeaders = headers;
   		}

		/**
		 * Creates the map lazily, then mutates and returns the same map on each call, so a map
		 * passed to setHeaders is written into directly. The ETag entry goes in first and the CSRF
		 * entries after it, so caller-supplied x-csrf-token or cookie entries can be overwritten.
		 */
		@Override
		public Map<String, String> getHeaders() {
			if(mHeaders == null) {
				mHeaders = new HashMap<String, String>();
			}

			if(!eTagMap.isEmpty()) {
				for(Map.Entry<String,String> entry: eTagMap.entrySet())
					mHeaders.put(entry.getKey(), entry.getValue());
			}
        	
			if(true == SDMConnectivityParameters.isXcsrfEnabled)
			{
				// Request method 1 fetches the token, the others send it back with the session cookies
				if(mRequestMethod == 1){
					mHeaders.put("x-csrf-token", "Fetch");
				} else {

					if(!"".equals(xsrfToken))
			        {
				    mHeaders.put("x-csrf-token" , xsrfToken);

					// Joins the stored cookies with "; ", so cookies a, b and c give the header
					// value "a; b; c".
					if(!setCookie.isEmpty() ){
						String cookieList=setCookie.get(0);
						for(int i = 1 ; i<setCookie.size(); i++)
							cookieList=cookieList+"; "+setCookie.get(i);
						mHeaders.put("cookie" , cookieList);
					}
			        }
				}
			}
			
			return mHeaders;
		}

		@Override
		public void setRequestUrl(String aUrl) {
			mUrl = aUrl;
		}
		
		/**
		 * headerType 1, 2 and 3 select If-Match, If-None-Match and If-Range. Any other value
		 * throws after the map has already been cleared, so a previously set ETag is lost.
		 */
		public void setETag(String tag, int headerType) throws IllegalArgumentException {
			if(eTagMap != null){
				eTagMap.clear();
				switch(headerType) {
			case 1:
				eTagMap.put("If-Match", tag);
				break;
			case 2:
				eTagMap.put("If-None-Match", tag);
				break;
			case 3:
				eTagMap.put("If-Range", tag);
				break;
			default:
				throw new IllegalArgumentException("Unidentified header");
				
				}
				
			}
		}

		@Override
		public void setStreamEnabled(boolean streamEnabled) {
			isStreamEnabled = streamEnabled;
		}
		
		@Override
		public boolean isStreamEnabled(){
			return isStreamEnabled;
		}
		
		@Override
		public void setDataStream(InputStream inputStream) {
			this.iStream = inputStream;
		}
		
        @Override
        public InputStream getDataStream() {
        	return iStream;
		}
        
        
        /**
         * The argument must be an e2e trace Request; the cast rejects any other type.
         */
        @Override
		public void setE2eRequest(Object iRequest) {
			this.iRequest=(Request) iRequest;
			
		}
        
        @Override
		public Request getE2eRequest() {
			return iRequest;
		}

		@Override
		public String getPassport() {
			return this.passport;
		}

		@Override
		public void setPassport(String passport) {
			this.passport = passport;
		}

		@Override
		public void setTransId(String transId) {
			this.transId = transId;			
		}

		@Override
		public String getTransId() {
			return transId;
		}
	}
