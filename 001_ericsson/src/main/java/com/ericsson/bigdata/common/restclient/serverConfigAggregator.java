/*
 * Finds where to send aggregator notifications and fetches aggregator database settings, on top of
 * the configuration-server client it extends. The only way to create an instance is getInstance, a
 * lazily created singleton; creating it runs the base constructor, which loads the server
 * properties and picks the active server. The static getAggregatorNotifyURI builds a notify URI
 * locally: it finds an aggregator instance through a caller-supplied Properties, then looks up
 * that instance's base URL. postAggregatorNotifyToServer instead asks the active server for the
 * URI, caches it per table, fills in the start time and sends it. The database user, password and
 * JDBC URL come from POST requests to the server's getAggregatorDB service; the user and password
 * are cached once fetched.
 */
package com.ericsson.bigdata.common.restclient;

import com.ericsson.bigdata.common.config.ParametersManager;
import com.ericsson.bigdata.common.security.PasswordEncryptor;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class serverConfigAggregator extends serverConfigBase
{
	private static Logger logger = LoggerFactory.getLogger(serverConfigAggregator.class);
    /**
     * Holds the singleton. It is set only by getInstance, so inside instance methods it refers to
     * the same object as this.
     */
    private static serverConfigAggregator me_ = null;

    private serverConfigAggregator()
    {
    }
    
    /**
     * The method is synchronized, so concurrent first calls create only one instance. The first
     * call can block on network requests or throw ConfigurationManagerException from the base
     * constructor when no server URL is configured.
     */
    public static synchronized serverConfigAggregator  getInstance()
    {
    	if (me_==null)
    		me_ = new serverConfigAggregator();
        return me_;
    }
    
	/**
	 * Hides the base class's static method of the same name and runs the same test. "Windows 10"
	 * and "Mac OS X" both give true; "Linux" or a missing os.name gives false.
	 */
	public static boolean myOSisWindow()
	{
		String os = System.getProperties().getProperty("os.name");

		if (os != null && (os.startsWith("Window") || os.startsWith("Mac OS X")))
			return true;
		return false;
	}

	
	//*************************************************************************************************************
	//*** get master.properties records for exact agg16 server instances 
	//*************************************************************************************************************
	private static Properties agg16properties_ = null;
	
	/**
	 * getAggregatorNotifyURI does not read this field; callers must pass the Properties to it
	 * explicitly.
	 */
	public static void setAggregator16Properties(Properties prop){
		agg16properties_ = prop;
	}
	public static Properties getAggregator16Properties() {
		return agg16properties_;
	}
	
	
	//*************************************************************************************************************
	//**** Get aggregator URLs using master.properties file
	//*************************************************************************************************************
	
	//cache of aggregator URL prefixes by table name, so the lookup is not repeated
	private static Map<String, String> aggURLmap = Collections.synchronizedMap(new HashMap<String,String>());
	
	/**
	 * On a cache miss, the method scans entries whose value equals the table name, ignoring case.
	 * For example, the entry Agg02.tbl=s.t with table "s.t" gives instance "Agg02", then property
	 * EEA.URL.Agg02 = P, then "P/notify?DBtableName=s.t&startTime=123". A cache hit never touches
	 * agg16properties, but on a miss a null agg16properties throws NullPointerException.
	 */
	public static String getAggregatorNotifyURI(String baseSchemaTableName, long startTime, Properties agg16properties) {
		
		
		String httpPrefix = aggURLmap.get(baseSchemaTableName);
		
		if(httpPrefix == null) {
			//can't get URL from cache, search through master.properties
			for (Map.Entry<Object, Object> set : agg16properties.entrySet()) {
				// The scan does not stop at the first match, so when several entries name the same
				// table, the last match's lookup decides.
				if (set.getValue().toString().equalsIgnoreCase(baseSchemaTableName)) {
					// Everything before the first dot in the key is taken; a key with no dot is
					// used whole.
					String aggInstance = set.getKey().toString().split("\\.",2)[0];
					// Without the singleton there are no server properties, so the lookup falls
					// back to ParametersManager.
					if(me_!=null) {
						httpPrefix = me_.getServerProperty("EEA.URL."+aggInstance);
					}else {
						httpPrefix = ParametersManager.getProperty("EEA.URL."+aggInstance);
					}
					
					// Failed lookups are not cached, so a later call scans the properties again.
					if(httpPrefix!=null) {
						aggURLmap.put(baseSchemaTableName, httpPrefix);
					}
					logger.debug("cache addURLmap: key=" + baseSchemaTableName + ", value=" + httpPrefix);
				}
			}
			
		}
		
		if(httpPrefix == null) {
			return null;
		}else {
			return httpPrefix+"/notify?"+"DBtableName="+baseSchemaTableName+"&startTime="+startTime;
		}
		
	}

	
	//*************************************************************************************************************
	//**** Send to aggregator URLs using master.properties file
	//*************************************************************************************************************
	
	private RESTgetPost aggHttpPost = null;
	//cache of the notify URIs from the server by table name
	private Map<String, String> aggNotifyURImap = new HashMap<String,String>();
	
	/**
	 * Works in two stages. First it gets the notify URI for the table from the active server,
	 * caching it in a plain HashMap that is guarded by this method's lock. Then it sends that URI
	 * with the start time filled in. Returns the response body, or null if any step fails.
	 */
	public synchronized String postAggregatorNotifyToServer(String baseSchemaTableName, long startTime) {
		
		//**** Get Aggregator URL from master.properties
		String httpPrefix = aggNotifyURImap.get(baseSchemaTableName);
		if (httpPrefix==null)
		{
		    // Only safe once getInstance has run, since me_ is otherwise null. The full URI from the
		    // server is cached here, apart from the prefixes that the static method caches.
		    String serverUrl =  me_.getActiveServerHttpUrl();
		    if (serverUrl==null)
		    {
		    	logger.error("serverConfig: no active RESTful server");
		    	return null;
		    }

			// Every stored server URL ends in "/GetProperties", because the base class makes sure
			// of that, so this replace always forms the service URL.
			String url = serverUrl.replace("/GetProperties", "/getAggregatorNotifyURI?DBtableName="+baseSchemaTableName);
			logger.debug("getPropertiesFileFromServer HTTP=" + url);
			RESTgetPost rgp = new RESTgetPost();
			try
			{
				httpPrefix = rgp.httpGet(url);
			} catch (Exception e)
			{
				logger.warn("EEA_RESTserverPropertyURL=" + url + " access Exception=" + e.getMessage());
				httpPrefix = null;
				// A failed request caches nothing, so the next call for this table asks the server
				// again.
				return null;
			}
			if(httpPrefix != null) {
				aggNotifyURImap.put(baseSchemaTableName, httpPrefix);	
			}
			logger.debug("postAggregatorNotifyToServer: cache addURLmap: key=" + baseSchemaTableName + ", value=" + httpPrefix);
		}
				
		if(httpPrefix == null) {
			return null;
		}
		
		//**** Send to Aggregator URL 
		
		if (aggHttpPost==null)
			aggHttpPost = new RESTgetPost();
		//the cached URI carries startTime=0 as a placeholder for the actual start time
		String aggURI = httpPrefix.replace("startTime=0", "startTime="+startTime);
		String resp = null;
		try
		{
			// The single RESTgetPost is reused for every notify call. The server's URI is sent
			// unchanged when it contains no "startTime=0". For example, "...&startTime=0" with
			// start time 1366387500 becomes "...&startTime=1366387500".
			resp = aggHttpPost.httpGet(aggURI);
			logger.info("postAggregatorNotifyToServer" + resp + ", http=" + aggURI);
		} catch (Exception e)
		{
			logger.warn("Aggregator URI=" + aggURI + " access Exception=" + e.getMessage());
			resp = null;
		}
		return resp;
	}

	
	//*************************************************************************************************************
	//**** Get Aggregator DB PW from DS using master.properties file
	//*************************************************************************************************************
	
	private String DBpassword=null;
	
    /**
     * Makes two requests to the same URL. getFile=key returns a stream that sets up the
     * PasswordEncryptor, and getFile=pw returns the data it decrypts. Only a successful result is
     * cached; after a failure the next call retries both requests.
     */
    public synchronized String getAggregatorDBpw() {
    	
		if(DBpassword != null) {
			return DBpassword;
		}
		
    	String serverUrl =  me_.getActiveServerHttpUrl();
		logger.debug("getAggregatorDBpw()");
	    if (serverUrl==null) {
	    	logger.error("serverConfig: no active RESTful server");
	    	return null;
	    }

	    RESTgetPost rgp = new RESTgetPost();
		String url = serverUrl.replace("/GetProperties", "/getAggregatorDB");
		String[] paramName = { "getFile" };
		String[] paramVal = { "key" };

		try {
			InputStream is = rgp.httpPostForInputStream(url,paramName, paramVal);
			// The same array is changed in place, so this must happen only after the key request
			// has been sent.
			paramVal[0] = "pw";
			InputStream isPw = rgp.httpPostForInputStream(url,paramName, paramVal);

			PasswordEncryptor pwDecrp = new PasswordEncryptor(is);
			String password = pwDecrp.decrypt(isPw, 100);

			is.close();
			isPw.close();

			DBpassword = password;
			return password;

		} catch (Exception e) {
			logger.error("getAggregatorDB: getFile=key, Exception=" + e.getMessage());
			return null;
		}
		
    }

	
	//*************************************************************************************************************
	//**** Get Aggregator DB user from DS using master.properties file
	//*************************************************************************************************************
	
	String DBuser = null;
	/**
	 * The value returned by the "user" request is cached in DBuser. It is only fetched again if the
	 * cached value is null.
	 */
	public synchronized String getAggregatorDBuser() {
		
		if (DBuser!=null) return DBuser;
		String serverUrl =  me_.getActiveServerHttpUrl();
		logger.debug("getAggregatorDBuser()");
	    if (serverUrl==null)
	    {
	    	logger.error("serverConfig: no active RESTful server");
	    	return null;
	    }

		RESTgetPost rgp = new RESTgetPost();
		String url = serverUrl.replace("/GetProperties", "/getAggregatorDB");
		String[] paramName = { "getFile" };
		String[] paramVal = { "user" };
		try {
			DBuser = rgp.httpPost(url, paramName, paramVal);
		} catch (Exception e) {
			logger.error("getAggregatorDB: getFile=key, Exception=" + e.getMessage());
			return null;
		}
		return DBuser;
    }
    /**
     * Unlike the user and password, the JDBC URL is not cached, so each call makes a new request.
     */
    public synchronized String getAggregatorDBjdbc() {
    	
    	String serverUrl =  me_.getActiveServerHttpUrl();
		logger.debug("getAggregatorDBjcbc()");
	    if (serverUrl==null)
	    {
	    	logger.error("serverConfig: no active RESTful server");
	    	return null;
	    }

	    RESTgetPost rgp = new RESTgetPost();
		String url = serverUrl.replace("/GetProperties", "/getAggregatorDB");
		String[] paramName = { "getFile" };
		String[] paramVal = { "jdbcURL" };
		try {
			return rgp.httpPost(url, paramName, paramVal);
		} catch (Exception e) {
			logger.error("getAggregatorDB: getFile=jdbcURL: Exception=" + e.getMessage());
			return null;
		}
    }

	
	//*********************************************************************************************
	//**** Call methods above
	//*********************************************************************************************
	
	public static void main(String[] args) throws Exception {

		// Creating the singleton here loads the server properties before any of the calls below.
		serverConfigAggregator sc = getInstance();

		System.out.println("SAM: serverProperties=" + sc.getServerProperties());
		System.out.println("SAM: DBjdbcURL=" + sc.getAggregatorDBjdbc());
		System.out.println("SAM: DBuser=" + sc.getAggregatorDBuser());
		System.out.println("SAM: DBpw=" + (sc.getAggregatorDBpw() != null ? "****" : null));
		System.out.println("SAM: EEA.URL.Aggregator01=" + sc.getServerProperty("EEA.URL.Aggregator01"));
		// With a table name and a start time as arguments, it sends one notify and then two more,
		// ten seconds apart. The start time goes up by 10000 each time, so the cached URI is
		// reused. Then the program exits.
		if (args.length>1)
		{
			long startTime = Long.parseLong(args[1]);
			sc.postAggregatorNotifyToServer(args[0], startTime);

			// -- try cache.
			for (int mm=0; mm<2; mm++)
			{
				startTime += 10000;
				Thread.sleep(10000);
				sc.postAggregatorNotifyToServer(args[0], startTime);
			}
			System.exit(0);
	    }

		// Without those arguments, a fixed table and start time are sent instead.
		System.out.println("SAM url-notify="+sc.postAggregatorNotifyToServer("enriched_esr_kpi_table.p_fivemin", 1366387500));
	}


}
