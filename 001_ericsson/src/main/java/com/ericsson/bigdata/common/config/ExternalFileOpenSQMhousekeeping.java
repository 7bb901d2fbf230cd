/*
 * Reads files from the house-keeping configuration obtained through SqmConfigFactory, optionally
 * under a subdirectory prefix, and keeps every stream it hands out so closeAll, called directly or
 * from finalize, can close them together. Construction fails with ConfigurationManagerException
 * unless the system property sqm.zk.connectionStr is set.
 */
package com.ericsson.bigdata.common.config;

import com.ericsson.sqm.configuration.HouseKeepingConfig;
import com.ericsson.sqm.configuration.SqmConfig;
import com.ericsson.sqm.configuration.SqmConfigType;
import com.ericsson.sqm.configuration.impl.SqmConfigFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *   Open files from the SQM housekeeping configuration
 */
public class ExternalFileOpenSQMhousekeeping implements ExternalFileOpenIF {

	private static Logger logger = LoggerFactory.getLogger(ExternalFileOpenSQMhousekeeping.class);

	private List<InputStream> streams_ = new ArrayList<InputStream>();
	private HouseKeepingConfig config = null;
	private String subDir_ = "";

	/**
	 * The prefix gets a trailing slash: subdirectory "dir0" and file "a.txt" give "dir0/a.txt";
	 * the no-arg constructor leaves the prefix empty so names pass through unchanged.
	 */
	public ExternalFileOpenSQMhousekeeping(String subDirIn) {
		subDir_ = subDirIn + "/";
		doInit();
	}
	public ExternalFileOpenSQMhousekeeping() {
		doInit();
	}

	private void doInit() throws ConfigurationManagerException
	{
		// Only the presence of the property is checked; its value is not passed to the factory
		// call below.
		String ZK_CONNECT_STRING=System.getProperty("sqm.zk.connectionStr");
		if ( ZK_CONNECT_STRING == null){
			throw new ConfigurationManagerException("-Dsqm.zk.connectionStr not defined for ExternalFileOpenSQMhousekeeping");
		}
		SqmConfig sqmConfig = SqmConfigFactory.createSqmConfig(SqmConfigType.HOUSE_KEEPING);
		// The cast throws ClassCastException if the HOUSE_KEEPING config is not a
		// HouseKeepingConfig.
		config = (HouseKeepingConfig)sqmConfig.getAppConfig();
	}

	/**
	 * Any exception is logged and a null is returned rather than thrown.
	 */
	public synchronized  InputStream openStream(String fileName) throws IOException{
		try{
      			InputStream is = config.getConfigFile(subDir_ + fileName);
			streams_.add(is);
			return is;
		}
		catch (Exception e){
					logger.error("ERROR ExternalFileOpenSQMhousekeeping.openStream(): " + subDir_ + fileName, e);
		}
      		return null;
	}

	protected void finalize(){
		closeAll();
	}
	
	/**
	 * Failed closes are logged and skipped; the list is emptied afterwards, so a second call
	 * closes nothing.
	 */
	public void closeAll(){
		logger.debug("ExternalFileOpenSQMhousekeeping() InputStream cached List.length=" + streams_.size());
		for (InputStream is : streams_) {
      			try{
				is.close();
      			}
      			catch (IOException e){
				logger.debug("InputStream already closed");
      			}

		}
		streams_.clear();

		logger.debug("ExternalFileOpenSQMhousekeeping() InputStream cached List.length=" + streams_.size());
	}

	/**
	 * Sets the connection property itself first, since the constructor throws without it.
	 */
	public static void main(String[] args) throws IOException {
		System.setProperty("sqm.zk.connectionStr","localhost:2181");
                ExternalFileOpenSQMhousekeeping opener = new ExternalFileOpenSQMhousekeeping();
		String filename = "dir0/file0";
  		InputStream inputS = opener.openStream(filename);
		System.out.println("aggregator.properties bytes=" + inputS.available() + ", from=" + opener.toString());
  		BufferedReader br = new BufferedReader(new InputStreamReader(inputS, Charset.forName("UTF-8")));
		String line;
		while ((line = br.readLine()) != null) {
			System.out.println("ExternalFileOpenIF(1): line=" + line);
                }
  		inputS.close();

		inputS = opener.openStream("TestBackend.properties");
		System.out.println("aggregator.properties bytes=" + inputS.available() + ", from=" + opener.toString());
  		br = new BufferedReader(new InputStreamReader(inputS, Charset.forName("UTF-8")));
		while ((line = br.readLine()) != null) 
			System.out.println("ExternalFileOpenIF(2): line=" + line);
   		opener.closeAll();
	}
	
}
