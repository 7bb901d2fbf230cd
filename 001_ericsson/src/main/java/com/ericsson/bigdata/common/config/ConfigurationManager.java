/*
 * Base class for a module's configuration: a subclass names the module, its properties file and
 * its command-line Options, and this class resolves values for them. Every constructor first loads
 * defaults from the properties file at the classpath root; the args constructor then parses the
 * command line, finds the config directory from system properties and loads the module file from
 * it. getProperty searches the command line, the module file, the global set and the jar defaults
 * in that order. Because the abstract methods run inside these constructors, subclass
 * implementations must not rely on fields their own constructor sets.
 */
package com.ericsson.bigdata.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract	class ConfigurationManager {
	private static final String CERTIFICATE_FINGERPRINT="302c0214664d294e9010f9e4129c2f142ec5aa401ff6466402146a4aa1783d92e614a67ef489d31ec46b5f1c2a69";
	private static Logger logger = LoggerFactory.getLogger(ConfigurationManager.class);

	/**
	 * Both names are read with System.getProperty, so they are passed as -D JVM options, not as
	 * environment variables.
	 */
	private static final String SYSTEM_HOME_ENVIRONMENT_VARIABLE_NAME = "ceaRoot";
	private static final String MODULE_CONFIG_DIRECTORY_ENVIRONMENT_VARIABLE_NAME = "moduleConfigDir";

	private static final String CONFIG_DIRECTORY_NAME = "config";
	private static final String DEBUG_OPTION_NAME = "debug";

	private CommandLine cmd = null;
	private File ceaRootDirectory;
	private File moduleRootDirectory;
	private File moduleConfigDirectory;
	/**
	 * moduleProperties holds the file from the config directory and defaultProperties the copy
	 * bundled in the jar; getProperty looks up both with the module-name prefix.
	 */
	private Properties moduleProperties = new Properties();
	private Properties globalProperties = new Properties();
	private Properties defaultProperties = new Properties();

	/**
	 * A missing resource or a read error is only logged, so construction goes on with empty
	 * defaults.
	 */
	public ConfigurationManager() {
		InputStream propertiesFile = this.getClass().getResourceAsStream("/" + getModulePropertiesFileName());
		if (propertiesFile != null) {
			try {
				defaultProperties.load(propertiesFile);
				propertiesFile.close();
			} catch ( IOException e ) {
				logger.error("Error when loading default module properties file " + getModulePropertiesFileName() + " from the jar: " + e.getMessage());
			}
		} else {
			logger.debug("Default module properties file " + getModulePropertiesFileName() + " from the jar is not found.");
		}
	}

	public ConfigurationManager(String[] args) {
		this();

		// Jar defaults survive only when -Ddebug=true (any case); otherwise they are cleared and
		// getProperty can no longer fall back to them.
		String debug = System.getProperty(DEBUG_OPTION_NAME);
		if (debug != null && debug.equalsIgnoreCase("true")) {
			logger.warn("DEBUG MODE ENABLED!");
		} else {
			defaultProperties.clear();
		}

		logger.info("Configuration Manager is instantiated with command args[]. ");

		CommandLineParser parser = new GnuParser();
		try {
			cmd = parser.parse(getOptions(), args);
		} catch (ParseException e) {
			logger.error("Command line argument parsing exception.", e);
			// A bad command line ends the JVM here instead of throwing to the caller.
			System.exit(-1);
		}

		// Load module properties
		String alternateModuleConfigPath = System
				.getProperty(MODULE_CONFIG_DIRECTORY_ENVIRONMENT_VARIABLE_NAME);
		// moduleConfigDir wins over ceaRoot; with neither set, moduleConfigDirectory stays null
		// and getInputStream reads files from the classpath instead.
		if (alternateModuleConfigPath == null) {
			String ceaRootPath = System.getProperty(SYSTEM_HOME_ENVIRONMENT_VARIABLE_NAME);
			if (ceaRootPath == null) {
				logger.warn("Java system property "
						+ SYSTEM_HOME_ENVIRONMENT_VARIABLE_NAME
						+ " not specified.");
			} else {
				// Throws the unchecked ConfigurationManagerException if any of the three expected
				// directories is missing.
				verifyAndSetDirectories(ceaRootPath);
			}
		} else {
			logger.info("Using alternate module config directory "
					+ alternateModuleConfigPath);
			moduleConfigDirectory = new File(alternateModuleConfigPath);
			// A missing alternate directory exits the JVM, whereas a bad ceaRoot throws.
			if (!moduleConfigDirectory.isDirectory()) {
				logger.error("Config directory "
						+ moduleConfigDirectory.getAbsolutePath()
						+ " not found for module "
						+ this.getModuleName());
				System.exit(-1);
			}
		}

		if (moduleConfigDirectory == null) {
			logger.warn("Module config directory not specified, falling back to configuration files packed into jar");
		} else {
			loadModuleProperties();
		}
	}

	/**
	 * Unlike the args constructor, no command line is parsed, so cmd stays null, and jar defaults
	 * are kept whatever the debug property says; a missing directory throws.
	 */
	public ConfigurationManager(String ceaRootPath) {
		this();
		logger.info("Configuration Manager is instantiated with full path ceaRootPath as: " + ceaRootPath + "/" + getModuleName() + "/" + CONFIG_DIRECTORY_NAME + "/" + getModulePropertiesFileName());

		verifyAndSetDirectories(ceaRootPath);
		loadModuleProperties();
	}

	/**
	 * Checks each level in order and stops at the first gap. Example: root "/opt/x" and module
	 * "agg" give config directory /opt/x/agg/config.
	 */
	private void verifyAndSetDirectories(String ceaRootPath) {
		ceaRootDirectory = new File(ceaRootPath);
		if (!ceaRootDirectory.isDirectory()) {
			String msg = "Top level CEA root directory " + ceaRootPath + " not found";
			logger.error(msg);
			throw new ConfigurationManagerException(msg);
		}

		moduleRootDirectory = new File(ceaRootDirectory, this.getModuleName());
		if (!moduleRootDirectory.isDirectory()) {
			String msg = "Top level directory " + moduleRootDirectory.getAbsolutePath() + " not found for module " + getModuleName();
			logger.error(msg);
			throw new ConfigurationManagerException(msg);
		}

		moduleConfigDirectory = new File(moduleRootDirectory, CONFIG_DIRECTORY_NAME);
		if (!moduleConfigDirectory.isDirectory()) {
			String msg = "Config directory " + moduleConfigDirectory.getAbsolutePath() + " not found for module " + getModuleName();
			logger.error(msg);
			throw new ConfigurationManagerException(msg);
		}
	}

	/**
	 * A missing or unreadable file is only logged, leaving moduleProperties empty so lookups fall
	 * through to later sources.
	 */
	private void loadModuleProperties() {
		File modulePropertiesFile = new File(moduleConfigDirectory,	getModulePropertiesFileName());
		try (FileInputStream in = new FileInputStream(modulePropertiesFile)) {
			moduleProperties.load(in);
			logger.info("Successfully loaded " + getModuleName() + " properties from " + modulePropertiesFile.getAbsoluteFile());
		} catch (FileNotFoundException e) {
			logger.error("Module properties file "+ modulePropertiesFile.getAbsolutePath()	+ " not found", e);
		} catch (IOException e) {
			logger.error("Error when reading module properties file " + modulePropertiesFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Example with module "agg" and key "port": a command-line value for option port wins if
	 * getOptions declares it and it was given, then "agg.port" from the module file, then "port"
	 * from the global set, then "agg.port" from the jar defaults, else null.
	 */
	public String getProperty(String key) {
		// Priority: 1. Command line argument, 2. config files, 3. Default jar properties
		if (cmd != null) {
			Option option = getOptions().getOption(key);
			if (option != null) {
				String value = cmd.getOptionValue(key);
				if (value != null) {
					logger.debug("Using command line argument key=" + key + ", value=" + value);
					return value;
				}
			}
		}

		String value = moduleProperties.getProperty(getModuleName() + "." + key);
		if (value != null) {
			logger.debug("Using module specific configuration option key=" + key + ", value=" + value);
			return value;
		}

		value = globalProperties.getProperty(key);
		if (value != null) {
			logger.debug("Using global configuration option key=" + key + ", value=" + value);
			return value;
		}

		value = defaultProperties.getProperty(getModuleName() + "." + key);
		if (value != null) {
			logger.debug("Debug mode enabled, using default configuration option from jar key=" + key + ", value=" + value);
			return value;
		}

		logger.debug("Configuration option not found for key=" + key);
		return null;
	}

	/**
	 * Returns the directory where the module configuration files are. 
	 */
	public File getModuleConfigDirectory() 
	{
		return moduleConfigDirectory;
	}

	/**
	 * Returns an input stream for a given config file.
	 * If moduleConfigDirectory is not set uses getResourceAsStream to find the file.
	 * 
	 * @param fileName
	 */
	public InputStream getInputStream(String fileName) throws FileNotFoundException 
	{
		logger.info("Reading InputStream from file: " + ((moduleConfigDirectory == null) ? fileName : (moduleConfigDirectory + File.separator + fileName)));
		
		// Without a config directory this uses the classpath, which yields null for a missing file
		// instead of throwing FileNotFoundException. The caller owns the returned stream and must
		// close it.
		return (moduleConfigDirectory == null) ? this.getClass().getResourceAsStream("/" + fileName) : new FileInputStream(new File(moduleConfigDirectory, fileName));
	}

	public void printConfigurationOptions() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(getModuleName(), getOptions());
	}

	/**
	 * Called by the args constructor and again on every getProperty, so it should return the same
	 * option keys each time.
	 */
	public abstract Options getOptions();

	public abstract String getModuleName();

	public abstract String getModulePropertiesFileName();
}
