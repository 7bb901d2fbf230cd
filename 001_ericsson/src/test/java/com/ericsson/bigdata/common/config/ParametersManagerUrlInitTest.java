/*
 * Serves dir over local HTTP and sets configDirURL to its cfg directory. The argument-less init
 * must then load cfg's list over HTTP and record the URL init type.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParametersManagerUrlInitTest {
	@TempDir
	Path dir;

	@Test
	void initFromHttpConfigDirUrl() throws Exception {
		Fixtures.files(dir, "cfg/ParametersManager_List.txt", "sameAsParent:  \"a.properties\"\n", "cfg/a.properties", "a=1\n");
		System.setProperty("configDirURL", Fixtures.http(dir) + "/cfg");
		assertTrue(ParametersManager.init());
		assertEquals(ParametersManager.InitTypes.URL, ParametersManager.getMyInitType());
		assertEquals("1", ParametersManager.getProperty("a"));
		// The path starts with aggregator, yet the server holds only cfg/a.properties, so the file
		// is looked up under configDirURL.
		assertEquals("a=1\n", Fixtures.read(ParametersManager.getFileByInitType("aggregator/a.properties")));
	}
}
