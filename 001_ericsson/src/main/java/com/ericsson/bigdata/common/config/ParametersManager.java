/*
 * Loads process-wide configuration into one shared tag-value store and serves both property
 * lookups and raw config file streams from it. Each initializer fills the store from system
 * properties and then from a list file or properties file, read from a local directory, URL,
 * ZooKeeper, HDFS or a REST client. All initializers share the init_done latch, so the first one
 * to run decides the source and later calls return without doing anything. The getters refuse to
 * run until that latch is set. getFileByInitType then uses the recorded init type to pick a lazily
 * created opener for streaming a named file.
 */
package com.ericsson.bigdata.common.config;

import com.ericsson.bigdata.common.restclient.serverConfigBase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract and all-static, so every caller in the JVM shares the same store, flags and openers.
 */
public abstract class ParametersManager {
	private static Logger logR = LoggerFactory.getLogger(ParametersManager.class);
	private static String EEA_HOME = null;
	private static String EEA_Application = null;
	private static String Application_Properties = null;
	/**
	 * Single store that every initializer writes into. getProperty, setProperty and listProperties
	 * read it back.
	 */
	private static Tag2Value tagToValue_ = new Tag2Value();
	/**
	 * Set at the top of each initializer, before any loading, so a failed load still counts as
	 * initialized and a second init call is ignored.
	 */
	private static boolean init_done = false;
	/**
	 * Only an application named "aggregator" turns this on. getProperty then looks up
	 * "aggregator.<tag>" before the bare tag.
	 */
	private static boolean doApplicationPrefixForGetFirst = false;
	/**
	 * Default list file name, used when a caller passes no list file name. Also used by the
	 * no-argument init() and by initByListFile.
	 */
	private static String parameterList_ = "ParametersManager_List.txt";
	/**
	 * Set only by the no-argument init() on its URL branch. getFileTthruURL treats null as not
	 * initialized.
	 */
	private static URL configDirURL = null;

	public static enum InitTypes {
		SQMzk, EEAzk, URL, RESTclient, NONE
	}
	/**
	 * Stays NONE until init() or initForRESTclient picks a source. getFileByInitType dispatches on
	 * it.
	 */
	private static InitTypes myInitType = InitTypes.NONE;
	public static InitTypes getMyInitType() {
		return myInitType;
	}
	
	/**
	 * Chooses the source from JVM system properties. configDirURL wins over NGEE_ZK_CONNECT, and
	 * with neither set it returns false. Exceptions thrown by the list loading itself are
	 * unchecked and propagate rather than turning into false.
	 */
	public static boolean init() {
		logR.info("ParameterManager.init()");
		String configDirURLin = System.getProperty("configDirURL");
		String ZK_CONNECT_STRING_prop = System.getProperty("NGEE_ZK_CONNECT");
		String subDirectoryZK = System.getProperty("subDirectoryZK");
		// Recorded before either branch, so getApplication reflects it even when init later fails.
		if(subDirectoryZK!=null) EEA_Application = subDirectoryZK;
		if(configDirURLin!=null) { 
			try {
				// The type is set before the URL is parsed, so it stays URL even if parsing fails
				// and false is returned.
				myInitType = InitTypes.URL;
				logR.info("JVM -DconfigDirURL="+configDirURLin);
				configDirURL = new URL(configDirURLin);
				ExternalFileOpenURL urlOpener = new ExternalFileOpenURL(configDirURL);
				initThruExternalInterface(urlOpener, parameterList_);
			}catch (MalformedURLException e) {
				logR.error("Invalid configDirURL="+configDirURLin, e);
				return false;
			}catch(IOException e) {
				logR.error("IO error configDirURL="+configDirURLin+", "+parameterList_, e);
				return false;
			}
		}else if (ZK_CONNECT_STRING_prop !=null) {
			myInitType = InitTypes.EEAzk;
			logR.info("JVM -DNGEE_ZK_CONNECT="+ZK_CONNECT_STRING_prop);
			// The ZooKeeper branch needs both properties. With only NGEE_ZK_CONNECT it returns
			// false before any opener is built.
			if(subDirectoryZK==null) {
				logR.error("For config: -DNGEE_ZK_CONNECT= , -DsubDirectoryZK= must defined in JVM also");
				return false;
			}
			ExternalFileOpenZookeeper efoz;
			try {
				efoz = new ExternalFileOpenZookeeper(subDirectoryZK);
			} catch (IOException e) {
				logR.error("IO errorZOOKEEPER -DsubDirectoryZK="+subDirectoryZK+", "+parameterList_, e);
				return false;
			}
			// Loads ParametersManager_List.txt through the ZooKeeper opener. If that list fails,
			// it falls back to aggregator.properties, as done in initThruExternalInterface.
			initThruExternalInterface(efoz, parameterList_);
		}else {
			logR.error("ParameterManager init() failed: For config, eitehr -DNGEE_ZK_CONNECT= or, -DconfigDirURL must defined in JVM");
			logR.info("ParameterManager.init() with myInitType="+myInitType);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Probes the REST server first. A null active URL or any exception returns false before
	 * subDirectoryZK is even checked.
	 */
	public static boolean initForRESTclient() {
		try {
			serverConfigBase scb = new serverConfigBase();
			String activeServerUrl = scb.getActiveServerHttpUrl();
			if(activeServerUrl==null) return false;
		} catch (Exception e) {
			logR.error("ParameterManager.initForRESTclient(): Exception="+e.getMessage());
			return false;
		}
		logR.info("ParameterManager.initForRESTclient()");
		

		// Same subDirectoryZK requirement as the ZooKeeper branch of init(). Its value becomes the
		// application name and the opener's directory.
		String subDirectoryZK = System.getProperty("subDirectoryZK");
		if (subDirectoryZK == null) {
			logR.error("For config: -DsubDirectoryZK= must defined in JVM also");
			return false;
		}
		EEA_Application = subDirectoryZK;
		ExternalFileOpenRESTclient restOpener;
		try {
			restOpener = new ExternalFileOpenRESTclient(subDirectoryZK);
			// The type is only recorded once the opener is built, so a failed constructor leaves
			// getFileByInitType on its previous type.
			myInitType = InitTypes.RESTclient;

		} catch (IOException e) {
			logR.error("IO initForRESTclient -DsubDirectoryZK=" + subDirectoryZK + ", " + parameterList_, e);
			return false;
		}
		initThruExternalInterface(restOpener, parameterList_);
		logR.info("ParameterManager.init() with myInitType=" + myInitType);

		return true;
	}

	/**
	 * Builds the config directory URL from home and application and delegates with no list file
	 * name, so the default list name is used.
	 */
	public static void init(String cea_home, String cea_application) {
		URL url = null;
		try {
			if (myOSisWindow()) {
				url = new URL("FILE:/" + cea_home + "/" + cea_application + "/" + "config");
			} else {
				url = new URL("FILE://" + cea_home + "/" + cea_application + "/" + "config");
			}
		} catch (MalformedURLException e) {
			throw new ConfigurationManagerException("url=" + cea_home + "/" + cea_application + "/" + "config");
		}
		init(cea_home, cea_application, url, null);
	}

	private static URL urlList_ = null;
	
	/**
	 * Local-directory initializer. It fails hard with ConfigurationManagerException when cea_home
	 * does not exist on disk or the list cannot be loaded.
	 */
	public static void init(String cea_home, String cea_application, URL urlInDIR, String listFileNameIn) {
		if (init_done)
			return;
		init_done = true;

		// The null check makes a null application legal here, unlike the three-argument init and
		// initThruZooKeeper, which call equals on it directly.
		if (cea_application != null && cea_application.equals("aggregator"))
			doApplicationPrefixForGetFirst = true;

		EEA_HOME = cea_home;
		if (!isFilePathExist(EEA_HOME)) {
			String msg = "Top level CEA root directory " + EEA_HOME + " not found";
			logR.error(msg);
			throw new ConfigurationManagerException(msg);
		}
		EEA_Application = cea_application;
		logR.info("Loading System.getProperties()");
		// System properties go in first, then EEA_HOME is overwritten with the argument. The
		// argument wins over -DEEA_HOME, and a mismatch is only logged.
		tagToValue_.loadFromProperties(System.getProperties());
		String jvmEEA_HOME = tagToValue_.getProperty("EEA_HOME");
		tagToValue_.setProperty("EEA_HOME", EEA_HOME);
		if (jvmEEA_HOME != null && !EEA_HOME.equals(jvmEEA_HOME)) {
			logR.error("Application defined EEA_HOME=" + EEA_HOME + " overrides JVM defined -DEEA_HOME=" + jvmEEA_HOME);
		}
		try {
			// The list URL is the directory URL plus "/" plus the file name, e.g.
			// "FILE:/C:/x/app/config/ParametersManager_List.txt" when no name is given.
			if (listFileNameIn == null)
				urlList_ = new URL(urlInDIR.toString() + "/" + parameterList_);
			else
				urlList_ = new URL(urlInDIR.toString() + "/" + listFileNameIn);
		} catch (MalformedURLException e) {
			throw new ConfigurationManagerException("url=" + urlList_);
		}
		try {
			// Failure to build the directory opener is only logged. Loading continues and
			// getExternalFileOpenIF may then return null.
			extFileOpen_ = new ExternalFileOpenURL(urlInDIR);
		} catch (IOException e) {
			logR.error("Invalid URL Directory=" + urlInDIR.toString());
		}

		// On success the method returns. Otherwise it throws, with init_done already true, so a
		// retry with another source is ignored.
		boolean ok = tagToValue_.loadFromListOfResourcesInURL(urlList_);
		if (ok) {
			logR.info("Loaded tag-value properties sucessfully from resource list in URL: " + urlList_);
			return;
		}
		String msg = "Loaded tag-value properties with ERROR from resource list in URL: " + urlList_;
		logR.error(msg);
		throw new ConfigurationManagerException(msg);

	}

	/**
	 * Set at the start of initThruZooKeeper, before the init_done check, so it becomes true even
	 * when another initializer already ran.
	 */
	private static boolean UseZooKeeper = false;

	public static boolean isUseZooKeeper() {
		return UseZooKeeper;
	}

	public static String getApplication() {
		return EEA_Application;
	}

	/**
	 * listFileZKpath is the full path of the list file, and its parent path becomes the opener's
	 * directory.
	 */
	public static void initThruZooKeeper(String cea_home, String cea_application, String listFileZKpath) {
		UseZooKeeper = true;
		if (init_done)
			return;
		init_done = true;

		if (cea_application.equals("aggregator"))
			doApplicationPrefixForGetFirst = true;

		EEA_HOME = cea_home;
		EEA_Application = cea_application;
		logR.info("Loading System.getProperties()");
		tagToValue_.loadFromProperties(System.getProperties());
		String jvmEEA_HOME = tagToValue_.getProperty("EEA_HOME");
		tagToValue_.setProperty("EEA_HOME", EEA_HOME);
		if (jvmEEA_HOME != null && !EEA_HOME.equals(jvmEEA_HOME)) {
			logR.error("Application defined EEA_HOME=" + EEA_HOME + " overrides JVM defined -DEEA_HOME=" + jvmEEA_HOME);
		}

		// For "/cfg/app/list.txt" the directory is "/cfg/app". A path without "/" gives
		// lastIndexOf -1, and substring then throws StringIndexOutOfBoundsException.
		int endIndex = listFileZKpath.lastIndexOf("/");
		String urlInDirStr = listFileZKpath.substring(0, endIndex);

		try {
			extFileOpen_ = new ExternalFileOpenZookeeper(urlInDirStr);
		} catch (IOException e) {
			logR.error("Invalid Zookeeper Directory=" + urlInDirStr);
		}

		boolean ok = tagToValue_.loadFromListOfResourcesInZookeeper(listFileZKpath);
		if (ok) {
			logR.info("Loaded tag-value properties sucessfully from resource list in ZooKeeper path=" + listFileZKpath);
			return;
		}
		String msg = "Loaded tag-value properties with ERROR from resource list in ZooKeeper path=" + listFileZKpath;
		logR.error(msg);
		throw new ConfigurationManagerException(msg);

	}

	/**
	 * Does not set EEA_Application, so getConfigDirectory keeps whatever application was set
	 * before.
	 */
	public static void initThruHDFS(String cea_home, String configHDFSdir, String listFileNameIn) {
		if (init_done)
			return;
		init_done = true;
		String filePath = null;
		if (listFileNameIn != null) {
			filePath = configHDFSdir + "/" + listFileNameIn;
		} else {
			filePath = configHDFSdir + "/" + parameterList_;
		}

		logR.info("Loading System.getProperties()");
		tagToValue_.loadFromProperties(System.getProperties());
		EEA_HOME = cea_home;
		String jvmEEA_HOME = tagToValue_.getProperty("EEA_HOME");
		tagToValue_.setProperty("EEA_HOME", EEA_HOME);
		if (jvmEEA_HOME != null && !EEA_HOME.equals(jvmEEA_HOME)) {
			logR.error("Application defined EEA_HOME=" + EEA_HOME + " overrides JVM defined -DEEA_HOME=" + jvmEEA_HOME);
		}
		try {
			extFileOpen_ = new ExternalFileOpenHDFS(configHDFSdir);
		} catch (IOException e) {
			logR.error("Invalid HDFS Directory=" + configHDFSdir);
		}

		// The list file is tried first. If it cannot be loaded, a single aggregator.properties in
		// the same HDFS directory is tried before throwing.
		boolean ok = tagToValue_.loadFromListOfResourcesInHDFS(filePath);
		if (ok) {
			logR.info("Loaded tag-value properties sucessfully from resource list in HDFS path=" + filePath);
			return;
		}
		String hdfsPath = configHDFSdir + "/" + "aggregator.properties";
		logR.info("HDFS path=" + filePath + " not found, Tring HDFS path=" + hdfsPath);
		boolean loadOK = tagToValue_.loadFromHDFS(hdfsPath);
		if (loadOK) {
			logR.info("Loaded tag-value properties sucessfully from HDFS path=" + hdfsPath);
			return;
		}
		String msg = "Loaded tag-value properties with ERROR from resource list in HDFS path=" + filePath;
		logR.error(msg);
		throw new ConfigurationManagerException(msg);
	}

	/**
	 * Set by every initializer except the no-argument init's failure paths. It is null before any
	 * initializer runs.
	 */
	private static ExternalFileOpenIF extFileOpen_ = null;
	public static ExternalFileOpenIF getExternalFileOpenIF() {
		return extFileOpen_;
	}
	
	/**
	 * Generic loader used by the URL, ZooKeeper and REST paths. A null list name means the default
	 * list, and paths are relative to the opener.
	 */
	public static void initThruExternalInterface(ExternalFileOpenIF extFileOpen, String listFileNameIn) {
		if (init_done)
			return;
		init_done = true;
		extFileOpen_ = extFileOpen;
		String filePath = null;
		if (listFileNameIn != null) {
			filePath = listFileNameIn;
		} else {
			filePath = parameterList_;
		}

		logR.info("Loading System.getProperties()");
		tagToValue_.loadFromProperties(System.getProperties());

		
		// On failure it falls back to aggregator.properties through the same opener. The thrown
		// message names only that fallback path.
		boolean ok = tagToValue_.loadFromListOfExternalInterface(extFileOpen, filePath);
		if (ok) {
			logR.info("Loaded tag-value properties sucessfully from resource list in ExternalInterface path=" + filePath);
			return;
		}
		String propertiesPath = "aggregator.properties";
		boolean loadOK = tagToValue_.loadFromExternalInterface(extFileOpen, propertiesPath);
		if (loadOK) {
			logR.info("Loaded tag-value properties sucessfully from ExternalInterface path=" + propertiesPath);
			return;
		}
		String msg = "Loaded tag-value properties with ERROR from resource list in ExternalInterface path=" + propertiesPath;
		logR.error(msg);
		throw new ConfigurationManagerException(msg);
	}

	/**
	 * Local-directory initializer with a second chance. It uses the list file in
	 * <home>/<application>/config if present, else the named application properties file there.
	 */
	public static void init(String cea_home, String cea_application, String application_properties) {
		if (init_done)
			return;
		// Must be set before initByListFile, because getConfigDirectory throws while init_done is
		// false.
		init_done = true;

		URL url = null;
		try {
			if (myOSisWindow()) {
				url = new URL("FILE:/" + cea_home + "/" + cea_application + "/" + "config");
			} else {
				url = new URL("FILE://" + cea_home + "/" + cea_application + "/" + "config");
			}
		} catch (MalformedURLException e) {
			throw new ConfigurationManagerException("url=" + cea_home + "/" + cea_application + "/" + "config");
		}
		try {
			extFileOpen_ = new ExternalFileOpenURL(url);
	} catch (IOException e) {
		logR.error("Invalid URL Directory=" + url.toString());
	}

		// Unlike the four-argument init, a null application here throws NullPointerException.
		if (cea_application.equals("aggregator"))
			doApplicationPrefixForGetFirst = true;

		EEA_HOME = cea_home;
		if (!isFilePathExist(EEA_HOME)) {
			String msg = "Top level CEA root directory " + EEA_HOME + " not found";
			logR.error(msg);
			throw new ConfigurationManagerException(msg);
		}
		EEA_Application = cea_application;
		logR.info("Loading System.getProperties()");
		tagToValue_.loadFromProperties(System.getProperties());
		String jvmEEA_HOME = tagToValue_.getProperty("EEA_HOME");
		tagToValue_.setProperty("EEA_HOME", EEA_HOME);
		if (jvmEEA_HOME != null && !EEA_HOME.equals(jvmEEA_HOME)) {
			logR.error("Application defined EEA_HOME=" + EEA_HOME + " overrides JVM defined -DEEA_HOME=" + jvmEEA_HOME);
		}

		// Try using a List of Parameters file first
		if (initByListFile()) {
			return;
		}

		/**
		 * Here if no usable ParametersManager_List.txt file: try using an
		 * Application properties file to initialize
		 */
		if (application_properties == null) {
			String msg = "ParametersManager_List file data error: " + parameterListFile;
			throw new ConfigurationManagerException(msg);
		}
		// Only reached when the list file is missing or failed. A null application_properties then
		// throws, with the message naming the list path recorded by initByListFile.
		Application_Properties = application_properties;

		// Resolves to <home>/<application>/config/<application_properties> with the platform
		// separator.
		String applFile = getConfigDirectory() + File.separator + Application_Properties;
		if (!isFilePathExist(applFile)) {
			String msg = "File not found: " + applFile;
			logR.error(msg);
			throw new ConfigurationManagerException(msg);
		}
		logR.info("Loading File: " + applFile);
		tagToValue_.loadFromFile(applFile);

	}

	private static String parameterListFile = null;

	/**
	 * Returns false both when the list file is absent, which is only logged at debug level, and
	 * when it exists but loads with errors. The caller treats both alike.
	 */
	private static boolean initByListFile() {
		String applFile = getConfigDirectory() + File.separator + parameterList_;
		// Saved even when the file is missing, so the caller's error message can name the path.
		parameterListFile = applFile;
		// Does List Method exist?
		if (!isFilePathExist(applFile)) {
			String msg = "ParametersManager List file not found: " + applFile;
			logR.debug(msg);
			return false;
		}
		logR.info("ParametersManager List file found, using: " + applFile);
		File listFile = new File(applFile);
		boolean ok = tagToValue_.loadFromListOfResourcesInFile(listFile);
		if (ok) {
			logR.info("Loaded tag-value properties sucessfully from resource list in File: " + applFile);
			return true;
		}
		logR.error("Loaded tag-value properties with ERROR from resource list in File: " + applFile);
		return false;
	}

	/**
	 * Derived from EEA_HOME and EEA_Application, for example "/x" and "app" give "/x/app/config"
	 * on a system using "/".
	 */
	public static String getConfigDirectory() {
		if (!init_done) {
			String msg = "Programming ERROR: ParametersManager.init(...) not instantiated yet";
			logR.error(msg);
			throw new ConfigurationManagerException(msg);
		}
		return EEA_HOME + File.separator + EEA_Application + File.separator + "config";
	}

	/**
	 * With the aggregator prefix on, getProperty("EEA_TIMEZONE_NAME") first reads
	 * "aggregator.EEA_TIMEZONE_NAME" and falls back to "EEA_TIMEZONE_NAME" only when the first is
	 * null.
	 */
	public static String getProperty(String tag) {
		if (!init_done) {
			String msg = "Programming ERROR: ParametersManager.init(...) not instantiated yet";
			logR.error(msg);
			throw new ConfigurationManagerException(msg);
		}
		String value = null;
		if (doApplicationPrefixForGetFirst) {
			value = tagToValue_.getProperty(EEA_Application + "." + tag);
		}
		if (value == null) {
			return tagToValue_.getProperty(tag);
		}
		return value;
	}

	/**
	 * Writes go into the same store as loaded values and override them for later getProperty
	 * calls.
	 */
	public static void setProperty(String tag, String value) {
		if (!init_done) {
			String msg = "Programming ERROR: ParametersManager.init(...) not instantiated yet";
			logR.error(msg);
			throw new ConfigurationManagerException(msg);
		}
		tagToValue_.setProperty(tag, value);
	}

	public static void listProperties() {
		if (!init_done) {
			String msg = "Programming ERROR: ParametersManager.init(...) not instantiated yet";
			logR.error(msg);
			throw new ConfigurationManagerException(msg);
		}
		tagToValue_.listProperties();
	}

	/**
	 * True for any existing file or directory, false otherwise.
	 */
	public static boolean isFilePathExist(String fullPathFileName) {
		File file = new File(fullPathFileName);
		if (file.exists())
			return true;
		if (file.isDirectory())
			return true;
		return false;
	}

	/**
	 * Delegates straight to the store, with no init_done check unlike the property getters.
	 */
	public static InputStream getInputStreamFromZooKeeper(String Zn_path) {
		return tagToValue_.getInputStreamFromZooKeeper(Zn_path);
	}

	/**
	 * Only Windows gets the single-slash "FILE:/" form; absolute paths elsewhere begin with '/'.
	 */
	public static boolean myOSisWindow() {
		String os = System.getProperties().getProperty("os.name");
		if (os != null && os.startsWith("Window"))
			return true;
		return false;
	}

	public static void main(String[] args) {
		// Exercises the REST path end to end: it sets the properties it needs, initializes, then
		// streams files by init type.
		System.setProperty("subDirectoryZK", "aggregator");
		System.setProperty("EEA.RESTserverPropertyURL00","http://localhost:8200/EEA/serverREST/clientURL/GetProperties");
		ParametersManager.initForRESTclient();
		InputStream is = null;
		// Eight rounds cycle through three files by mm%3. Rounds 0, 3 and 6 read log4j.xml, rounds
		// 1, 4 and 7 read aggregator.properties, and rounds 2 and 5 read aggregator.xml.
		for(int mm=0; mm<8; mm++) {
			if(mm%3==0) {
				is = ParametersManager.getFileByInitType("aggregator/log4j.xml");
			}else if(mm%3==1) {
				is = ParametersManager.getFileByInitType("aggregator/aggregator.properties");
			}else {
				is = ParametersManager.getFileByInitType("aggregator/aggregator.xml");
			}
			try {
				System.err.println("===");
				BufferedInputStream bin = new  BufferedInputStream(is);
				int b;
				while((b=bin.read())!=-1) System.err.print(""+(char)b);
				bin.close();
				// The long pause after round 3 is 180 seconds, and every other round waits 5
				// seconds.
				if(mm==3) {
					Thread.sleep(1000*180);
				}else {
					Thread.sleep(1000*5);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.exit(0);
		
		
		System.setProperty("NGEE_ZK_CONNECT","localhost:2181");
		ParametersManager.init();
		InputStream is1 = null;
		for(int mm=0; mm<8; mm++) {
			if(mm%3==0) {
				is1 = ParametersManager.getFileByInitType("aggregator/log4j.xml");
			}else if(mm%3==1) {
				is1 = ParametersManager.getFileByInitType("aggregator/aggregator.properties");
			}else {
				is1 = ParametersManager.getFileByInitType("aggregator/aggregator.xml");
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is1));
			String line = null;
			try {
				int nn=0;
				while ((line = br.readLine()) != null) {
					System.out.println("DBG00 "+mm+" line="+line);
					if(nn>5) break;
					nn++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				is1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(mm==3) {
					Thread.sleep(1000*180);
				}else {
					Thread.sleep(1000*5);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		System.exit(0);
		
		
		System.out.println("\nTEST OF ParametersManager_LIST.txt");
		String log_dir = "C:/Users/user01/Documents/DceaTest/CEAhome151SQL";
		String configDir = "FILE:/C:/Users/user01/Documents/DceaTest/CEAhome151SQL/aggregator/config";
		if(args.length>0) {
			log_dir = args[0];
		}
		if(args.length>1) {
			configDir = args[1];		}
		if (configDir.startsWith("hdfs:") || configDir.startsWith("HDFS:")) {
			String configHDFSdir = configDir.substring(5);
			System.out.println("configHDFSdir=" + configHDFSdir);
			initThruHDFS(log_dir, configHDFSdir, "ParametersManager_List.txt");
		} else {
			URL url = null;
			try {
				url = new URL(configDir);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			init(log_dir, "", url, "ParametersManager_List.txt");
		}
		listProperties();
		System.out.println("\nFinal EEA_TIMEZONE_NAME=" + getProperty("EEA_TIMEZONE_NAME"));
		System.out.println("\nFinal EEA_TIMEZONE_LOCALE=" + getProperty("EEA_TIMEZONE_LOCALE"));
		
		ExternalFileOpenIF efOpen = ParametersManager.getExternalFileOpenIF();
		try {
			InputStream is2 = efOpen.openStream("TestBackend.properties");
			BufferedReader br = new BufferedReader(new InputStreamReader(is2, Charset.forName("UTF-8")));
			String line = null;
			while ((line = br.readLine()) != null) {
				System.out.println("ExternalFileOpenIF(TestBackend.properties): line="+line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cached ZooKeeper opener rooted at "", so callers pass paths such as "aggregator/log4j.xml"
	 * from the root.
	 */
	private static ExternalFileOpenZookeeper extEEAfileOpen_ = null;
	/**
	 * Synchronized on the class, so the lazy opener is created once and shared. It returns null
	 * when NGEE_ZK_CONNECT is unset, when the file is not found, or on IOException.
	 */
	public static synchronized InputStream getFileTthruEEAzooKeeper(String filename) {
		try {
			if (extEEAfileOpen_ == null) {
				String ZK_CONNECT_STRING_prop = System.getProperty("NGEE_ZK_CONNECT");
				if (ZK_CONNECT_STRING_prop == null) return null;
				extEEAfileOpen_ = new ExternalFileOpenZookeeper("");
			}
			logR.debug("getFileTthruEEAzooKeeper("+filename+")...");
			InputStream is = extEEAfileOpen_.openStream(filename);
			if (is == null) {
				logR.error("getFileTthruEEAzooKeeper(" + filename + ") not found");
			}
			return is;
		} catch (IOException e) {
			logR.error("Invalid EEA Zookeeper Directory=dir, fileName=" + filename);
			return null;
		}
	}

	private static ExternalFileOpenURL extSURLfileOpen_ = null;
	/**
	 * Uses the directory URL recorded by the no-argument init(). It returns null before that or on
	 * IOException, and caches one opener for later calls.
	 */
	public static synchronized InputStream getFileTthruURL(String filename) {
		try {
			if (configDirURL==null) {
				logR.error("getFileTthruURL detects ParametersManager not initialized");
				return null;
			}
			if (extSURLfileOpen_ == null) {
				extSURLfileOpen_ = new ExternalFileOpenURL(configDirURL);
			}
			logR.info("TEST-URL getFileTthruURL("+filename+")...");
			InputStream is = extSURLfileOpen_.openStream(filename);
			if(is==null) {
				logR.info("TEST-URL getFileTthruURL("+filename+") failed ");
				// Retry without the "aggregator/" prefix
				if(filename.startsWith("aggregator/")) {
					// For "aggregator/aggregator.xml" the retry opens "aggregator.xml" in the
					// config directory itself. replaceAll removes every occurrence of the prefix,
					// not just the leading one.
					String file = filename.replaceAll("aggregator/", "");
					is = extSURLfileOpen_.openStream(file);
					if(is==null)
						logR.info("TEST-URL getFileTthruURL("+file+") failed ");
					else
						logR.info("TEST-URL getFileTthruURL("+file+") found!");
				}
			}else {
				logR.info("TEST-URL getFileTthruURL("+filename+") found!");
			}
			return is;
		} catch (IOException e) {
			logR.error("Invalid TEST-URL Directory=dir, fileName=" + filename);
			return null;
		}
	}
	
	private static ExternalFileOpenRESTclient extRESTfileOpen_ = null;
	/**
	 * Lazily creates one REST opener rooted at "". Unlike the ZooKeeper path, it performs no
	 * property check first and returns whatever the opener returns.
	 */
	public static synchronized InputStream getExternalFileOpenRESTclient(String filename) {
		try {
			if (extRESTfileOpen_ == null) {
				extRESTfileOpen_ = new ExternalFileOpenRESTclient("");
			}
			System.err.println("getFileTthruURL("+filename+")...");
			return extRESTfileOpen_.openStream(filename);
		} catch (IOException e) {
			logR.error("Invalid RESTful Directory=dir, fileName=" + filename);
			return null;
		}
	}
	
	/**
	 * Routes to the opener that matches how the manager was initialized. NONE and SQMzk fall to
	 * the default branch and return null. Nested calls reuse the same class monitor, since it is
	 * reentrant.
	 */
	public static synchronized InputStream getFileByInitType(String filename) {
		switch(myInitType) {
		case EEAzk:
			return getFileTthruEEAzooKeeper(filename);
		case URL :
			return getFileTthruURL(filename);
		case RESTclient :
			return getExternalFileOpenRESTclient(filename);
		default:
			logR.error("getFileByInitType detects ParametersManager not initialized");
			return null;
		}
	}

}
