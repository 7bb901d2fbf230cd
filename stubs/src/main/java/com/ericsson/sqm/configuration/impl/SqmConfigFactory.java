package com.ericsson.sqm.configuration.impl;

import java.io.ByteArrayInputStream;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

import com.ericsson.sqm.configuration.HouseKeepingConfig;
import com.ericsson.sqm.configuration.SqmConfig;
import com.ericsson.sqm.configuration.SqmConfigType;

/**
 * Stand-in for the outside SQM configuration library (see README.md, "Stand-ins"). The
 * configuration of a type is read from ZooKeeper at -Dsqm.zk.connectionStr: the file "dir0/file0"
 * of HOUSE_KEEPING is the data of the node /sqm/house_keeping/dir0/file0.
 */
public class SqmConfigFactory
{
	public static SqmConfig createSqmConfig( SqmConfigType type )
	{
		CuratorFramework zk = CuratorFrameworkFactory.builder().connectString( System.getProperty( "sqm.zk.connectionStr" ) )
				.namespace( "sqm/" + type.name().toLowerCase() ).retryPolicy( new ExponentialBackoffRetry( 1000, 3 ) ).build();
		zk.start();
		HouseKeepingConfig houseKeeping = path -> new ByteArrayInputStream( zk.getData().forPath( "/" + path ) );
		return () -> houseKeeping;
	}
}
