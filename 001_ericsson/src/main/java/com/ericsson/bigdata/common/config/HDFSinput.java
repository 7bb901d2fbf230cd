/*
 * Opens files on a Hadoop file system for reading, one stream at a time per instance. A
 * constructor binds the instance either to the file system named by the default Hadoop
 * Configuration or to one given by a URI. getInputStreamByPath then opens paths on it, keeping the
 * current stream and a labelled file name that getInFileName reports.
 */
package com.ericsson.bigdata.common.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSinput {

    private static Logger logger = LoggerFactory.getLogger( HDFSinput.class );

    private Configuration HdConf = null;

    private FileSystem inHdfsFile = null;

    private InputStream fis = null;

    /**
     * Returns "" until a path has been opened, then "inHDFS=" followed by the path, e.g.
     * "inHDFS=/user/hadoop/a.txt".
     */
    public String getInFileName() {
        return inFileName;
    }

    private String inFileName = "";

    /**
     * Constructor to get hadoop default configurations
     * @throws IOException
     */
    public HDFSinput() throws IOException {
        if ( HdConf == null ) {
            HdConf = new Configuration();
            inHdfsFile = FileSystem.get( HdConf );
        }
    }

    /**
     * Constructor to read files from user defined HDFS
     * @param uri_string HDFS user path URI format; e.g., "hdfs://localhost:9000/"
     * @throws IOException
     * @throws URISyntaxException
     */
    public HDFSinput( String uri_string ) throws IOException, URISyntaxException {
        if ( HdConf == null ) {
            HdConf = new Configuration();
            inHdfsFile = FileSystem.get( new URI( uri_string ), HdConf );
        }
    }

    /**
     * Get the InputStream from user defined HDFS path
     * @param hdfs_user_path
     * @return InputStream
     * @throws IOException
     */
    public InputStream getInputStreamByPath( String hdfs_user_path ) throws IOException {

        // Opening a new path first closes the stream returned by the previous call, so a caller
        // must finish reading one file before requesting the next from the same instance.
        if ( fis != null ) {
            fis.close();
            fis = null;
            inFileName = "";
        }
        Path pt = new Path( hdfs_user_path );

        fis = inHdfsFile.open( pt );
        logger.debug( "get InputStream HDFS_path=" + hdfs_user_path );
        inFileName = "inHDFS=" + pt.toString();
        return fis;
    }

    public static void main(String[] args) throws IOException, URISyntaxException {

        String hdfsPath = args[0];
        
        HDFSinput hdfs = null;
        if ( args.length == 2 ) {
            System.out.print ( "HDFSinput(" + args[1] + ")" );
            hdfs = new HDFSinput( args[1] );
        } else {
            hdfs = new HDFSinput();
        }

        BufferedReader br = new BufferedReader( new InputStreamReader( hdfs.getInputStreamByPath( hdfsPath )));
        System.out.println( "DEV hdfs file=" + hdfsPath );
        String line;
        while ( (line = br.readLine()) != null ) {
            System.out.println ( line );
        }
    }
}
