/*
 * Opens files relative to a base URL by appending "/" and the file name and calling
 * URL.openStream, so any scheme with a registered handler works. Every returned stream is kept for
 * closeAll, which finalize also runs; failures are logged and give null.
 */
package com.ericsson.bigdata.common.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *   Open files from a url directory
 */
public class ExternalFileOpenURL implements ExternalFileOpenIF {

	private static Logger logger = LoggerFactory.getLogger(ExternalFileOpenURL.class);

	private URL directory = null;
	private List<InputStream> streams_ = new ArrayList<InputStream>();

	public ExternalFileOpenURL(URL urlDirectory) throws IOException {
		directory = urlDirectory;
	}

	public synchronized  InputStream openStream(String fileName) throws IOException{
		try{
	 		// Example: base "file:/data/cfg" and name "a.properties" give
	 		// "file:/data/cfg/a.properties"; a base ending in "/" yields a double slash.
	 		URL fileUrl = new URL(directory.toString() + "/" + fileName);
          		InputStream is = fileUrl.openStream();
			streams_.add(is);
			return is;
		}
		catch (Exception e){
			// Malformed URLs and I/O errors alike end here, so the caller sees only a null.
			logger.error("ERROR ExternalFileOpenURL.openStream(): " + fileName, e);
		}
      		return null;
	}

	protected void finalize(){
		closeAll();
	}
	
	/**
	 * Failed closes are logged and skipped, then the list is cleared so later calls close nothing
	 * twice.
	 */
	public void closeAll(){
		logger.debug("ExternalFileOpenURL(" + directory.toString() + ") InputStream cached List.length=" + streams_.size());
		for (InputStream is : streams_) {
      			try{
				is.close();
      			}
      			catch (IOException e){
				logger.debug("InputStream alrady closed");
      			}

		}
		streams_.clear();

		logger.debug("ExternalFileOpenURL(" + directory.toString() + ") InputStream cached List.length=" + streams_.size());
	}

	/**
	 * Demo: reads two property files line by line as UTF-8 from the default or first-argument URL;
	 * the first is closed directly, the second by closeAll.
	 */
	public static void main(String[] args) throws IOException {
                ExternalFileOpenURL opener = new ExternalFileOpenURL(new URL("FILE:/C:/DceaTest/CEAhome21SQL/aggregator/config"));
		if (args.length > 0) {
			opener = new ExternalFileOpenURL(new URL(args[0]));
		}
  		InputStream inputS = opener.openStream("aggregator.properties");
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
