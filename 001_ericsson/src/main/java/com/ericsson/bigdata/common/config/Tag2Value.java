package com.ericsson.bigdata.common.config;

import com.ericsson.bigdata.zk.ZkDataService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds tags and values gathered from many sources into one Properties object; a later load
 * overwrites earlier values for the same tag, so load order decides which value wins.
 */
public class Tag2Value 
{
    private static Logger logR = LoggerFactory.getLogger(Tag2Value.class);

	private Properties properties_;

	public Tag2Value()
	{
		properties_ = new Properties();
	}
	
	public String getProperty( String tag )
	{
		return properties_.getProperty(tag);
	}

	public void setProperty( String tag, String value )
	{
		properties_.setProperty(tag, value);
	}

	public void listProperties()
	{
		properties_.list(System.out);
	}

	/*
List file format is:
# comment lines start with # in column 1
FILE:         "/Full/Path/FileIs/Here.properties"
ClassPath:    "Localclass.properties"
JarPath:      "/org/apache/log4j/lf5/defaultconfig.properties"
URL:          "file:/some/dir/some.properties"
sameAsParent: "relative.properties"
	 */
    /** 
     * load tags and values from every resource named in the list read from the URL.
     * "sameAsParent:" entries are resolved relative to the directory of the URL.
     */
	
	// if return FALSE, error is logged 
	public boolean loadFromListOfResourcesInURL( URL urlIn ) 
	{
		InputStream is = null;
		String urlInDirStr = null;
		try {
			is = urlIn.openStream();
			logR.info("loadFromListOfResourcesInURL: "+urlIn);
			int endIndex = urlIn.toString().lastIndexOf("/");
			// Keeps everything up to and including the last '/', so sameAsParent: "x.properties"
			// next to file:/cfg/list.txt resolves to file:/cfg/x.properties.
			urlInDirStr = urlIn.toString().substring(0, endIndex + 1);
		} 
		catch (IOException e) {
			logR.error("ERROR loadFromListOfResourcesInURL: "+urlIn, e);
			return false;
		}
		
		BufferedReader br;
		String line;
		errorLoadCount_ = 0;
		try {
			br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			while ((line = br.readLine()) != null) 
			{
				if( line.startsWith("#") )
				{
					/*ignore # comments */
				}
				else
				{
					// parse through the "  " for each file, has DQUOTE
					String[] field = line.split("  *\"");
					// Example: the line FILE:  "/a/b.properties" splits into "FILE:" and
					// "/a/b.properties\"", and the leftover quote becomes a trailing space removed
					// by trim. A non-comment line with no quote yields a single field, so field[1]
					// throws, and the catch below returns false.
					String value = field[1].replace('"',' ').trim();

					if( field[0].equals("FILE:") )
						loadFromFile(value);
					else if( field[0].equals("ClassPath:") )
						loadFromClassPath(value);
					else if( field[0].equals("JarPath:") )
						loadFromJarPath(value);
					else if( field[0].equals("URL:") )
						loadFromURL(new URL(value));
					else if( field[0].equals("sameAsParent:") )
						loadFromURL(new URL(urlInDirStr+value));
					else
					{
						logR.error("Invalid input, only URL: FILE: ClassPath: JarPath: allowed in file: "+urlIn+", input="+line);
						br.close();
						return false;
					}
				}
			} // while read lines
			br.close();
		}
		catch( Exception e )
		{
			logR.error("URL read error:"+ urlIn, e);
			return false;
		}
		br = null;
		is = null;
		line = null;
		if( errorLoadCount_ > 0 )
			return false;
		return true;
	}

	
	// if return FALSE, error is logged 
	public boolean loadFromListOfExternalInterface( ExternalFileOpenIF extFileOpen, String listFileName ) 
	{
		InputStream is = null;
		try {
			is = extFileOpen.openStream(listFileName);
			logR.info("loadFromListOfExternalInterface: "+listFileName);
		} 
		catch (IOException e) {
			logR.error("ERROR loadFromListOfExternalInterface: "+listFileName, e); 
			return false;
		}
		
		List<String> fileList = new LinkedList<String>();
		
		BufferedReader br;
		String line;
		errorLoadCount_ = 0;
		try {
			br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			while ((line = br.readLine()) != null) 
			{
				if( line.startsWith("#") )
				{
					/*ignore # comments */
				}
				else
				{
					// parse through the "  " for each file, has DQUOTE
					String[] field = line.split("  *\"");
					String value = field[1].replace('"',' ').trim();

					// Entries are only collected here; they are loaded after the list stream is
					// closed, in the order they were listed.
					if( field[0].equals("sameAsParent:") )
						fileList.add(value);
					else
					{
						logR.error("Invalid input, only sameAsParent: allowed in file: "+listFileName+", input="+line);
						br.close();
						return false;
					}
				}
			} // while read lines
			br.close();
			is.close();

			for( String listedFile: fileList )
			{
				logR.info("Loading loadFromExternalInterface("+listedFile+")");
				loadFromExternalInterface(extFileOpen, listedFile);
			}
			logR.debug("properties_.toString() DEBUG: "+properties_.toString());
		}
		catch( Exception e )
		{
			logR.error("URL read error:"+ listFileName, e);
			return false;
		}
		br = null;
		is = null;
		line = null;
		if( errorLoadCount_ > 0 )
			return false;
		return true;
	}

	
	
	// if return FALSE, error is logged 
	public boolean loadFromListOfResourcesInFile( File listFile )
	{
		URL urlList=null;
		try {
			urlList = listFile.toURI().toURL();
		} catch (MalformedURLException e) {
			logR.error("URL read error:"+ urlList, e);
			return false;
		}	
		return loadFromListOfResourcesInURL( urlList );
	}
	
	// list read from ZooKeeper; "sameAsParent:" entries are loaded from ZooKeeper. If return FALSE, error is logged
	public boolean loadFromListOfResourcesInZookeeper( String listFilePath )
	{
		logR.info("loadFromListOfResourcesInZooKeeper path="+listFilePath);
		// A null stream from a failed ZooKeeper read makes the reader constructor throw, which the
		// catch below turns into a false return.
		InputStream is = getInputStreamFromZooKeeper(listFilePath);
		
		int endIndex = listFilePath.lastIndexOf("/");
		// ZooKeeper paths keep their directory prefix for sameAsParent:, so "aggregator/list.txt"
		// resolves x to "aggregator/x".
		String urlInDirStr = listFilePath.substring(0, endIndex + 1);
		
		BufferedReader br;
		String line;
		errorLoadCount_ = 0;
		try {
			br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			while ((line = br.readLine()) != null) 
			{
				if( line.startsWith("#") )
				{
					/*ignore # comments */
				}
				else
				{
					// parse through the "  " for each file, has DQUOTE
					String[] field = line.split("  *\"");
					String value = field[1].replace('"',' ').trim();
					logR.debug("loadFromListOfResourcesInZookeeper: value="+value);

					if( field[0].equals("URL:") )
						loadFromURL(new URL(value));
					else if( field[0].equals("FILE:") )
						loadFromFile(value);
					else if( field[0].equals("ClassPath:") )
						loadFromClassPath(value);
					else if( field[0].equals("JarPath:") )
						loadFromJarPath(value);
					else if( field[0].equals("ZooKeeper:") )
						loadFromZooKeeper(value);
					else if( field[0].equals("sameAsParent:") )
						loadFromZooKeeper(urlInDirStr+value);
					else
					{
						logR.error("Invalid input, only ZooKeeper: URL: FILE: ClassPath: JarPath: allowed in file: "+ line);
						br.close();
						return false;
					}
				}
			} // while read lines
			br.close();
		}
		catch( Exception e )
		{
			logR.error("read error:"+ listFilePath, e);
			return false;
		}
		br = null;
		is = null;
		line = null;
		
		if( errorLoadCount_ > 0 )
			return false;
		return true;
	}

	// list read from HDFS; "sameAsParent:" entries are loaded from HDFS. If return FALSE, error is logged
	public boolean loadFromListOfResourcesInHDFS( String listFilePath )
	{
		logR.info("loadFromListOfResourcesInHDFSpath="+listFilePath);
		int endIndex = listFilePath.lastIndexOf("/");
		String urlInDirStr = listFilePath.substring(0, endIndex + 1);

		InputStream is = getInputStreamFromHDFS(listFilePath);
		if( is == null ) return false;
		
		BufferedReader br;
		String line;
		errorLoadCount_ = 0;
		try {
			br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			while ((line = br.readLine()) != null) 
			{
				if( line.startsWith("#") )
				{
					/*ignore # comments */
				}
				else
				{
					// parse through the "  " for each file, has DQUOTE
					String[] field = line.split("  *\"");
					String value = field[1].replace('"',' ').trim();
					logR.debug("loadFromListOfResourcesInZookeeper: value="+value);

					// Prefixes are matched here without regard to case, except sameAsParent:,
					// which must match exactly.
					if( field[0].equalsIgnoreCase("URL:") )
						loadFromURL(new URL(value));
					else if( field[0].equalsIgnoreCase("FILE:") )
						loadFromFile(value);
					else if( field[0].equalsIgnoreCase("HDFS:") )
						loadFromHDFS(value);
					else if( field[0].equals("sameAsParent:") )
						loadFromHDFS(urlInDirStr+value);
					else
					{
						logR.error("Invalid input, only HDFS: URL: FILE:  allowed in file: "+ line);
						br.close();
						return false;
					}
				}
			} // while read lines
			br.close();
		}
		catch( Exception e )
		{
			logR.warn("read listFile="+listFilePath, e);
			return false;
		}
		br = null;
		is = null;
		line = null;
		
		if( errorLoadCount_ > 0 )
			return false;
		return true;
	}

	/**
	 * Counts failed individual loads; the list loaders read it after their loop to decide the
	 * overall result.
	 */
	private int errorLoadCount_=0;
	
	/** 
	 * loadFromProperties() adds all entries of propertiesIn, if return FALSE, error is logged 
	 * @param propertiesIn
     * @return boolean
	 */
	public boolean loadFromProperties( Properties propertiesIn )
	{
		properties_.putAll( propertiesIn );
		String propertiesText = propertiesIn.toString();
		// Logs at most the first 100 characters of the properties text, so large sets do not flood
		// the log.
		logR.info("loadFromProperties: "+propertiesText.substring(0, Math.min(100, propertiesText.length()))+ " .......}");
		return true;
	}
	
	/**
	 *  loads KEY=VALUE from external interface file name, return FALSE if error, error is logged 
	 * @param extOpenIf implements ExternalFileOpenIF
	 * @param fileName 
	 * */
	public boolean loadFromExternalInterface( ExternalFileOpenIF extOpenIf, String fileName )
	{
		try 
		{
			InputStream is = extOpenIf.openStream(fileName);
			if (is == null) throw new IOException("not found: " + fileName);
			properties_.load(is);
			logR.info("loadFromExternalInterface: "+fileName);
			is.close();
		} 
		catch (IOException e) 
		{
			logR.error("ERROR loadFromExternalInterface: "+fileName, e);
			errorLoadCount_++;
			return false;
		}
		return true;
	}

	/** 
	 * loadFromURL( URL urlIn) is load properties from URL.  If return FALSE, error is logged 
	 * @param urlIn 
     * @return boolean
	 */
	public boolean loadFromURL( URL urlIn ) 
	{
		try 
		{
			InputStream is = urlIn.openStream();
			properties_.load(is);
			is.close();
			logR.info("loadFromURL: "+urlIn);
		} 
		catch (IOException e) 
		{
			logR.error("ERROR loadFromURL: "+urlIn, e);
			errorLoadCount_++;
			return false;
		}
		return true;
	}
	
	
	/**
	 *  loadFromFile( String fileName) is load properties from File.  If return FALSE, error is logged 
     * @param fileNameIn variable substitution, if "${EEA_HOME}" is in src name loaded 
     * @return boolean
	 * */
	public boolean loadFromFile( String fileNameIn )
	{
		String fileName = replaceKeyword(fileNameIn);  // if "${EEA_HOME}" is in src name loaded
		try 
		{
			FileInputStream fis = new FileInputStream(new File(fileName));
			properties_.load(fis);
			logR.info("loadFromFile: "+fileName);
		} 
		catch (Exception e) 
		{
			logR.error("ERROR loadFromFile: "+fileName, e);
			errorLoadCount_++;
			return false;
		}
		return true;
	}
	
	
	/**
	 *  loadFromClassPath( String fileName) is load properties from the system class path.  If return FALSE, error is logged 
     * @param fileIn resource name on the class path
     * @return boolean
	 * */
	public boolean loadFromClassPath( String fileIn )
	{
		URL url = ClassLoader.getSystemResource( fileIn );
		if( url == null )
		{
			logR.error("ERROR File missing from ClassPath, "+fileIn);
			errorLoadCount_++;
			return false;
		}
		logR.info("loadFromClassPath: "+fileIn);
		return loadFromURL( url );
	}

	
	/** 
	 * loadFromJarPath( String fileName) is load properties from JAR path.  If return FALSE, error is logged 
     * @param jarPath_in
     * @return boolean
	 */

	public boolean loadFromJarPath( String jarPath_in )
	{
		InputStream inS = getClass().getResourceAsStream( jarPath_in );
		if(inS == null)
		{
			logR.error("loadFromJarPath="+jarPath_in+" not found in jar");
			errorLoadCount_++;
			return false;
		}
		try 
		{
			properties_.load( inS );
		} catch (IOException e) 
		{
			logR.error("IOException loadFromJarPath="+jarPath_in);
			errorLoadCount_++;
			return false;
		}
		logR.info("loadFromJarPath: "+jarPath_in);
		return true;
	}	

	private boolean zooKeeperInitialized = false;
    /** 
     * getInputStreamFromZooKeeper( String Zn_path) is zookeeper InputStream.  If return null, error is logged 
     * @param Zn_path zookeeper path
     * @return InputStream
     */
    public synchronized InputStream getInputStreamFromZooKeeper( String Zn_path )
	{
		// The ZooKeeper connection is set up once per instance from the NGEE_ZK_CONNECT system
		// property; a failed attempt is retried on the next call. The method is synchronized so
		// two threads do not both initialize it.
		if( !zooKeeperInitialized )
		{
			String ZK_CONNECT_STRING = System.getProperty("NGEE_ZK_CONNECT");
			String RE_STORAGE_NAMESPACE = "CEA";
			zooKeeperInitialized = ZkDataService.initZKdataReadonly(ZK_CONNECT_STRING, RE_STORAGE_NAMESPACE);
		}
		if( !zooKeeperInitialized )
		{
			logR.error("ZkDataService.initZKdataReadonly FAILED");
			return null;
		}
		logR.info("getInputStreamFromZooKeeper path="+Zn_path);
		try 
		{
			byte[] bytes = ZkDataService.getZKdataReadonly( Zn_path );
			return new ByteArrayInputStream(bytes);
		} catch (Exception e) 
		{
			logR.error("loadFromZookeeperPath call Exception with path="+Zn_path, e);
			errorLoadCount_++;
			return null;
		}	
	}

    /** 
     * loadFromZooKeeper( String Zn_path) is load properties from ZooKeeper.  If return FALSE, error is logged 
     * @param Zn_path zookeeper path
     * @return boolean
     */
	public boolean loadFromZooKeeper( String Zn_path )
	{
		// A failure inside getInputStreamFromZooKeeper has already incremented the counter once,
		// so such a failure counts twice.
		InputStream inS = getInputStreamFromZooKeeper(Zn_path);
		if( inS == null )
		{
			errorLoadCount_++;
			return false;
		}
		try 
		{
			properties_.load( inS );
		} catch (IOException e) 
		{
			logR.error("IOException loadFromZookeeperPath="+Zn_path);
			errorLoadCount_++;
			return false;
		}
		logR.debug("loadFromZooKeeperPath: "+Zn_path);
		return true;
	}
	
	
	/** 
	 * getInputStreamFromHDFS("/user/hdfs/parameters").  If return null, error is logged 
	 * @param dfs_path 
     * @return InputStream
	 */
	public InputStream getInputStreamFromHDFS( String dfs_path )
	{
		logR.info("getInputStreamFromHDFS path="+dfs_path);
		try 
		{
			HDFSinput hdfsIn = new HDFSinput();
			return hdfsIn.getInputStreamByPath(dfs_path);
		} catch (IOException e1) {
			logR.warn("IOException loadFromHDFSPath="+dfs_path );
			errorLoadCount_++;
			return null;
		}	
	}

	
	/** 
	 * loadFromHDFS("/user/hdfs/parameters").  If return FALSE, error is logged 
	 * @param dfs_path 
     * @return boolean
	 */
	public boolean loadFromHDFS( String dfs_path )
	{
		// As with ZooKeeper, an IOException while opening is counted in getInputStreamFromHDFS and
		// again here.
		InputStream fis = getInputStreamFromHDFS(dfs_path);
		if( fis == null )
		{
			errorLoadCount_++;
			return false;
		}
		try 
		{
			properties_.load( fis );
		} catch (IOException e) 
		{
			logR.warn("IOException loadFromHDFSPath="+dfs_path);
			errorLoadCount_++;
			return false;
		}
		logR.debug("loadFromHDFSPath: "+dfs_path);
		return true;
	}

	
	//===== private
    
    /**
     * replaceKeyword() replaces "${EEA_HOME}" with the EEA_HOME property, falling back to System.getProperty("EEA_HOME") 
     * */
    private String replaceKeyword( String strin )
    {
    	// Without the placeholder the name is returned unchanged, with no property lookup.
    	if( strin.indexOf("${EEA_HOME}") == -1 )
    	{
    		return strin;
    	}
    	// A loaded EEA_HOME property takes precedence over the system property of the same name;
    	// if neither is set, the placeholder is left in the name.
    	String ceahome = properties_.getProperty("EEA_HOME");
    	if( ceahome == null )
    		ceahome = System.getProperty("EEA_HOME");
		if( ceahome == null )
    	{
    		return strin;
    	}
    	// Every occurrence is replaced; the value is taken literally, '$' and '\' included.
    	String strOut = strin.replaceAll("[$][{]EEA_HOME[}]", Matcher.quoteReplacement(ceahome));
    	logR.info("substitute \""+strin+"\" to \""+strOut+"\"");
		return strOut;
    }
    
    //================================== TEST MAIN =========================================
    /**
     * testExternal opens files from a local directory, used by the test main
     */
    public static class testExternal implements ExternalFileOpenIF
    {
    	String directory=".";
		public testExternal(String fileDirectory){  directory = fileDirectory;}
		@Override
		public InputStream openStream(String fileName) 
		{
			try 
			{
				return new FileInputStream(new File(directory+"/"+fileName));
			} 
			catch (Exception e) 
			{
				logR.error("ERROR testExternal.openStream(): "+fileName, e);
				return null;
			}
		}
		@Override
		public void closeAll(){;}
    }
    
	/**
	 * Test driver. The first System.exit(0) stops the run, so everything after it never executes.
	 */
	public static void main(String[] args) 
	{
		boolean ok =false;
		Tag2Value tv = new Tag2Value();

		ExternalFileOpenIF extFO = new Tag2Value.testExternal("C:/Users/devuser/Documents/DceaTest/CEAhomes15-0528/CEAhome151SQL/aggregator/config");
		tv.loadFromListOfExternalInterface(extFO, "ParametersManager_List.txt");
		tv.listProperties();
		
        System.out.println("TEST============== test of zookeeper =================");
        System.setProperty("NGEE_ZK_CONNECT", "localhost:2181");
		
		ok = tv.loadFromZooKeeper("aggregator/aggregator.properties");
		tv.listProperties();
		System.out.println("TEST === load ZooKeeper OK ="+ok);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
				
        try {
	       	ExternalFileOpenZookeeper extFileOpen_ = new ExternalFileOpenZookeeper("aggregator");        
	        InputStream is = extFileOpen_.openStream("log4j.xml");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
	        String line = null;
	        while ((line = br.readLine()) != null) {                        
	            System.out.println("TEST00z line="+line);          
	        }
        }catch( IOException e){ logR.error("Invalid Zookeeper Directory=/CEA"); }
        
        System.out.println("TEST============== test of zookeeper =================");

        // Ends the process here, so everything below is not reached.
        System.exit(0);

        
		try 
		{
			InputStream is = tv.getInputStreamFromZooKeeper("aggregator/aggregator.properties");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
	        String line = null;
	        while ((line = br.readLine()) != null) 
	        {                        
	            System.out.println("TEST line="+line);          
	        }
	        
	        
	        Thread.sleep(3*60*1000);
	        
	        is = tv.getInputStreamFromZooKeeper("aggregator/ParametersManager_List.txt");
			br = new BufferedReader(new InputStreamReader(is));
	        while ((line = br.readLine()) != null) 
	        {                        
	            System.out.println("TEST02 line="+line);          
	        }
	        
	        
	        Thread.sleep(3*60*1000);
	        
	        is = tv.getInputStreamFromZooKeeper("aggregator/ParametersManager_List.txt");
			br = new BufferedReader(new InputStreamReader(is));
	        while ((line = br.readLine()) != null) 
	        {                        
	            System.out.println("TEST03 line="+line);          
	        }
		} catch (IOException e1) {e1.printStackTrace();
		} catch (InterruptedException e) 
		{e.printStackTrace();}
      
        
        System.exit(0);
        

		ok = tv.loadFromListOfResourcesInFile(new File("C:/DceaTest/config/ParametersManager_List.txt"));
		tv.listProperties();
		System.out.println("loadFromListOfResourcesInFile loadOK ="+ok);
		
		tv.loadFromJarPath("/org/apache/log4j/lf5/config/defaultconfig.properties");
		tv.listProperties();
		
		tv.loadFromClassPath("tag2valueCPfile.properties");
		tv.listProperties();
		
		tv.loadFromFile("C:/DceaTest/config/tag2ValueURL.properties");
		tv.listProperties();

		
		try {
			tv.loadFromURL(new URL("FILE:/C:/DceaTest/config/tag2ValueURL.properties"));
			tv.loadFromURL(new URL("HTTP://localhost:8080/docs/DTEST/aggregator01.properties"));
			tv.loadFromFile("${EEA_HOME}/config/tag2ValueURL.properties");
		} catch (MalformedURLException e) {
			logR.error("MalformedURLException jarPath=", e);
		}
		tv.listProperties();
		System.out.println("Final TestTag="+tv.getProperty("TestTag"));
		
		System.out.println("\n============= tvHttp TEST =========================");

		Tag2Value tvHttp = new Tag2Value(); 
		boolean ok01=false;
		try {
			ok01 = tvHttp.loadFromListOfResourcesInURL(new URL("HTTP://localhost:8080/docs/DTEST/httpParametersManager_List.txt"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		tv.listProperties();
		System.out.println("loadFromListOfResourcesInURL loadOK ="+ok01);
		
		
	}
}
