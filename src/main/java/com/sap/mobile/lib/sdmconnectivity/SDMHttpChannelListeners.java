/*
 * Groups the callback interfaces and credential types used for SSL and authentication challenges.
 * An app's IAuthenticationChallengeListner returns an ICredential.
 * Authenticationschema.processChallenge reads that credential's map and either sets an
 * Authorization header or adds a cookie on the route found for SDMBaseRequest.HostURL.
 * BasicCredetials produces a Basic header, and CookieCredetials wraps a cookie object.
 */
package com.sap.mobile.lib.sdmconnectivity;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

@Deprecated
 public class SDMHttpChannelListeners
 {
     public interface ISSLChallengeListener
     {
         /**
          * Called for a server certificate that could not be validated by the device.
          * return - true for allowing the un trusted certificate and false to deny the call
          */
         boolean isServerTrusted(X509Certificate[] aoChain);
        
     }
     
     /**
      * Returns the certificate and key pair type defined in HttpsTrustManager.
      */
     public interface IMutualSSLChallengeListener
     {
         HttpsTrustManager.HttpsClientCertInfo getClientCertificate();
     }
     
     public static final class BasicCredetials implements ICredential
     {
         public String uName = "";
         public String passwd ="";
         
         public BasicCredetials(String username, String pwd)
         {
             uName = username;
             passwd = pwd;
             
         }
         /**
          * Joins user and password with a colon, encodes the result as UTF-8 and converts it to
          * Base64 without line breaks, which keeps the header on one line. For user "a" and
          * password "b" this gives "Basic YTpi".
          */
         @Override
         public Map<String, Object> getAuthHeader()
         {
             Map<String, Object> authmap = new HashMap<String, Object>();
             try
             {
                 StringBuffer auth = new StringBuffer();
                 auth.append(uName);
                 auth.append(":");
                 auth.append(passwd);
                 String authStr = auth.toString();
                 byte[] authBytes = authStr.getBytes("UTF-8");
                 String auth64Str = Base64.encodeToString(authBytes, 0, authBytes.length, Base64.NO_WRAP);
                 authmap.put("Authorization", "Basic "+auth64Str);
             }   catch (UnsupportedEncodingException e)
            {
               e.printStackTrace();
            } 
         return authmap;
         }
         
     }
     /**
      * Stores the Cookie object itself, not a string, under the key "Cookie". processChallenge
      * casts it back to Cookie.
      */
     public static final class CookieCredetials implements ICredential
  {
	  protected Cookie cookieValue ;
      
	  	public CookieCredetials( Cookie cookie)
	  	{
		  cookieValue = cookie;
		  
	  	}

	  	@Override
	  	public Map<String, Object> getAuthHeader()
	  	{
	  		Map<String, Object> authmap = new HashMap<String, Object>();
	  		try
	  		{
	  			authmap.put("Cookie", cookieValue);
	  		} catch (Exception e)
	  		{
	  			e.printStackTrace();
	  		} 
	  		return authmap;
	  	}
     
    
     
 }
     
     /**
      * Carries the realm and scheme name in public fields that have no setters, and applies a
      * credential to the current route.
      */
     public static final class Authenticationschema
     {
         public Authenticationschema()
         {
         }
         public String realm;
         public String schemaName;
         
         /**
          * Calls getAuthHeader anew for each lookup, so the credential rebuilds its map on every
          * call. Authorization takes precedence when both keys are present. A map with neither key
          * leaves the route unchanged.
          */
         public  void processChallenge(ICredential credentials, ISDMRequest request)
         {
    		String authorization = "";
        	SUPRoute route=RouteManager.getRoute(SDMBaseRequest.HostURL);
	         if (credentials.getAuthHeader().containsKey("Authorization"))
	         {
	        	authorization = (String) credentials.getAuthHeader().get("Authorization");
	        	route.setheaders("Authorization",authorization);
	        	
	         } else if (credentials.getAuthHeader().containsKey("Cookie"))
	         {
	        	Cookie cookie = (Cookie) credentials.getAuthHeader().get("Cookie");
		     	 route.cookieJar.addCookie(cookie);
	         }
         }
         
         public String getRealm()
         {
             return realm;
         }
         
         public String getSchemeName()
         {
            return schemaName;
         }
     }
     
     /**
      * Called on a failed authentication with the challenge details and the raw response. It
      * returns the kind of credential that processChallenge consumes.
      */
     public interface IAuthenticationChallengeListner
     {
         /**
          * Listener to indicate a Authentication Failed scenario  
          * Application can process the challenge information to retrieve the 
          * authentication Type and the realm, returning either a Basic or Cookie based credentials
          */
         ICredential OnAuthenticationFailed(Authenticationschema schema, HttpResponse httpResponse);
        
     }
     
     public interface ICredential
     {
         /**
          * Return a map of credentials which the user provides, keyed by
          * "Authorization" for Basic credentials or "Cookie" for cookie credentials.
          */
         Map<String, Object> getAuthHeader();
     }

 }
