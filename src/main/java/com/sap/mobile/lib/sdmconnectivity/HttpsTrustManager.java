/*
 * Acts as both the TLS trust manager and key manager for a connection. A server chain is first
 * matched against connectionHost with a browser-compatible hostname rule, then checked by a
 * wrapped X509TrustManager. An app-registered TrustManagerListener can still accept a chain that
 * the wrapped manager rejected. Client certificates come from an app-registered
 * ClientCertListener, and its answer is cached in a static field and reused for both certificate
 * and private key lookups. Server aliases and alias lists go straight to the platform default key
 * manager. The listeners and the cached certificate info are static, so every instance shares
 * them.
 */
package com.sap.mobile.lib.sdmconnectivity;

import com.sap.mobile.lib.supportability.ISDMLogger;
import com.sap.mobile.lib.supportability.SDMLogger;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

@Deprecated
public class HttpsTrustManager implements javax.net.ssl.X509TrustManager, javax.net.ssl.X509KeyManager
{
    private final ISDMLogger mLogger = new SDMLogger();
      /**
       * Uses the first element of the given array as the trust manager. When the array is null, it
       * scans the platform default TrustManagerFactory instead. The key manager always comes from
       * the default KeyManagerFactory. If either lookup finds nothing, the constructor throws
       * GeneralSecurityException, so a constructed instance always holds a key manager.
       */
      public HttpsTrustManager(TrustManager[] aoTrustManager) throws GeneralSecurityException
    {
        TrustManagerFactory oTMF = TrustManagerFactory.getInstance(TrustManagerFactory
                                                                   .getDefaultAlgorithm());
        // A null KeyStore makes the JSSE factory fall back to the system default trust store.
        oTMF.init((KeyStore)null);
        m_oDefaultTrustManager = null;
        if(aoTrustManager != null)
        {
            m_oDefaultTrustManager = (X509TrustManager) aoTrustManager[0];
        }
        else
        {

            // If several X509 trust managers are returned, the loop keeps the last one.
            for (javax.net.ssl.TrustManager oTM : oTMF.getTrustManagers())
            {
                if (oTM instanceof X509TrustManager) 
                {
                    m_oDefaultTrustManager = (X509TrustManager)oTM;
                    mLogger.i(TAG, "Loaded default device trust store");
                }
            }
            if(m_oDefaultTrustManager == null)
             throw new GeneralSecurityException("No default trust manager found"); 
        }
        
        
        final KeyManagerFactory oKMF = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        m_oDefaultKeyManager = null;
        oKMF.init(null, null);
        // As with trust managers, the last X509KeyManager found wins.
        for (final KeyManager oKM : oKMF.getKeyManagers())
        {
            if (oKM instanceof X509KeyManager)
            {
                m_oDefaultKeyManager = (X509KeyManager)oKM;
            }
        }

        if (m_oDefaultKeyManager == null)
        {
            throw new GeneralSecurityException("No default key manager found");
        }
   }

    /**
     * Delegates to the wrapped trust manager and rethrows a failure with a prefixed message that
     * carries the original text. Client chains have no listener fallback.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] aoChain, String sAuthType)
                                                            throws java.security.cert.CertificateException
    {
        try
        {
            m_oDefaultTrustManager.checkClientTrusted(aoChain, sAuthType);
        } catch (CertificateException x)
        {
            throw new java.security.cert.CertificateException(
                                                              "Connection could not be extablished: Client certificate was not trusted\n"
                                                                      + x.getMessage());
        }
    }

    /**
     * Runs two checks in a fixed order: hostname, then chain. A hostname mismatch fails at once
     * and never reaches the listener, so a user can only approve an unknown issuer, not a
     * certificate for another host. If the chain check fails, the connection proceeds only when
     * s_oAppListener is set and returns true.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] aoChain, String sAuthType)
                                                            throws java.security.cert.CertificateException
    {
        // The server certificate must match the host the connection was made to
        BrowserCompatHostnameVerifier bchv = new BrowserCompatHostnameVerifier();
        try
        {
            // Only the leaf certificate, at index 0, is compared with the static connectionHost.
            bchv.verify(connectionHost, aoChain[0]);
        } catch (SSLException e)
        {
            String msg = "Connection could not be extablished: Server certificate contained a different Hostname\n";
            mLogger.e(TAG, msg);
            throw new java.security.cert.CertificateException(msg, e);
        }
        // Validate the whole chain 
        try
        {
            m_oDefaultTrustManager.checkServerTrusted(aoChain, sAuthType);
        } catch (CertificateException x)
        {
            // Information - to say the chain failed and callback is invoked now
            // Since hostname is already checked. We only validate whether the user approves the server cert
            mLogger.i(TAG, "Device doesnt contain the necessary CA certificate, call back to app made for the user to accept");

            // With no listener registered, every chain that the wrapped manager rejects is
            // refused. Falling through without throwing accepts the chain.
            if (null == s_oAppListener || (!s_oAppListener.checkServerTrusted(aoChain)))
            {
                // Application also rejected the connection. Reject the Trust
                mLogger.e(TAG, "Server certificate not accepted by the user on call back");
                throw new java.security.cert.CertificateException("Connection could not be extablished: Server certificate was not trusted\n" + x.getMessage());
            }
        }
    }

    /**
     * Reports only the wrapped manager's issuers; chains approved through the listener do not
     * widen this list.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return m_oDefaultTrustManager.getAcceptedIssuers();
    }

    
    /**
     * Replaces the listener for all instances. Passing null removes the fallback, so untrusted
     * chains then always fail.
     */
    public static synchronized void setTrustManagerListener(TrustManagerListener oListener)
    {
        s_oAppListener = oListener;
    }
    
   
    /**
     * Sets the client certificate listener. 
     * @param clientListener Listener to set.
     */
     public static synchronized void setClientCertificateListener(ClientCertListener clientListener)
    {
        c_oAppListener = clientListener;
    }
     
   
     /**
      * Builds the alias from the requested issuer names, not from any stored key. Each
      * X500Principal issuer appends its name and a pipe, so issuers CN=A and CN=B give
      * "CN=A|CN=B|". A null array gives "Unknown", and an empty array or one with no X500Principal
      * gives an empty string. The transport layer passes this alias on to getCertificateChain and
      * getPrivateKey.
      */
     public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
     {
         mLogger.i(TAG, "Call back from transport layer for client certificate");
         String sAlias;
         if(issuers == null)
         {
             sAlias = "Unknown" ;
         }
         else
         {
             sAlias = "";
             for(int i = 0; i<issuers.length; i++)
             {
                 if (issuers[i] instanceof X500Principal)
                 {
                     X500Principal oPrince = (X500Principal)issuers[i];
                     String sName = oPrince.getName();
                     sAlias = sAlias + sName + "|";
                 }
             }
         }
         return sAlias;
     }

     
    /**
     * Implemented by the app and registered through setClientCertificateListener. It receives the
     * alias and returns the certificate and key to present.
     */
    public interface ClientCertListener
    {
       
        public HttpsClientCertInfo getClientCertificate(String sAlias);

    }
    
     /**
      * Server-side alias selection, together with getClientAliases and getServerAliases, is left
      * entirely to the default key manager.
      */
     @Override
     public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) 
     {
          return m_oDefaultKeyManager.chooseServerAlias(keyType, issuers, socket);    
      }

     
     /**
      * Returns a one-element chain holding only the app's certificate, or null when none is
      * available. Any exception during the lookup is logged and also yields null.
      */
     @Override
     public java.security.cert.X509Certificate[] getCertificateChain(String alias)
     {
         mLogger.i(TAG, "Call back to return client certificate to the transport layer");
         X509Certificate[] certificates = null;
         try
         {
             X509Certificate oClientCert = getClientX509Certificate(alias);
             if(oClientCert != null)
             {
             mLogger.i(TAG, "Received a client certificate from the application");
             certificates = new X509Certificate[] { oClientCert };
             }
         }
         catch (Exception x)
         {
             mLogger.e(TAG, "ClientCertificates: " + "Exception thrown retrieving client certificate"
                     + ":" + x);
         }
         return certificates;
     }

    /**
     * Asks the listener only when nothing is cached yet. Once s_oLastClientCertInfo is set, later
     * calls on any instance reuse it, whatever alias they pass.
     */
    private X509Certificate getClientX509Certificate(String alias)
    {
        if (s_oLastClientCertInfo == null)
        {
            callAppClientCertificateListener(alias);
        }
        return s_oLastClientCertInfo.X509Certificate;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
       return m_oDefaultKeyManager.getClientAliases(keyType, issuers);
    }

    /**
     * Returns the cached or newly fetched private key, or null. A lookup failure is reported by
     * printing a stack trace rather than by throwing.
     */
    @Override
    public PrivateKey getPrivateKey(final String alias)
    {
        
        mLogger.i(TAG, "Call back to return client certificate to the transport layer");
        PrivateKey clientPrivatekey = null;
        try
        {
            clientPrivatekey = getClientPrivatekey(alias);
        }
        catch (Exception e)
        {
            try
            {
                throw new Exception("Client certificate error: No or invalid client certificate provided.");
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
        return clientPrivatekey;
    }

   
    

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return m_oDefaultKeyManager.getServerAliases(keyType, issuers);
    }

 


   
    /**
     * Shares the cache with getClientX509Certificate. Whichever of the two runs first with an
     * empty cache fills it, and the other then reads the same answer.
     */
    private PrivateKey getClientPrivatekey(final String sAlias)
    {
        if (s_oLastClientCertInfo == null)
        {
            callAppClientCertificateListener(sAlias);
        }
        return s_oLastClientCertInfo.PrivateKey;
    }
    /**
     * Clears the cache first. The cache therefore stays null when no listener is registered, when
     * the listener throws, or when it returns null. An exception from the listener is dropped
     * without logging.
     */
    private void callAppClientCertificateListener(String alias)
    {
        s_oLastClientCertInfo = null;
        if (c_oAppListener != null)
        {
            try
            {
                s_oLastClientCertInfo = c_oAppListener.getClientCertificate(alias);
            }
            catch (Exception e)
            {
                return;
            }

            if (s_oLastClientCertInfo == null)
            {
                mLogger.i(TAG, "ClientCertificates: Application callback return null.");
              
            }
        }
    }
   

    // Data structure for temporary storage of client certificate info
    public static class HttpsClientCertInfo
    {
        /**
         * Read directly by the trust manager. A null certificate here makes getCertificateChain
         * return null.
         */
        protected X509Certificate X509Certificate;
        protected PrivateKey PrivateKey;

        public HttpsClientCertInfo(X509Certificate xcer, PrivateKey pk)
        {
            this.X509Certificate = xcer;
            this.PrivateKey = pk;
        }
    }
    /**
     * Holds the last listener answer, shared by all instances. While it is non-null, no further
     * listener calls are made.
     */
    protected static HttpsClientCertInfo s_oLastClientCertInfo = null;
    
    /**
     * Defers every check to the platform's default HTTPS hostname verifier.
     */
    private static class HttpsHostnameVerifier implements HostnameVerifier
    {
        @Override
        public boolean verify(String sHostname, SSLSession oSession)
        {
            return javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(sHostname, oSession);
        }
    }
    
    protected static final String TAG = "SDMConnectivity";
    private X509TrustManager m_oDefaultTrustManager;
    private X509KeyManager m_oDefaultKeyManager;
    /**
     * Consulted by checkServerTrusted only after the wrapped trust manager rejects a chain.
     */
    protected static TrustManagerListener s_oAppListener = null; 
    protected static ClientCertListener c_oAppListener = null;
    
    // Host name the server certificate is compared against
    protected static String connectionHost = "sample";
    
    
    /**
     * Implemented by the app and registered with setTrustManagerListener.
     */
    public interface TrustManagerListener
    {
        /**
         * Called when the server certificate could not be validated by the device trust store.
         * return - true for allowing the un trusted certificate and false to deny the call
         */
        public boolean checkServerTrusted(X509Certificate[] aoChain);
        
    }
}
