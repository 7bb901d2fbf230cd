/*
 * Creates files on a Hadoop file system for writing, and its main method checks a round trip by
 * reading the same file back through HDFSinput. As in HDFSinput, a constructor binds an instance
 * to the default or a URI-named file system. getOutputStreamByPath hands out one stream at a time,
 * closing the previous one and recording a labelled file name for getOutFileName.
 */
package com.ericsson.bigdata.common.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSoutput {
    
    private static Logger logger = LoggerFactory.getLogger( HDFSoutput.class );
    
    private Configuration HdConf = null;
    
    private FileSystem outHdfsFile = null;
    
    private OutputStream fos = null;

    /**
     * Returns "" until a stream has been created, then "outHDFS=" followed by the path.
     */
    public String getOutFileName() {
        return outFileName;
    }

    private String outFileName = "";
    
    /**
     * Constructor to get hadoop default configurations
     * @throws IOException
     */
    public HDFSoutput() throws IOException {
        if ( HdConf == null ) {
            HdConf = new Configuration();
            outHdfsFile = FileSystem.get( HdConf );
        }
    }

    /**
     * Constructor to write/create files in user defined HDFS
     * @param uri_string HDFS user path URI format; e.g., "hdfs://localhost:9000/"
     * @throws IOException
     * @throws URISyntaxException
     */
    public HDFSoutput( String uri_string ) throws IOException, URISyntaxException {
        if ( HdConf == null ) {
            HdConf = new Configuration();
            outHdfsFile = FileSystem.get( new URI( uri_string ), HdConf );
        }
    }

   /**
     * Get the OutputStream with user defined HDFS path
     * @param hdfs_user_path
     * @return OutputStream
     * @throws IOException
     */
    public OutputStream getOutputStreamByPath ( String hdfs_user_path ) throws IOException {
        // Closing the earlier stream finishes that file before a new one is created, and any
        // earlier stream the caller still holds can no longer be written.
        if ( fos != null ) {
            fos.close();
            fos = null;
            outFileName = "";
        }
        Path pt = new Path( hdfs_user_path );
        // FileSystem.create(Path) overwrites an existing file at that path rather than failing.
        fos = outHdfsFile.create(pt);
        logger.debug( "Create outputStream hdfs_path=" + hdfs_user_path );
        outFileName = "outHDFS=" + pt.toString();
        return fos;
    }

    public static void main(String[] args) throws URISyntaxException {

        try {
            String hdfsFileName = "hdfs://localhost:9000/user/hadoop/aggregator/config/tmpDEV";
            
            // args[0], when given, replaces the default target path; args[1] selects the file
            // system URI used for both the writer and the reader.
            if  ( args.length > 0 ) {
                hdfsFileName = args[0];
            }
            
            System.out.println ("write, then read hdfsFileName=" + hdfsFileName );
            HDFSoutput hdfsOut = new HDFSoutput();
            if ( args.length == 2 ) {
                System.out.println ( "HDFSoutput(" + args[1] + ")" );
                hdfsOut = new HDFSoutput( args[1] );
            } else {
                hdfsOut = new HDFSoutput();
            }
            
            OutputStream outS = hdfsOut.getOutputStreamByPath( hdfsFileName );
            String outString = "This is a test output stream for HDFS01\n";
            outString += "This is a test output stream for HDFS02\n";
            outS.write( outString.getBytes() );
            // The stream is closed before reading so that the written data is complete when the
            // reader opens the file.
            outS.close();

            HDFSinput hdfsIn = null;
            if ( args.length == 2 ) {
                System.out.println ( "HDFSinput(" + args[1] + ")" );
                hdfsIn = new HDFSinput( args[1] );
            } else {
                hdfsIn = new HDFSinput();
            }
            
            InputStream inS = hdfsIn.getInputStreamByPath( hdfsFileName );
            
            BufferedReader br = null;
   	        StringBuilder sb = new StringBuilder();
   
   	        String line;
   	        try {
   	            br = new BufferedReader( new InputStreamReader( inS ) );
   	            // readLine drops line terminators, so the two written lines come back joined as
   	            // "...for HDFS01This is a test output stream for HDFS02". The read text therefore
   	            // differs from the printed write text.
   	            while ( ( line = br.readLine()) != null ) {
   	                sb.append( line );
   	            }
   
                System.out.println ( "write HDFS input:" + outString );
                System.out.println ( "read  HDFS input:" + sb.toString() );
  	        } catch (IOException e) {
  	            e.printStackTrace();
  	        } finally {
  	            if ( br != null ) {
  	                try {
  	                    br.close();
  	                } catch (IOException e) {
  	                    e.printStackTrace();
  	                }
  	            }
  	        }
        } catch ( IOException e) {
            // An IOException from construction, writing or opening the reader is only printed
            // here. A URISyntaxException from a malformed args[1] propagates out of main.
            e.printStackTrace();
        }
    }
}
