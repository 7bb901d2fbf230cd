/*
 * Fetches named files from a directory through serverConfig.getFileInputStreamFromServer. Streams
 * are not tracked and closeAll does nothing, so each caller must close what it opens.
 */
package com.ericsson.bigdata.common.config;

import com.ericsson.bigdata.common.restclient.serverConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *   Open files from a Rest Server
 */
public class ExternalFileOpenRESTclient implements ExternalFileOpenIF {

	private static Logger logger = LoggerFactory.getLogger(ExternalFileOpenRESTclient.class);

	private String directory = null;
	private serverConfig sc_ = null;

	public ExternalFileOpenRESTclient(String urlDirectory) throws IOException {
		directory = urlDirectory;
		sc_ = new serverConfig();
	}

	/**
	 * Any exception is logged and turned into a null return, so callers must check for null
	 * instead of catching.
	 */
	public synchronized  InputStream openStream(String fileName) throws IOException{
		try{
			return sc_.getFileInputStreamFromServer(directory, fileName);
		}
		catch (Exception e){
 			logger.error("ERROR ExternalFileOpenRESTclient.openStream(): " + fileName, e);
		}
		return null;
	}

	protected void finalize(){
		closeAll();
	}

	public void closeAll(){}

	/**
	 * Demo: reads "key" and then "aggregator.properties" from the default or first-argument
	 * directory, printing each byte as a char to stderr.
	 */
	public static void main(String[] args) throws IOException {
                ExternalFileOpenRESTclient opener = new ExternalFileOpenRESTclient("aggregator");
		if (args.length > 0) {
			opener = new ExternalFileOpenRESTclient(args[0]);
		}
  		InputStream inputS = opener.openStream("key");
  		System.err.println("===");
  		BufferedInputStream bin = new BufferedInputStream(inputS);
  		int b;
		while ((b = bin.read()) != -1)
      		System.err.print("" + (char) b);
		inputS.close();

		inputS = opener.openStream("aggregator.properties");
  		System.err.println("===");
  		BufferedInputStream bin1 = new BufferedInputStream(inputS);
   		int b1;
		while ((b1 = bin1.read()) != -1)
      		System.err.print("" + (char) b1);
		inputS.close();
	}
	
}
