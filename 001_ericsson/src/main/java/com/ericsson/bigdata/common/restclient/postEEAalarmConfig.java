package com.ericsson.bigdata.common.restclient;

import com.ericsson.bigdata.common.config.ConfigurationManagerException;

import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.util.Properties;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class postEEAalarmConfig extends serverConfigBase
{	
	private static Logger logger = LoggerFactory.getLogger(postEEAalarmConfig.class);

	private static Properties properties = null;
	private static postEEAalarmConfig me_ = null;
	/**
	 * Filled by init from EEA.postEEAalarmURL00, split on '|' and trimmed. It is empty, never
	 * null, after init has run.
	 */
	private static String[] serverUrls = null;

	private static RESTgetPost  restPost = new RESTgetPost();

	private postEEAalarmConfig()
	{
		super();
	}

	/** Java Singleton mechanism... allow only one instance per JVM */
	public static postEEAalarmConfig getInstance()
	throws IOException
	{
		return init();
	}
	
	/**
	 * Initialises only once. A failed fetch still leaves me_ set, and retries never happen, so
	 * alarms stay disabled until restart.
	 */
	public static synchronized postEEAalarmConfig init()
	throws IOException
	{
		if (me_ != null) return me_;

		me_ = new postEEAalarmConfig();
		try {
			String configProp = restPost.httpGet(me_.getActiveServerHttpUrl());
			if (configProp != null)
			{
				properties = new Properties();
				properties.load(new StringReader(configProp));
			}
			else 
				throw new ConfigurationManagerException( "serverConfigBase.getActiveServerHttpUrl() FAILed");
		}
		catch (ConnectException c)
		{ }
		catch (Exception e)
		{ logger.error("postEEAalarmConfig init() Exception=" + e.getMessage()); }

		// The null check avoids a NullPointerException in get when the fetch failed.
		String serverUrlsStr = (properties == null) ? null : get("EEA.postEEAalarmURL00");
		logger.info("EEA.postEEAalarmURL00=" + serverUrlsStr);
	
		serverUrls = (serverUrlsStr == null) ? new String[0] : serverUrlsStr.split("\\|");
		for (int mm = 0; mm < serverUrls.length; mm++)
		{
			serverUrls[mm] = serverUrls[mm].trim();
		}
		if (serverUrls.length == 0) logger.error("EEA.postEEAalarmURL00 not defined properly, no EEA alarm could be sent");

		return me_;
	}

	/**
	  Posts the alarm to one server URL.
	  @param urlStr         = alarm server URL
	  @param resourceID     = ID of the resource raising the alarm
	  @param notificationID = ID of this notification
	  @param messageText    = alarm text, null is sent as empty
	  @return the server response, only when its Status is OK
	**/
	private static String getHttpPostRespString(String urlStr, String resourceID, String notificationID, String messageText)
	throws Exception
	{
		String paramName[] = {"resourceID", "notificationID", "messageText"};
		// The array holds six slots, but only the first three are filled to match paramName.
		String paramVal[]  = new String[3+3];
		paramVal[0] = resourceID;
		paramVal[1] = notificationID;
		if (messageText == null)
		{ paramVal[2] = "";}
		else paramVal[2] = messageText;

		try{
			String result = restPost.httpPost(urlStr, paramName, paramVal);
			// The server reports errors as plain text starting with "ERROR:", not JSON, so this
			// check has to come before parsing.
			if (result.startsWith("ERROR:"))
			{
				String msg = "ERROR/server: getHttpPostRespString:" + result;
				logger.error(msg);
				throw new Exception(msg);
			}

			JSONObject jObj = (JSONObject) JSONValue.parse(result);
			// A reply without Status throws NullPointerException, which the catch below logs and
			// rethrows.
			String status = jObj.get("Status").toString();
			if (!status.equalsIgnoreCase("OK"))
			{
				String msg = "ERROR/server: getHttpPostRespString:" + result;
				logger.error(msg);
				throw new Exception(msg);
			}
			return result;
		}
		catch (Exception e)
		{	
			logger.error("getHttpPostRespString=Exception:" + e.getMessage() +  ", URLin=" + urlStr);
			throw e;
		}
	}

	public static String get(String tag)
	{
		return (String) properties.get(tag);
	}

	public static boolean myOSisWindow()
	{
		String os = System.getProperties().getProperty("os.name");
		if ((os != null) && ((os.startsWith("Window")) || (os.startsWith("Mac OS X"))))
			return true;
		return false;
	}

	/**
	  Posts the alarm to each configured server URL until one accepts it.
	  @param resourceID     = ID of the resource raising the alarm
	  @param notificationID = ID of this notification
	  @param messageText    = alarm text
	  @return true when a server accepted the alarm; failures are logged.
	**/
	public static synchronized boolean alarmPost(String resourceID, String notificationID, String messageText) 
	{
		if (me_ == null)
		{
			try{ postEEAalarmConfig.init(); }
			catch (Exception e)
			{
			  logger.error("postEEAalarmConfig: init(...) FAILED with exception msg=" + e.getMessage());
			  return false; 
			}

			if (me_ == null)
				return false;
		}
		// a synchronized mutex is still required since restPost is a static and its post method needs protection 
		String result = null;
		// URLs are tried in configured order, and the first OK reply ends the loop. Exceptions
		// only move on to the next URL.
		for (int mm=0; mm < serverUrls.length; mm++)
		{
		  try {
			result = getHttpPostRespString(serverUrls[mm], resourceID, notificationID, messageText);
			if (result == null) continue;
			else {
				return true;
			}
		  }
	 	  catch (Exception e)
		  {
			logger.error("postEEAalarmConfig: Exception from URL=" + serverUrls[mm]);
		  }
		}
		return false;
	}


	// args = resourceID, notificationID, messageText
	public static void main(String[] args) throws Exception
	{
		if (args.length == 3)
		{ try
			{
				boolean jsonResp = false;
				System.out.println("TEST00 rgp.getHttpPostRespString: "+args[0]+","+args[1]+","+args[2]);
				jsonResp = alarmPost(args[0], args[1], args[2]);
				System.out.println("TEST00 HTTP? RESP"+"="+jsonResp);
			}
			catch (Exception e) {
				System.out.println("TEST00 Exception: " + e.getMessage());
			}
			System.exit(0);
		}

		try
		{
			System.out.println("TEST02 getHttpPostRespString="+alarmPost("1.1.1.24.2","1574000","Test Msg03"));
		}
		catch (Exception e) {
			System.out.println("TEST02 Exception "+e.getMessage()); 
		}

		try
		{
			System.out.println("TEST04 getHttpPostRespString="+alarmPost("1.1.1.24.2","1574001","Test Msg04"));
		}
		catch (Exception e) {
			System.out.println("TEST04 Exception=" + e.getMessage()); 
		}
	}
}
