package com.ericsson.sqm.configuration;

/**
 * Stand-in for the outside SQM configuration library (see README.md, "Stand-ins"): the
 * configuration of one application type.
 */
public interface SqmConfig
{
	Object getAppConfig();
}
