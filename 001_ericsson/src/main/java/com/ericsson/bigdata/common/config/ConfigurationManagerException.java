/*
 * Unchecked exception thrown when configuration cannot be set up, such as a missing directory.
 */
package com.ericsson.bigdata.common.config;

public class ConfigurationManagerException extends RuntimeException {
	public ConfigurationManagerException(String message) {
		super(message);
	}
}
