/*
 * Checks that ParametersManager.init throws ConfigurationManagerException when the home directory
 * does not exist.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParametersManagerMissingHomeTest {
	@TempDir
	Path home;

	@Test
	void missingHomeDirectoryThrows() {
		assertThrows(ConfigurationManagerException.class, () -> ParametersManager.init(home.resolve("none").toString(), "app"));
	}
}
