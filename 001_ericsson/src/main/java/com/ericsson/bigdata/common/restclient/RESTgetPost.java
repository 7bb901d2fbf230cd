/*
 * Sends HTTP and HTTPS GET and form-encoded POST requests through HttpURLConnection and returns
 * the reply either as a whole String or as the still-open response stream. A trust-store path is
 * kept in a static field shared by all instances; a constructor must record one before any https:
 * URL is used, because every request method checks it first and throws otherwise. The constructors
 * also install a JVM-wide default HostnameVerifier. The String-returning methods share
 * processHttpGetResp, which turns a non-200 reply into an "ERROR:" string, while the
 * stream-returning methods throw on non-200 instead.
 */
package com.ericsson.bigdata.common.restclient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTgetPost  {
	
	private static Logger logger = LoggerFactory.getLogger(RESTgetPost.class);
	
	/**
	 * Adopts the trustStore system property only while no store is recorded; if the property is
	 * unset the field stays null, later instances check again, and no verifier is installed.
	 */
	public RESTgetPost() {
		if (trustStore == null) {
			trustStore = System.getProperty("javax.net.ssl.trustStore") ;
			if (trustStore != null) {
				logger.debug("RESTgetPost: -Djavax.net.ssl.trustStore=" + trustStore);
				initSSL();
			}
		}
	}
	
	/**
	 * Static, so the first store recorded wins for every instance; the field itself only gates
	 * https: requests and logging, while the JSSE default trust manager reads the system property.
	 */
	private static String trustStore = null;
	
	/**
	 * A store recorded earlier, by either constructor, takes precedence over trustStoreFile;
	 * otherwise the file is recorded and also set as the system property. The hostname verifier is
	 * installed in both cases.
	 */
	public  RESTgetPost(String trustStoreFile ) {
		if (trustStore != null) {
			logger.info("RESTgetPost: -Djavax.net.ssl.trustStore=" + trustStore);
		} else {
			trustStore = trustStoreFile;
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
		logger.info("RESTgetPost: -Djavax.net.ssl.trustStore=" + trustStore);
		initSSL();
	}
	
	/**
	 * Replaces the default HostnameVerifier for every HttpsURLConnection created afterwards in the
	 * JVM; it returns true only for the exact host name localhost.
	 */
	private void initSSL() {
		HostnameVerifier hv =
			      new HostnameVerifier()
			      {
			        @Override
			        public boolean verify(String hostname,  SSLSession sslSession)
			        {
			          if (hostname.equals("localhost")) { 
			            return true;
			          }
			          return false;
			        }
			      };

			    HttpsURLConnection.setDefaultHostnameVerifier(hv);
		
	}

	
	public InputStream httpGetForInputStream(String urlStr)  throws Exception {
		
		String urlLower = urlStr.toLowerCase();
		// The scheme check ignores case and fails before any connection is opened.
		if (urlLower.startsWith("https:")  && trustStore == null) {
			String msg = "For https: SSL client, Java Property javax.net.ssl.trustStore must be defined";
			throw new Exception(msg);
		}
		
		HttpURLConnection conn = null;
        try  {   
            URL url = new URL(urlStr);
            // openConnection does not contact the server; the first getResponseCode call sends the
            // GET, which is the default method.
            conn = (HttpURLConnection)url.openConnection();
            
			// for GET, no need conn.setDoOutput(true);
		
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	// This Exception is not an IOException, so the catch blocks below let it pass
            	// unchanged to the caller.
            	String msg = "ERROR:httpGetForInputStream ResponseCode="+conn.getResponseCode()+", url="+urlStr;
            	logger.error(msg);
            	conn.disconnect();
            	throw new Exception(msg);
            }
            
            // the connection stays open while the caller reads the returned stream
            return conn.getInputStream();
            
        } catch (ConnectException e) {
        	// ConnectException is a subclass of IOException, so it must be caught first; both
        	// handlers log and rethrow a plain Exception carrying only the message, without the
        	// original cause.
        	String msg = "ConnectException: URL string="+urlStr+", "+e.getMessage();
        	logger.error(msg);
        	throw new Exception(msg);
        } catch (IOException e) {
        	String msg = "httpGetInputStream: URL string="+urlStr+", "+e.getMessage();
        	logger.error(msg);
        	throw new Exception(msg);
        }
	}
	
    public String httpGet(String urlStr) throws Exception {
    	// http: and https: URLs take the same path, since HttpURLConnection picks the protocol
    	// from the URL.
    	return httpsGet(urlStr);
    }
	
    public String httpsGet(String urlStr) throws Exception {
    	
		String urlLower = urlStr.toLowerCase();
		if (urlLower.startsWith("https:")  && trustStore == null) {
			String msg = "For https: SSL client, Java Property javax.net.ssl.trustStore must be defined";
			throw new Exception(msg);
		}
    	
        HttpURLConnection conn = null;
        try  {
  
            URL url = new URL(urlStr);  
            conn = (HttpURLConnection)url.openConnection();
            // A non-200 status comes back as an "ERROR:HttpResponseCode=" string rather than an
            // exception, so callers have to check for that prefix.
            String resp = processHttpGetResp(conn, urlStr);
     
			conn.disconnect();
            return resp;
            
        } catch (ConnectException e) {
        	String msg = "ConnectException: URL string="+urlStr+", "+e.getMessage();
        	logger.error(msg);
        	throw new Exception(msg);
        } catch (IOException e) {
        	String msg = "httpsGet: URL string="+urlStr+", "+e.getMessage();
        	logger.error(msg);
        	throw new Exception(msg);
        }
    }

    /**
     * Reads the whole body as text in the platform default charset, since the InputStreamReader is
     * given none.
     */
    private String processHttpGetResp(HttpURLConnection conn, String urlStr) throws Exception{
        try {
    

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	return "ERROR:HttpResponseCode=" + conn.getResponseCode();
            }
 
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            char[] chars = new char[4096];
            // Reads chunks of up to 4096 chars until read returns -1 at end of stream.
            for (int len = rd.read(chars); len > 0; len = rd.read(chars)) {
            	String hold = new String(chars, 0 , len);
               	sb.append(hold);
            }
     
            rd.close();
            conn.disconnect();
            return sb.toString();
            
        } catch (IOException e) {
        	String msg = "processHttpGetResp: URL string="+urlStr+", "+e.getMessage();
        	logger.error(msg);
        	// On a read failure the connection is dropped before the plain Exception is thrown.
        	conn.disconnect();
        	throw new Exception(msg);
        } 
    }

    public InputStream httpPostForInputStream(String urlStr, final String[] paramName, final String[] paramVal) throws Exception {
    	String urlLower = urlStr.toLowerCase();
		if (urlLower.startsWith("https:")  && trustStore == null) {
			String msg = "For https: SSL client, Java Property javax.net.ssl.trustStore must be defined";
			throw new Exception(msg);
		}
    	
        HttpURLConnection conn = null;
        // new URL sits outside the try, so a MalformedURLException escapes without being logged or
        // wrapped.
        URL url = new URL(urlStr);
        try  {

            conn = (HttpURLConnection)url.openConnection();
  		   
    	    // These settings must precede getOutputStream, which starts the request; the content
    	    // type matches the name=value& body written below.
    	    conn.setRequestMethod("POST");
    	    conn.setDoOutput(true);
    	    conn.setDoInput(true);
    	    conn.setUseCaches(false);
    	    conn.setAllowUserInteraction(false);
    	    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    	   
    	    OutputStream out = conn.getOutputStream();
    	    if (paramName != null) {
    	        // Builds the body as name=encoded-value pairs each followed by '&': names {a,b}
    	        // with values {"x y", null} give a=x+y&b=NULL&. Names are written unencoded, null
    	        // values are replaced in the caller's own array, and paramVal must be at least as
    	        // long as paramName.
    	        Writer writer = new OutputStreamWriter(out, "UTF-8");
    	        for (int i=0; i< paramName.length; i++) {
    	        	writer.write(paramName[i]);
    	        	writer.write("=");
    	        	if (paramVal[i] == null) paramVal[i] = "NULL";
    	        	writer.write(URLEncoder.encode(paramVal[i], "UTF-8"));
    	        	writer.write("&");
    	        }

    	        // Closing the writer flushes its buffered UTF-8 bytes; with a null paramName an
    	        // empty body is sent.
    	        writer.close();
    	    }
    	    out.close();
    	    
  		 
            // The body has been sent by now, so getResponseCode reads the reply; any status other
            // than 200 throws, as in httpGetForInputStream.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	String msg = "ERROR:httpPostForInputStream ResponseCode=" + conn.getResponseCode()+", url="+urlStr;
            	logger.error(msg);
            	conn.disconnect();
            	throw new Exception(msg);
            }
 
            // the connection stays open while the caller reads the returned stream
            return conn.getInputStream();
       
        } catch (ConnectException e) {
        	String msg = "ConnectException: httpPost: URL string="+urlStr+", "+e.getMessage();
        	logger.error(msg);
        	throw new Exception(msg);
        } catch (IOException e) {
        	String msg = "httpPost: URL string="+urlStr+", "+e.getMessage();
        	logger.error(msg);
        	if (conn != null) conn.disconnect();
        	throw new Exception(msg);
        }
    }
    
    
    public String httpPost(String urlStr, final String[] paramName, final String[] paramVal) throws Exception {
    	// Same code path for both schemes.
    	return httpsPost(urlStr, paramName, paramVal);
    }
    
    public String httpsPost(String urlStr, final String[] paramName, final String[] paramVal) throws Exception {
    	
    	String urlLower = urlStr.toLowerCase();
		if (urlLower.startsWith("https:")  && trustStore == null) {
			String msg = "For https: SSL client, Java Property javax.net.ssl.trustStore must be defined";
			throw new Exception(msg);
		}
    	
        HttpURLConnection conn = null;
        URL url = new URL(urlStr);
        try  {

            conn = (HttpURLConnection)url.openConnection();
  		   
    	    conn.setRequestMethod("POST");
    	    conn.setDoOutput(true);
    	    conn.setDoInput(true);
    	    conn.setUseCaches(false);
    	    conn.setAllowUserInteraction(false);
    	    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    	   
    	    OutputStream out = conn.getOutputStream();
    	    // Writes the same form body as httpPostForInputStream, with the same length and null
    	    // rules.
    	    if (paramName != null) {
    	        Writer writer = new OutputStreamWriter(out, "UTF-8");
    	        for (int i=0; i< paramName.length; i++) {
    	        	writer.write(paramName[i]);
    	        	writer.write("=");
    	        	if (paramVal[i] == null) paramVal[i] = "NULL";
    	        	writer.write(URLEncoder.encode(paramVal[i], "UTF-8"));
    	        	writer.write("&");
    	        }

    	        writer.close();
    	    }
    	    out.close();
    	    // Unlike httpPostForInputStream, a non-200 reply returns the "ERROR:" string from
    	    // processHttpGetResp instead of throwing.
    	    String respString = processHttpGetResp(conn, urlStr);
    	    conn.disconnect();
    	    return respString;
        } catch (ConnectException e) {
        	String msg = "ConnectException: httpPost: URL string="+urlStr+", "+e.getMessage();
        	logger.error(msg);
        	throw new Exception(msg);
        } catch (IOException e) {
        	String msg = "httpPost: URL string="+urlStr+", "+e.getMessage();
        	logger.error(msg);
        	if (conn != null) conn.disconnect();
        	throw new Exception(msg);
        }
    }

    
    /**
     * Manual check against a local server: reads two GET replies and two POST replies as streams,
     * printing each byte to standard error, then ends the JVM with System.exit(0).
     */
    public static void main(String[] args) throws Exception {
  
    	// Records this trust store unless one is already known; the requests that follow use plain
    	// http, so the https guard does not apply to them.
    	RESTgetPost rgp = new RESTgetPost("C:\\Users\\sampleuser\\Documents\\Keys\\dVmx0508\\CLEEtrustStore");
    
    	InputStream is = rgp.httpGetForInputStream("http://localhost:8200/EEA/serverREST/clientURL/getAggregatorDB?getFile=pw");
    	BufferedInputStream bin = new BufferedInputStream( is );
    	int b;   	   	
    	// Reads until -1 marks end of stream; closing the returned stream is the caller's job for
    	// the stream-returning methods.
    	while((b = bin.read())!= -1){
    	    System.err.print(""+(char)b);
    	}
    	is.close();
    	System.err.println("=====");

    	is = rgp.httpGetForInputStream("http://localhost:8200/EEA/serverREST/clientURL/getAggregatorDB?getFile=key");
    	bin = new BufferedInputStream( is );
    	   	
    	while((b = bin.read())!= -1){
    	    System.err.print(""+(char)b);
    	}
    	is.close();
    	
    	String[] paramName = {"getFile"};
    	String[] paramVal = {"key"};
    	
    	is = rgp.httpPostForInputStream("http://localhost:8200/EEA/serverREST/clientURL/getAggregatorDB", paramName, paramVal);
     	bin = new BufferedInputStream( is );
    	while((b = bin.read())!= -1){
    	    System.err.print(""+(char)b);
    	}
    	is.close();
    	
    	// Reuses the one-entry arrays for the next POST, replacing both the name and the value.
    	paramName[0] = "filePath";
    	paramVal[0] = "aggregator/log4j.xml";
    	
    	
    	is = rgp.httpPostForInputStream("http://localhost:8200/EEA/serverREST/clientURL/GetFileByPath", paramName, paramVal);
    	bin = new BufferedInputStream( is );
    	while((b = bin.read())!= -1){
    	    System.err.print(""+(char)b);
    	}
    	is.close();
    	System.exit(0);
    	
    	if (args.length > 0) {
    		try {
	            String urlString = args[0];
	            System.out.println("TST00 urlString="+urlString);
	            
	            String jsonResp = null;
	            
	            if (urlString.startsWith("https")) {
	            	jsonResp = rgp.httpsGet(urlString);
	            	System.out.println("TST00 HTTPS? INFO=" + jsonResp);
	            
	      
	            } else {
	            	jsonResp = rgp.httpsGet(urlString);
	            	System.out.println("TST00 HTTP ? INFO=" + jsonResp);
	            }
	            
	      
            } catch (ConnectException e) {
            	System.err.println("Java Exception"+e.getMessage());
    		} catch (Exception e) {
            	System.err.println("Java Exception"+e.getMessage());
    		}
            
    	}
    	
        try {
        	String jsonResp = rgp.httpsGet("https://localhost:8001/EEA/exportSelect/info");
            System.out.println("TST01 HTTPS? INFO=" + jsonResp);
    		
        } catch (Exception e) {
        	System.err.println("Java Exception"+e.getMessage());
		}
        
        try {
        	String jsonResp = rgp.httpsGet("https://localhost:8001/EEA/exportSelect/get?description=1.1.1.24.1&correlationID=1574001&selectSQL=SELECT%20*%20FROM%20aggregator.statistics");
        	System.out.println("TST01a HTTPS get? exportSelect=" + jsonResp);
            
            jsonResp = rgp.httpsGet("https://localhost:8001/EEA/exportSelect/get?description=1.1.1.24.1&correlationID=1574001&selectSQL=SELECT * FROM aggregator.statistics");
            System.out.println("TST01b FAIL HTTP? exportSelect=" + jsonResp);
    		
        } catch (Exception e) {
        	System.err.println("Java Exception"+e.getMessage());
		}
        
        String[] paramName1 = {"description", "correlationID", "selectSQL"}; 
        String[] paramVal1 = {"1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 4"};
        
        String resp;
        
        try {
	        resp = rgp.httpsPost("http://localhost:8000/EEA/exportSelect", paramName1, paramVal1);
	    	
	    	System.out.println("TST03 exportSelect POST 404 response="+resp);
        } catch (Exception e) {
        	System.out.println("TST03 Exception="+e.getMessage());
        }
        
        try {
	        resp = rgp.httpPost("http://localhost:8000/EEA/exportSelect/get", paramName1, paramVal1);
	    	
	    	System.out.println("TST04 exportSelect http-POST response="+resp);
	    	
	        resp = rgp.httpsPost("https://localhost:8001/EEA/exportSelect/get", paramName1, paramVal1);
	    	
	    	System.out.println("TST05 exportSelect https-POST response="+resp);
        } catch (Exception e) {
        	System.out.println("TST04-5 Exception="+e.getMessage());
        }
        
    }
    
}
