/*
 * Loads a property set, either from serverRest.tcpPorts.properties under a FILE URL or from
 * serverConfigBase for an HTTP URL, and keeps it in static fields. It then forwards SQL select
 * requests to the two export-select URLs named in those properties. init must run before any send
 * method, and each send method throws when me_ is still null. The asynchronous and synchronous
 * getHttpPostStatus overloads use the same failover order, URL01 first and URL02 as fallback.
 * getHttpPostOKstatus adds a Status check on top of the asynchronous form, and all state is static
 * and shared by every caller.
 */
package com.ericsson.bigdata.common.restclient;

import com.ericsson.bigdata.common.config.ConfigurationManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import net.minidev.json.JSONObject;

public class drillSelectConfig
{
	//  Java Singleton mechanism...
	private static Properties properties = null;
	/**
	 * The single instance, created by the first init(String) call; getInstance returns null until
	 * then.
	 */
	private static drillSelectConfig me_ = null;
	/**
	 * Created once in init(String) after the properties load, and reused by every later reload and
	 * send.
	 */
	private static sendAsynchSql sendAsynch = null;
	private static sendSynchSql sendSynch = null;
	/**
	 * Slot 0 holds EEA.exportSelectURL01 and slot 1 holds EEA.exportSelectURL02; either may be
	 * null, but init(String) throws when both are.
	 */
	private static String[] serverUrls = new String [2];

	// resolves the config directory from the EEA_HOME system property
	public static drillSelectConfig init()
	throws IOException
	{
		// Once any init has created the instance, this no-argument form returns it at once and
		// never reaches the 5-minute reload in init(String).
		if (me_ != null) return me_;
		String ceaHome = System.getProperty("EEA_HOME");
		if (ceaHome == null) throw new ConfigurationManagerException("EEA_HOME not defined in System properties, can not find EEA_HOME/serverREST/config");

		String dirUrlString = null;
		String DirString = ceaHome + "/serverREST/config" ;
		// On Windows the scheme gets one slash, elsewhere two, in front of the path.
		if (myOSisWindow()) dirUrlString = "FILE:/" + DirString;
		else                dirUrlString = "FILE://" + DirString;

		return init(dirUrlString);
	}

	// accepts either a FILE:/ config directory or HTTP:/ server URLs;
	// the configuration is reloaded at most every 5 minutes
	private static long last_init_time = 0;
	private static String fileUrlString = null;
	/**
	 * Summary of the config source and both URLs, appended to the error messages of init and the
	 * send methods.
	 */
	protected static String initState = null;
	public static synchronized drillSelectConfig init(String dirUrlString)
	throws IOException
	{
		long time_now =  System.currentTimeMillis();
		if (me_ == null) me_ = new drillSelectConfig();
		// Returns the cached instance while properties is loaded and under 300000 ms (5 minutes)
		// old: after a load at t=0, a call at t=200000 returns at once and a call at t=310000
		// reloads. A null properties always forces a load.
		if ((properties != null) && ((time_now - last_init_time) < 300000)) return me_;
		last_init_time =  time_now;
		// The HTTP test trims first and matches only an all-upper or all-lower scheme; the whole
		// string goes to serverConfigBase, whose active URL is recorded as the config source.
		if (dirUrlString.trim().startsWith("HTTP:/") || dirUrlString.trim().startsWith("http:/"))
		{
			serverConfigBase.setServerUrlsStr(dirUrlString.trim());
			serverConfigBase sc = new serverConfigBase();
			if (sc.getActiveServerHttpUrl() == null) throw new ConfigurationManagerException("serverConfigBase reports invalid URLs: urls=" + dirUrlString);
			fileUrlString = sc.getActiveServerHttpUrl();
			properties = new Properties();
			properties = sc.getServerProperties();
		}
		else if (dirUrlString.startsWith("FILE:/") || dirUrlString.startsWith("file:/"))
		{
			URL configFileIn = null;
			fileUrlString = dirUrlString + "/serverRest.tcpPorts.properties";
			try { configFileIn = new URL(fileUrlString); }
			catch (MalformedURLException ee)
			{ throw new ConfigurationManagerException("MalformedURLException: url=" + fileUrlString); }

			InputStream is = configFileIn.openStream();
			// Loading into a local Properties and assigning it only after load succeeds leaves the
			// previous set in place if reading throws.
			Properties loaded = new Properties();
			try { loaded.load(is); }
			finally { is.close(); }
			properties = loaded;
		}
		else throw new ConfigurationManagerException("Invalid: url=" + dirUrlString);

		if (sendAsynch == null) sendAsynch = new sendAsynchSql();
		if (sendSynch == null) sendSynch = new sendSynchSql();

		// Both URLs are re-read on every reload, so a changed config takes effect once the
		// 5-minute window has passed.
		String httpUrl = get("EEA.exportSelectURL01");
		serverUrls[0] = httpUrl;
		httpUrl = get("EEA.exportSelectURL02");
		serverUrls[1] = httpUrl;

		initState = "config_file=" + fileUrlString + ": "
								+ "EEA.exportSelectURL01=" + serverUrls[0]
								+ ", EEA.exportSelectURL02=" + serverUrls[1];

		// One configured URL is enough, because the send methods skip a null slot.
		if ((serverUrls[0] == null) && (serverUrls[1] == null))
		{
			throw new ConfigurationManagerException( "ERROR: No EEA.exportSelectURL0# defined in config:" + initState);
		}

		return me_;
	}

	private drillSelectConfig()
	{
	}

	public static drillSelectConfig getInstance()
	{
		return me_;
	}

	public static String get(String tag)
	{
		// Throws NullPointerException if no init has loaded properties; a tag that is absent gives
		// null.
		return (String) properties.get(tag);
	}

	/*
	Asynchronous select, tried on EEA.exportSelectURL01 then EEA.exportSelectURL02.
	description, correlationID, selectSQL, outputUserDirectory,
	outputUserFileName, userEmail, emailSubject : provided by REST-client
	*/
	public static JSONObject getHttpPostStatus(String description, String correlationID, String selectSQL,
															String outputUserDirectory, String outputUserFileName,
															String userEmail, String emailSubject)
	throws Exception
	{
		if (me_ == null)
			throw new Exception ("getHttpPostStatus: drillSelectConfig.init(...) never ran");

		JSONObject result0 = null;
		JSONObject result1 = null;
		if (serverUrls[0] != null)
		{
			// Any exception from URL01 is swallowed so that URL02 still gets its chance.
			try { result0 = sendAsynch.getHttpPostRespJson(serverUrls[0], description, correlationID, selectSQL, outputUserDirectory, outputUserFileName, userEmail, emailSubject); }
			catch (Exception e) { result0 = null; }
			if (result0 != null) return result0;
		}
		// URL02 is tried only when URL01 is missing or failed.
		if ((result0 == null) && (serverUrls[1] != null)) {
			// Exceptions from URL02 are not caught and reach the caller; a null result falls
			// through to the exception below.
			result1 = sendAsynch.getHttpPostRespJson(serverUrls[1], description, correlationID, selectSQL, outputUserDirectory, outputUserFileName, userEmail, emailSubject);
			if (result1 != null) return result1;
		}
		throw new Exception ( "drillSelectConfig:getHttpPostStatus: ERROR initState=" + initState);
	}

	/*
	Same as the asynchronous getHttpPostStatus, but returns the response text
	only when its Status starts with OK, otherwise throws.
	*/
	@SuppressWarnings("unchecked")
	public static String getHttpPostOKstatus (String description, String correlationID, String selectSQL,
															String outputUserDirectory, String outputUserFileName,
															String userEmail, String emailSubject)
	throws Exception
	{
		if (me_ == null)
			throw new Exception ("getHttpPostStatus: drillSelectConfig.init(...) never ran");

		JSONObject result = getHttpPostStatus(description, correlationID, selectSQL, outputUserDirectory, outputUserFileName, userEmail, emailSubject);
		String status = (String)result.get("Status");
		// The Status prefix test ignores case, so both OK and ok: done pass; the response is
		// returned as JSON text.
		if (status.toUpperCase().startsWith("OK"))	return result.toString();  
		throw new Exception ( "drillSelectConfig:getHttpPostStatus: result=" + result.toString());
	}

	/*
	Synchronous select, returns null when the Status is not OK.
	description, correlationID, selectSQL : provided by REST-client
	*/
	@SuppressWarnings("unchecked")
	public static JSONObject getHttpPostStatus (String description, String correlationID, String selectSQL)
	throws Exception
	{
		if (me_ == null) throw new Exception ( "getHttpPostStatus: drillSelectConfig.init(...) never ran");

		JSONObject result0 = null;
		JSONObject result1 = null;
		if (serverUrls[0] != null)
		{
			// A non-null URL01 response is used even when its Status is not OK; only an exception
			// or a null result moves on to URL02.
			try { result0 = sendSynch.getHttpPostRespJson(serverUrls[0], description, correlationID, selectSQL); }
			catch (Exception e) { result0 = null; }
		}
		// The failover rule is the same as the asynchronous version: URL02 only when URL01 is
		// missing or failed.
		if ((result0 == null) && (serverUrls[1] != null)) result1 = sendSynch.getHttpPostRespJson(serverUrls[1], description, correlationID, selectSQL);

		if ((result0 == null) && (result1 == null)) throw new Exception( "drillSelectConfig:getHttpPostStatus: ERROR initState=" + initState);
		// Past the check above, exactly one of result0 and result1 is non-null, and that one is
		// inspected.
		JSONObject result = result0; 
		if (result == null) result = result1;
		String status = (String)result.get("Status");
		if (status.toUpperCase().startsWith("OK"))	return result;  
		// A Status not starting with OK, in any case, yields null rather than an exception.
		return null;
	}

	// service method, could be 'private'
	public static boolean myOSisWindow()
	{
		String os = System.getProperties().getProperty("os.name");
		// Windows paths such as C:/x take the single-slash FILE URL form; absolute paths elsewhere begin with '/'.
		if ((os != null) && (os.startsWith("Window")))
			return true;
		return false;
	}

	// args[0] = config URL, args[1] = selectSQL,
	// args[2..4] = outputUserDirectory, outputUserFileName, userEmail for the asynchronous select
	public static void main(String[] args) throws Exception
	{
		// With two or more arguments, args[0] is the config URL and args[1] the SQL. Exactly two
		// runs the synchronous select; more than two runs the asynchronous one, which reads
		// args[2] to args[4] and so needs five.
		if (args.length > 1)
		{
			try
			{
				init(args[0]);
				String sqlString = args[1];
 				for (int mm = 0; mm < args.length; mm++) System.out.println("TEST args[" + mm + "]=" + args[mm]);
 				if (args.length <= 2)
 					System.out.println("TEST getHttpPostStatusS=" + getHttpPostStatus("drillSelectSyncConfigTEST", "1574011", sqlString));
 				else
 				{
					System.out.println("TEST getHttpPostStatusA=" + getHttpPostStatus("drillSelectAsyncConfigTEST",
								"1574001", sqlString, 
						args[2], args[3], args[4], "SelectConfigSubject"));
 				}
			}
			catch (Exception e) { System.err.println("Java Exception" + e.getMessage()); }
			// The JVM exits here whether the select succeeded or threw, so the sequence below runs
			// only with zero or one argument.
			System.exit(0);
		}

		if (args.length == 1) init(args[0]);
		else init("FILE:/C:/Users/jdoe/DceaGit/cea_productBuild20/cea_product/serverREST/src/test/resources");

		System.out.println("TEST initState?=" + initState);
		System.out.println("TEST serverRest01.Http_Tcp=" + get("serverRest01.Http_Tcp"));
		System.out.println("TEST serverRest01.Http_Host=" + get("serverRest01.Http_Host"));
		System.out.println("TEST EEA.exportSelectURL01=" + get("EEA.exportSelectURL01"));
		System.out.println("TEST EEA.exportSelectURL02=" + get("EEA.exportSelectURL02"));

		try
		{
			// The init calls between these selects return the cached instance when they fall
			// within 5 minutes of the last load. The sequence ends with one valid and one unknown
			// table through the synchronous form.
			System.out.println("TEST getHttpPostStatusA=" + getHttpPostStatus("1.1.1.24.2",
				"1574001", "SELECT * FROM aggregator.statistics LIMIT 5", 
				"user0001", "file08", "jdoe@mail.example", "SelectConfig"));
			init("FILE:/C:/Users/jdoe/DceaGit/cea_productBuild20/cea_product/common/serverREST/src/test/resources");
			System.out.println("TEST getHttpPostStatusA=" + getHttpPostStatus("1.1.1.24.2",
				"1574001", "SELECT * FROM aggregator.statistics LIMIT 8",
				"user0001", "file08", "jdoe@mail.example", "SelectConfig"));
			init("FILE:/C:/Users/jdoe/DceaGit/cea_productBuild20/cea_product/common/serverREST/src/test/resources");
			System.out.println("TEST getHttpPostStatusAok=" + getHttpPostOKstatus("1.1.1.24.2",
				"1574001", "SELECT * FROM aggregator.statistics LIMIT 8",
				"user0001", "file08", "jdoe@mail.example", "SelectConfig"));

			System.out.println("TEST getHttpPostStatusS=" + getHttpPostStatus("1.1.1.24.3", "1574011", "SELECT * FROM aggregator.statistics LIMIT 2"));
			System.out.println("TEST getHttpPostStatusS=" + getHttpPostStatus("1.1.1.24.3", "1574011", "SELECT * FROM aggregator.statisticsXX LIMIT 2"));
		}
		catch (Exception e) { System.err.println("TEST Exception=" + e); }

	}
}
