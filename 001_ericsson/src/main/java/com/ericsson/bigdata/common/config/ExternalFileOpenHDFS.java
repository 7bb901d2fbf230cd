/*
 * Opens files under an HDFS directory through HDFSinput and keeps every stream it returns, so
 * closeAll, called directly or from finalize, can close them together. Only closeAll ever empties
 * that list.
 */
package com.ericsson.bigdata.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *   Open files from an HDFS directory
 */
public class ExternalFileOpenHDFS implements ExternalFileOpenIF {

	private static Logger logger = LoggerFactory.getLogger(ExternalFileOpenHDFS.class);

	private String directory = null;
	private List<InputStream> streams_ = new ArrayList<InputStream>();

	public ExternalFileOpenHDFS(String hdfsDirectory) throws IOException {
		directory = hdfsDirectory;
	}

	public synchronized  InputStream openStream(String fileName) throws IOException{
	  HDFSinput hdfsIn = new HDFSinput();
		InputStream fis = hdfsIn.getInputStreamByPath(directory + "/" + fileName);
		logger.debug("ExternalFileOpenHDFS: openStream: " + directory + "/" + fileName);
		streams_.add(fis);
		return fis;
	}

	protected void finalize(){
		closeAll();
	}
	
	/**
	 * A close that fails is logged and skipped so the rest still close; the list is then emptied,
	 * so the final log line always reports 0.
	 */
	public void closeAll(){
		for (InputStream is : streams_) {
      		try{
				is.close();
      		}
      		catch (IOException e){
				logger.debug("InputStream alrady closed");
      		}

		}
		streams_.clear();

		logger.debug("ExternalFileOpenHDFS(" + directory + ") InputStream cached List.length=" + streams_.size());
	}

	public static void main(String[] args) throws IOException {
                ExternalFileOpenHDFS opener = new ExternalFileOpenHDFS("hdfs://localhost:9000/user/hadoop/aggregator/config");
		if (args.length > 0) {
			opener = new ExternalFileOpenHDFS(args[0]);
		}
  		InputStream inputS = opener.openStream("aggregator.properties");
		System.out.println("aggregator.properties bytes=" + inputS.available() + ", from=" + opener.toString());
	}
	
}
