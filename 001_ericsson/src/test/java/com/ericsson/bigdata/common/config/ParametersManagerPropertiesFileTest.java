/*
 * Checks that getProperty throws before any init. With no list file present, init given a file
 * name then loads home/app/config/app.properties.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParametersManagerPropertiesFileTest {
	@TempDir
	Path home;

	@Test
	void propertiesFileWhenNoListFileAndGetPropertyBeforeInitThrows() throws Exception {
		assertThrows(ConfigurationManagerException.class, () -> ParametersManager.getProperty("p"));
		Fixtures.files(home, "app/config/app.properties", "p=1\n");
		ParametersManager.init(home.toString(), "app", "app.properties");
		assertEquals("1", ParametersManager.getProperty("p"));
	}
}
