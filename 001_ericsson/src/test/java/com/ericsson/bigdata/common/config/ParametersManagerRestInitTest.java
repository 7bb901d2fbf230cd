/*
 * Serves dir over local HTTP and names it in EEA.RESTserverPropertyURL00, with subDirectoryZK set
 * to agg. initForRESTclient must then load agg's list from that server and record the RESTclient
 * init type.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParametersManagerRestInitTest {
	@TempDir
	Path dir;

	@Test
	void initForRestClient() throws Exception {
		Fixtures.files(dir, "agg/ParametersManager_List.txt", "sameAsParent:  \"a.properties\"\n", "agg/a.properties", "a=1\n");
		System.setProperty("EEA.RESTserverPropertyURL00", Fixtures.http(dir));
		System.setProperty("subDirectoryZK", "agg");
		assertTrue(ParametersManager.initForRESTclient());
		assertEquals(ParametersManager.InitTypes.RESTclient, ParametersManager.getMyInitType());
		assertEquals("1", ParametersManager.getProperty("a"));
		// getFileByInitType fetches by the full path "agg/a.properties"; the test server answers
		// such requests with the file at that path under dir.
		assertEquals("a=1\n", Fixtures.read(ParametersManager.getFileByInitType("agg/a.properties")));
	}
}
