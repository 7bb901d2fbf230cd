/*
 * Puts a list and one properties file under /CEA/agg on a local ZooKeeper. With NGEE_ZK_CONNECT
 * and subDirectoryZK set, the argument-less init must choose the EEAzk init type and load a=1.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

class ParametersManagerZkInitTest {
	@Test
	void initFromZooKeeper() throws Exception {
		try (TestingServer zk = Fixtures.zk("/CEA/agg/ParametersManager_List.txt", "sameAsParent:  \"a.properties\"\n",
				"/CEA/agg/a.properties", "a=1\n")) {
			System.setProperty("NGEE_ZK_CONNECT", zk.getConnectString());
			System.setProperty("subDirectoryZK", "agg");
			assertTrue(ParametersManager.init());
			assertEquals(ParametersManager.InitTypes.EEAzk, ParametersManager.getMyInitType());
			assertEquals("1", ParametersManager.getProperty("a"));
			assertEquals("a=1\n", Fixtures.read(ParametersManager.getFileByInitType("agg/a.properties")));
		}
	}
}
