package com.ericsson.sqm.configuration;

/**
 * Stand-in for the outside SQM configuration library (see README.md, "Stand-ins"): the
 * application types whose configuration can be had.
 */
public enum SqmConfigType
{
	HOUSE_KEEPING
}
