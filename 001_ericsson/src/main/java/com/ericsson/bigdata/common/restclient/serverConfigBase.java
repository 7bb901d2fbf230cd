/*
 * Finds a reachable configuration REST server and fetches properties and files from it. The server
 * URL list comes from setServerUrlsStr, else a system property, else an environment variable. The
 * list is split on "|" or ";", and each entry is made to end with the GetProperties path.
 * getServerHttpUrl tries the entries in order, loads the first answer into the shared properties
 * and records that server's index. The other methods build their service URLs by replacing
 * "/GetProperties" in a stored URL. All of this state is static, so every instance and subclass
 * shares one server choice and one set of properties.
 */
package com.ericsson.bigdata.common.restclient;

import com.ericsson.bigdata.common.config.ConfigurationManagerException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class serverConfigBase
{
	private static Logger logger = LoggerFactory.getLogger(serverConfigBase.class);

	  private static Properties properties = null;
	  private static String [] serverUrls = null;
	  /**
	   * A value of -1 means no server has answered yet. getActiveServerHttpUrl and
	   * getFileInputStreamFromServer check for it before indexing serverUrls.
	   */
	  private static int serverUrl_activeI = -1;
	  public static final String RESTserverURLtag  = "EEA.RESTserverPropertyURL00";
	  public static final String RESTserverURLtagEnv  = "EEA_RESTconfigServerURLs";
	  
	  private static  String serverUrlsStr = null;
	  /**
	   * The value is read only when getServerHttpUrl runs. The constructor runs that only while
	   * properties is null, so calling this after a successful load changes nothing.
	   */
	  public static void setServerUrlsStr( String url)
	  {
		  logger.info("serverConfigBase: Directory Server URLs set by caller as:" + url);
		  serverUrlsStr = url;
	  }
	  
	 /**
	  * If every server failed earlier, properties is still null, and each new instance retries
	  * discovery.
	  */
	 public serverConfigBase()
	  {    
	    	  if (properties==null)
	    	  {
	    		  getServerHttpUrl();
	    	  }
	  }
	  
	  /**
	   * Returns the normalized URL, ending in "/GetProperties", that the callers replace to reach
	   * other services.
	   */
	  public String getActiveServerHttpUrl()
	  {
		  if (serverUrl_activeI>=0)
			  return serverUrls[serverUrl_activeI];
		  return null;
	  }
	  
	  //tries each configured server URL in turn and loads the properties from the first one that answers
	  public String getServerHttpUrl()
	 {
	      // Lookup order: a string set by the caller, then the system property, then the
	      // environment variable. The first one found is kept in the static field for later calls.
	      if (serverUrlsStr==null)
	      {
	    	  serverUrlsStr  = System.getProperty(RESTserverURLtag); 
	    	  logger.info("serverConfigBase: getProperty(" + RESTserverURLtag + ")=" + serverUrlsStr);
	      }
	      if (serverUrlsStr==null)
	      {
	    	  serverUrlsStr = System.getenv(RESTserverURLtagEnv);
	    	  logger.info("serverConfigBase: getEnv(" + RESTserverURLtagEnv + ")=" + serverUrlsStr);
	      }
		  if (serverUrlsStr==null) 
			  throw new ConfigurationManagerException( RESTserverURLtag + " not defined in System properties, can not find serverREST/config");
	      logger.info(RESTserverURLtag + "=" + serverUrlsStr);

		  // The list is split on "|" only when that character appears after the first position;
		  // otherwise ";" is used. So "a|b" and "a;b" each give two entries, and a single URL
		  // gives one.
		  if (serverUrlsStr.indexOf("|")>0)
			  serverUrls = serverUrlsStr.trim().split("\\|");
		  else
			  serverUrls = serverUrlsStr.trim().split(";");

		  RESTgetPost rgp = new RESTgetPost();
		  
		  for (int mm=0; mm<serverUrls.length; mm++)
		  {
			  // The normalized URL is stored back into the array, so later replace calls find
			  // "/GetProperties". For example, "h:8080" becomes
			  // "h:8080/EEA/serverREST/clientURL/GetProperties".
			  if (!serverUrls[mm].trim().endsWith("clientURL/GetProperties")) 
				  serverUrls[mm] = serverUrls[mm].trim() + "/EEA/serverREST/clientURL/GetProperties";
			  String serverUrl=serverUrls[mm].trim();
			  try {
			  if (serverUrl!=null) 
			  {
		          
				  String configProp = rgp.httpGet(serverUrl);
				  if (configProp == null)
				  {	  
					  logger.error(RESTserverURLtag + "=" + serverUrl + " access failed");
					  continue;
				  }
		          properties = new Properties();
		          properties.load(new StringReader(configProp));
		          logger.info("loading RESTserver Propterties from URL=" + serverUrl);
		          rgp = null;
		          // Only a server that returned a body is recorded, and the remaining servers are
		          // not tried.
		          serverUrl_activeI = mm;
		          return serverUrl;
			  }
			  } catch (Exception e)
			  {
				  logger.error("serverConfig Using " + serverUrls[mm] + ", Exception=" + e.getMessage());
			  }
		  }
		  // When no server answers, the earlier active index, if any, is left as it was.
		  return null;
	 }

	  public String getServerProperty(String tag)
	  {
		  // Throws NullPointerException until some server has loaded properties.
		  return properties.getProperty(tag);
	  }
	  public Properties getServerProperties(){ return properties; }

	//*************************************************************************************************************
	//***  true when running on Windows or Mac OS X
	//*************************************************************************************************************    
	  public static boolean myOSisWindow()
	    {
	    	// Gives true for OS names starting with "Window" or "Mac OS X", such as "Windows 10".
	    	String  os = System.getProperties().getProperty("os.name");
	    	if ((os!=null) && (os.startsWith("Window") || (os.startsWith("Mac OS X"))))
	        	{
	        		return true;
	        	}
	    	return false;
	    }
	    
	//*************************************************************************************************************
	//***  get a file as properties from file system/GetFileByPath service
	//*************************************************************************************************************    
		
		public Properties getPropertiesFileFromServer(String filePath)
		{
			// Every configured server is tried in turn, whichever is active. A load error
			// still returns a possibly partial Properties object.
			for (int mm=0; mm<serverUrls.length; mm++)
		    {	
				String url = null;
				if (serverUrls[mm]!=null) 
				{
				    // For example, filePath "a/b.properties" turns ".../clientURL/GetProperties"
				    // into ".../clientURL/GetFileByPath?filePath=a/b.properties".
				    url = serverUrls[mm].replace("/GetProperties", "/GetFileByPath?filePath=" + filePath);
					logger.debug("getPropertiesFileFromServer HTTP=" + url);
					RESTgetPost rgp = new RESTgetPost();
					String configProp=null;
					try
					{
					    configProp = rgp.httpGet(url);
					}
					catch (Exception e)
					{
						logger.warn("EEA_RESTserverPropertyURL=" + url + " access Exception=" + e.getMessage());
						configProp = null;
			 	    }
				    if (configProp!=null)
			    	{
				    	Properties prop = new Properties();
				        try {
							prop.load(new StringReader(configProp));
						} catch (IOException e) {
							logger.info("loading RESTserver Propterties from URL=" + url + ", Exception=" + e.getMessage());
						}
				          logger.info("loading RESTserver Propterties from URL=" + url);
				          rgp = null;
						return prop;
					}
				}
		    }
			return null;
		}
		
		// get a file as properties from the GetEEAzkFile service


		public Properties getEEAzookeeperFileFromServer(String filePath)
		{
			// Tries at most the first two configured servers, whichever one is active.
			for (int mm=0; mm<2 && mm<serverUrls.length; mm++)
		    {	
				String url = null;
				if (serverUrls[mm]!=null) 
				{
				    // The filePath goes into the URL path, followed by a bare "?".
				    url = serverUrls[mm].replace("/GetProperties", "/GetEEAzkFile/" + filePath + "?");
					logger.debug("getEEAzookeeperFileFromServer HTTP=" + url);
					RESTgetPost rgp = new RESTgetPost();
					String configProp=null;
					try
					{
					    configProp = rgp.httpGet(url);
					}
					catch (Exception e)
					{
						logger.warn("EEA_RESTserverPropertyURL=" + url + " access Exception=" + e.getMessage());
						configProp = null;
			 	    }
					
				    if (configProp!=null)
			    	{
				    	Properties prop = new Properties();
				        try {
							prop.load(new StringReader(configProp));
						} catch (IOException e) {
							logger.info("loading RESTserver Propterties from URL=" + url + ", Exception=" + e.getMessage());
						}
				          logger.info("loading RESTserver Propterties from URL=" + url);
				          rgp = null;
						return prop;
					}
				}
		    }
			return null;
		}
		
		
	//*************************************************************************************************************
	//***  get a file as inputStream from file system/GetFileByPath service, there is no protection for file not exist
	//*************************************************************************************************************    
			public InputStream getFileInputStreamFromServer(String dirPath, String fileName)
			{
				// A null or empty dirPath gives just the file name; for example,
				// ("aggregator","key") gives "aggregator/key".
				String filePath = dirPath +"/" + fileName;
				if ((dirPath==null) || (dirPath.equals("")))
					filePath = fileName;
				// Only the active server is used; there is no failover to the other configured
				// servers.
				if (serverUrl_activeI<0)
				{
				    logger.error("serverConfig serverUrl not setup: getFileInputStreamFromServer(" + filePath + ")");
				    return null;
			    }
				String url = serverUrls[serverUrl_activeI].replace("/GetProperties", "/GetFileByPath");
				
			        logger.debug("getFileInputStreamFromServer HTTP=" + url);
			        RESTgetPost rgp = new RESTgetPost();
			         String[] paramName = {"filePath"};
			        String[] paramVal = {filePath};
			     
				    try {
				    	// The path is sent as a POST parameter, not in the query string. The
				    	// caller owns the returned stream and must close it.
				    	return rgp.httpPostForInputStream(url, paramName, paramVal);
				    } catch (Exception e)
				    {
				    	logger.error("getFileInputStreamFromServer(" + filePath +  "), Exception=" + e.getMessage());
				    	return null;
				     }
			}
		  
	public static void main(String[] args) throws Exception
	{
		// The property is set before the instance is constructed, so discovery uses this URL.
		if (args.length>=1) System.setProperty(RESTserverURLtag, args[0]);
		serverConfigBase sc = new serverConfigBase();
		System.out.println("SAM: serverProperties=" + sc.getServerProperties());
		System.out.println("SAM: EEA.URL.Aggregator01=" + sc.getServerProperty("EEA.URL.Aggregator01"));
		System.out.println("SAM: getActiveServerHttpUrl=" + sc.getActiveServerHttpUrl());
		
		// Fetches the same file five times and prints each byte as a character to stderr.
		for (int nn=0; nn<5; nn++)
		{
			InputStream is = sc.getFileInputStreamFromServer("aggregator","key");
			BufferedInputStream bin = new BufferedInputStream(is);
			int b;
			while ((b = bin.read()) != -1) {
				System.err.print("" + (char)b);
			}
			is.close();
		}

	}


}
