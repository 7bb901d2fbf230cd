package com.ericsson.sqm.configuration;

import java.io.InputStream;

/**
 * Stand-in for the outside SQM configuration library (see README.md, "Stand-ins"): the
 * housekeeping configuration files.
 */
public interface HouseKeepingConfig
{
	/**
	 * The file at path, relative to the housekeeping configuration's root.
	 */
	InputStream getConfigFile( String path ) throws Exception;
}
