package com.ericsson.bigdata.zk;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide ZooKeeper client for reading data nodes under a namespace; a path such as
 * "aggregator/aggregator.properties" is read from /namespace/aggregator/aggregator.properties.
 */
public class ZkDataService
{
	private static Logger			logger				= LoggerFactory.getLogger( ZkDataService.class );
	private static final int		CONNECT_TIMEOUT_S	= 10;

	private static CuratorFramework	client				= null;
	private static String			clientKey			= null;

	/**
	 * Connects once per connect string and namespace; false when the connect string is null or no
	 * server answers in time.
	 */
	public static synchronized boolean initZKdataReadonly( String connectString, String namespace )
	{
		if ( connectString == null )
			return false;
		String key = connectString + "/" + namespace;
		if ( client != null && key.equals( clientKey ) )
			return true;
		if ( client != null )
			client.close();
		client = CuratorFrameworkFactory.builder().connectString( connectString ).namespace( namespace )
				.retryPolicy( new ExponentialBackoffRetry( 1000, 3 ) ).build();
		client.start();
		try
		{
			if ( client.blockUntilConnected( CONNECT_TIMEOUT_S, TimeUnit.SECONDS ) )
			{
				clientKey = key;
				return true;
			}
		}
		catch ( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
		logger.error( "No ZooKeeper answered at " + connectString );
		client.close();
		client = null;
		clientKey = null;
		return false;
	}

	public static byte[] getZKdataReadonly( String path ) throws Exception
	{
		CuratorFramework zk = client;
		if ( zk == null )
			throw new IllegalStateException( "initZKdataReadonly has not succeeded" );
		return zk.getData().forPath( path.startsWith( "/" ) ? path : "/" + path );
	}
}
