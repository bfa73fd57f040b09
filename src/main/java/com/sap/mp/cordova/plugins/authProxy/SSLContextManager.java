/*
 * Builds and caches TLS socket factories for HTTPS requests, one for each certificate source and
 * host. getSSLContextFactory first checks the two-level static cache. On a miss it creates a TLS
 * SSLContext from the shared trust manager and, when a source is given, a client key manager, then
 * stores the new factory under the source and the host of the request URL. On API level 19 and
 * below, each factory is wrapped so that every socket it creates also has TLSv1.1 and TLSv1.2
 * enabled. clearSocketFactories replaces the whole cache, so later requests rebuild their
 * factories.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

	class SSLContextManager {
			
		//a cache of ssl context factories.  One for each host:
		//outer map: array of ssl context factories arrays, keyed by cert source
		//inner map: ssl context factory, keyed by host
		// This is an optimization because every https request will need to get the context factory,
		// and we don't want to have to recreate them every time.
		private static HashMap<Object, HashMap<String, SSLSocketFactory>> _socketFactories = new HashMap<Object, HashMap<String, SSLSocketFactory>>();
		
		/**
		 * Returns the cached factory for the source and request host, or builds a new one. It
		 * returns null if TLS is unavailable or the context cannot be initialised, and rethrows
		 * only the key manager's -122 error so the caller can retry.
		 */
		static SSLSocketFactory getSSLContextFactory(CertSource source, RequestInfo requestInfo) throws AuthProxyException {
			// A null source is an ordinary HashMap key, so requests without a certificate source
			// share one per-host map.
			HashMap<String, SSLSocketFactory> factories = _socketFactories.get(source);
			if (factories != null) {
				//There are cached factories.  Now let's see if there is one for the host in the request
				try {
	                // Only the host forms the inner key, so the port and path of the URL do not
	                // separate entries.
	                String host = new URL(requestInfo.getUrl()).getHost();
	                SSLSocketFactory result = factories.get(host);
	                // On a cache hit none of the trust or key manager lookups below run, so a
	                // cached factory keeps the managers it was built with until
	                // clearSocketFactories is called.
	                if (result != null) {
						//We have a factory for our host so we are done.
	                	return result;
	                }
				} catch (MalformedURLException e) {
					//this Can't happen, but just in case
					AuthProxy.clientLogger.logDebug("MalformedURLException while getting SSLContextFactory.  URL: " + requestInfo.getUrl());
				}
			}
			
			SSLContext sslContext = null;
			URL url = null;
			try {
				sslContext = SSLContext.getInstance("TLS");
			} catch (NoSuchAlgorithmException e) {
				// This should never occur.
				HttpsConnection.suppressException(new AuthProxyException(-1, String.format("Unknown Error. Details : %s.", e.getLocalizedMessage()), e));
				// This failure is suppressed and reported as null, so callers must handle a null
				// factory.
				return null;
			}
			
			X509TrustManager trustMgr = X509TrustManagerFactory.getInstance().getX509TrustMangager();
			// If there is no trust manager, trustMgrs stays null.
			X509TrustManager[] trustMgrs = null;
			if (trustMgr != null){
				trustMgrs =  new X509TrustManager[] { trustMgr};
			}
			
			X509KeyManager keyMgr = null;
			// Client key material is only requested when a certificate source exists.
			if( source != null){
				try {
					keyMgr = HttpsKeyManager.getKeyManager(source, requestInfo);
				} catch (AuthProxyException e) {
					// For any other key manager failure, the context is still built, just without
					// a key manager, instead of failing the request.
					if (e.getErrorCode() == -122) {
						//the source has been reset.  Therefore, throw the exception so
						//the caller can retry.
						throw e;
					} else {
						//suppress any other
						HttpsConnection.suppressException(e);
					}
				}
			}
			X509KeyManager[] keyMgrs = null;
			if( keyMgr != null){
				keyMgrs = new X509KeyManager[] { keyMgr };
			}
			try {
				// Null arrays make SSLContext.init fall back to the default key and trust managers
				// of the installed providers. Each context gets its own SecureRandom.
				sslContext.init(keyMgrs, trustMgrs, new SecureRandom());
			} catch (KeyManagementException e) {
				// This should never occur.
				HttpsConnection.suppressException(new AuthProxyException(-1, String.format("Unknown Error. Details : %s.", e.getLocalizedMessage()), e));
				return null;
			}
			
			// The wrapper below may replace this factory on old devices, and whichever object
			// results is the one cached and returned.
			SSLSocketFactory sslFactory = sslContext.getSocketFactory();
			
			// Enable TLS 1.1 and 1.2 support for <= KitKat devices
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            	// Extend from SSLSocketFactory and enable TLS 1.2/1.1 by default
            	class SSLSocketFactoryTLSFix extends SSLSocketFactory {

            	    /**
            	     * The wrapped factory does the real socket creation; this class only adjusts
            	     * the enabled protocols afterwards.
            	     */
            	    SSLSocketFactory sslSocketFactory;

            	    public SSLSocketFactoryTLSFix(SSLSocketFactory sslSocketFactory) {
            	        this.sslSocketFactory = sslSocketFactory;
            	    }

            	    /**
            	     * Cipher suites pass through unchanged; only the protocol list differs from
            	     * the wrapped factory.
            	     */
            	    @Override
            	    public String[] getDefaultCipherSuites() {
            	        return this.sslSocketFactory.getDefaultCipherSuites();
            	    }

            	    @Override
            	    public String[] getSupportedCipherSuites() {
            	        return this.sslSocketFactory.getSupportedCipherSuites();
            	    }

            	    /**
            	     * Each createSocket overload delegates with the same arguments and then widens
            	     * the protocols. A result that is not an SSLSocket is returned untouched.
            	     */
            	    @Override
            	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            	        Socket socketResult = this.sslSocketFactory.createSocket(socket, host, port, autoClose);

            	        if (socketResult instanceof SSLSocket) {
            	            enableTLS12((SSLSocket) socketResult);
            	        }

            	        return socketResult;
            	    }

            	    @Override
            	    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            	        Socket socketResult = this.sslSocketFactory.createSocket(host, port);

            	        if (socketResult instanceof SSLSocket) {
            	            enableTLS12((SSLSocket) socketResult);
            	        }

            	        return socketResult;
            	    }

            	    @Override
            	    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            	        Socket socketResult = this.sslSocketFactory.createSocket(host, port, localHost, localPort);

            	        if (socketResult instanceof SSLSocket) {
            	            enableTLS12((SSLSocket) socketResult);
            	        }

            	        return socketResult;
            	    }

            	    @Override
            	    public Socket createSocket(InetAddress host, int port) throws IOException {
            	        Socket socketResult = this.sslSocketFactory.createSocket(host, port);

            	        if (socketResult instanceof SSLSocket) {
            	            enableTLS12((SSLSocket) socketResult);
            	        }

            	        return socketResult;
            	    }

            	    @Override
            	    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            	    	 Socket socketResult = this.sslSocketFactory.createSocket(address, port, localAddress, localPort);

            	         if (socketResult instanceof SSLSocket) {
             	            enableTLS12((SSLSocket) socketResult);
             	         }

            	         return socketResult;
            	    }

            	    /**
            	     * Appends TLSv1.1 and TLSv1.2 to the socket's enabled list if they are missing
            	     * and keeps the existing entries. For example, an enabled list of {TLSv1}
            	     * becomes {TLSv1, TLSv1.1, TLSv1.2}. If both are already present, the list is
            	     * left as it is.
            	     */
            	    private void enableTLS12(SSLSocket socket) {
            	        String[] protocols = socket.getEnabledProtocols();
            	        if (protocols != null)
            	        {
            	            List<String> enabledProtocols = new ArrayList<String>(Arrays.asList(protocols));
            	            boolean enableProtocols = false;
            	            if (!enabledProtocols.contains("TLSv1.1"))
            	            {
            	                enableProtocols = true;
            	                enabledProtocols.add("TLSv1.1");
            	            }
            	            if (!enabledProtocols.contains("TLSv1.2"))
            	            {
            	                enableProtocols = true;
            	                enabledProtocols.add("TLSv1.2");
            	            }
            	            // The flag skips setEnabledProtocols when nothing was added, so the
            	            // socket's settings are only rewritten when the list changed.
            	            if (enableProtocols)
            	            {
            	                String [] enablePro = new String [enabledProtocols.size()];
            	                enablePro = enabledProtocols.toArray(enablePro);
            	                socket.setEnabledProtocols(enablePro);
            	            }
            	        }
            	    }
            	}
            	// Only devices at or below KitKat get the wrapper; newer ones use the context's
            	// factory directly.
            	sslFactory = new SSLSocketFactoryTLSFix(sslFactory);
            }
			
            //Now let's save the factory:
			try {
				// The URL is parsed again because the earlier parse only ran when the cache
				// already had an entry for this source.
				url = new URL(requestInfo.getUrl());
			} catch (MalformedURLException e) {
				//shouldn't occur, but log it
				AuthProxy.clientLogger.logDebug("MalformedURLException while getting SSLContextFactory.  URL: " + requestInfo.getUrl());
			}
			// If the URL cannot be parsed, the factory is still returned but not cached, so the
			// next request builds a new one.
			if (url != null) {
				// The per-source map is created on first use. An existing factory for the same
				// host is overwritten.
				HashMap<String, SSLSocketFactory> factoryForSource = _socketFactories.get(source);
				if (factoryForSource != null){
					factoryForSource.put(url.getHost(), sslFactory);
				} else {
					//we must create an entry for this source:
					HashMap<String, SSLSocketFactory> factsByHost = new HashMap<String, SSLSocketFactory>();
					factsByHost.put(url.getHost(), sslFactory);
					_socketFactories.put(source, factsByHost);
				}
			}
			
			return sslFactory;
		}
		
		static void clearSocketFactories() {
			// Swapping in a new map drops every cached factory at once. Each source and host then
			// rebuilds its factory, picking up the current key and trust managers.
			_socketFactories = new HashMap<Object, HashMap<String, SSLSocketFactory>>();
		}
	}
