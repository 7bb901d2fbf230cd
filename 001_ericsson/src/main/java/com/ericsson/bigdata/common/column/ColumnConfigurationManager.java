/*
 * Loads the column-type properties once per process and hands out one shared ColumnConfiguration
 * built from them. getInstance builds the instance lazily under the class lock, so concurrent
 * first calls read the file only once. A missing file or a failed read is only logged, never
 * thrown, and any column not in the properties then comes back from getDimension as VARCHAR.
 */
package com.ericsson.bigdata.common.column;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide holder of the column configuration, read once from the property file
 * "columns.conf" on the classpath (column name = SQL type name).
 */
public class ColumnConfigurationManager
{
	private static Logger						logger		= LoggerFactory.getLogger( ColumnConfigurationManager.class );
	private static final String					CONF_FILE	= "columns.conf";
	private static ColumnConfigurationManager	instance	= null;

	private final ColumnConfiguration			configuration;

	private ColumnConfigurationManager()
	{
		Properties columnTypes = new Properties();
		// getSystemResourceAsStream searches the system class loader, and try-with-resources
		// accepts the null it returns for a missing file, calling close only on a real stream.
		try ( InputStream in = ClassLoader.getSystemResourceAsStream( CONF_FILE ) )
		{
			if ( in != null )
				columnTypes.load( in );
			else
				logger.warn( CONF_FILE + " not found on the classpath, every column is read as VARCHAR" );
		}
		catch ( IOException e )
		{
			logger.error( "Reading " + CONF_FILE + " failed", e );
		}
		configuration = new ColumnConfiguration( columnTypes );
	}

	public static synchronized ColumnConfigurationManager getInstance()
	{
		if ( instance == null )
			instance = new ColumnConfigurationManager();
		return instance;
	}

	public ColumnConfiguration getConfiguration()
	{
		return configuration;
	}
}
