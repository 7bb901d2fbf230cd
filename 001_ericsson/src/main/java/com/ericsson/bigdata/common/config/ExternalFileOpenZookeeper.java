/*
 * Serves named configuration files as input streams whose bytes come from ZooKeeper nodes under a
 * fixed directory prefix. The constructor reads the connection string from a system property and
 * initialises ZkDataService in read-only mode, so it must succeed before openStream is used.
 * openStream builds the node path, fetches the bytes through getInputStreamFromZooKeeper and
 * records each returned stream in a shared list, which closeAll (also run from finalize) closes
 * and empties.
 */
package com.ericsson.bigdata.common.config;

import com.ericsson.bigdata.zk.ZkDataService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalFileOpenZookeeper implements ExternalFileOpenIF {

    private static Logger logger = LoggerFactory.getLogger( ExternalFileOpenZookeeper.class );
    private String directory = ".";
    private List <InputStream> streams_ = new ArrayList <InputStream>();

    /**
     * Fails fast: a missing system property raises ConfigurationManagerException, and a false
     * result from the read-only initialisation is logged and raised as IOException, so no instance
     * exists without an initialised ZkDataService.
     */
    public ExternalFileOpenZookeeper( String fileDirectory ) throws IOException, ConfigurationManagerException {
        directory = fileDirectory;
        String ZK_CONNECT_STRING = System.getProperty( "NGEE_ZK_CONNECT" );
        if ( ZK_CONNECT_STRING == null ) {
            throw new ConfigurationManagerException( "-DNGEE_ZK_CONNECT not defined for ExternalFileOpenZookeeper" );
        }
        String RE_STORAGE_NAMESPACE = "CEA";
        boolean zooKeeperInitialized = ZkDataService.initZKdataReadonly( ZK_CONNECT_STRING, RE_STORAGE_NAMESPACE );
        if ( ! zooKeeperInitialized ) {
            String errorMsg = "initZKdataReadonly FAILED, ZK_CONNECT_STRING=" + ZK_CONNECT_STRING + ", NAMESPACE=" + RE_STORAGE_NAMESPACE;
            logger.error ( errorMsg );
            throw new IOException( errorMsg );
        }
    }

    @Override
    public synchronized InputStream openStream ( String fileName ) throws IOException {
        try {
            // The node path joins directory and file name with a slash, e.g. "aggregator" and
            // "aggregator.properties" give "aggregator/aggregator.properties". Any failure is
            // logged and turned into a null return, so callers must check for null instead of
            // expecting an exception.
            InputStream is = getInputStreamFromZooKeeper( directory + "/" + fileName );
            streams_.add ( is );
            return is;
        } catch (Exception e) {
            logger.error( "ERROR ExternalFileOpenZookeeper.openStream(): " + directory + '/' + fileName, e );
            return null;
        }
    }

    @Override
    protected void finalize() {
        closeAll();
    }

    @Override
    public synchronized void closeAll() {
        // A failed close is only logged, so the remaining streams are still closed and the list is
        // still cleared.
        for (InputStream is: streams_) {
            try {
                is.close();
            } catch (IOException e) {
                logger.debug("InputStream alrady closed");
            }
        }
        streams_.clear ();
        logger.debug( "ExternalFileOpenZookeeper(" + directory + ") InputStream cached List.length=" + streams_.size() );
    }

    private synchronized InputStream getInputStreamFromZooKeeper ( String Zn_path ) throws IOException {

        logger.info ( "ExternalFileOpenZookeeper path=" + Zn_path );
        byte[] bytes = null;
        try {
            bytes = ZkDataService.getZKdataReadonly( Zn_path );
        } catch ( Exception e) {
            logger.error ( "ExternalFileOpenZookeeper path=" + Zn_path + ", Exception=" + e.toString() );
            throw new IOException( "ExternalFileOpenZookeeper path=" + Zn_path + ", Exception=" + e.toString() );
        }
        // The whole node content is held in memory, so the returned stream needs no ZooKeeper
        // access while it is read.
        return new ByteArrayInputStream ( bytes );
    }

    public static void main(String[] args) throws IOException {

        ExternalFileOpenZookeeper efoz = new ExternalFileOpenZookeeper("aggregator");
        InputStream inputS = efoz.openStream( "aggregator.properties" );
        System.out.println( "aggregator.properties bytes=" + inputS.available() + ", from=" + efoz.toString() );
    }
}
