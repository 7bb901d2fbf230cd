/*
 * Calls initThruZooKeeper on a list at /CEA/agg/list.txt. The ZooKeeper entry is read from
 * /CEA/other, while the sameAsParent entry and later openStream calls resolve in agg, the list's
 * own node.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

class ParametersManagerZkListTest {
	@Test
	void initThruZooKeeperList() throws Exception {
		try (TestingServer zk = Fixtures.zk("/CEA/agg/list.txt", "ZooKeeper:  \"other/z.properties\"\nsameAsParent:  \"s.properties\"\n",
				"/CEA/other/z.properties", "z=1\n", "/CEA/agg/s.properties", "s=1\n")) {
			System.setProperty("NGEE_ZK_CONNECT", zk.getConnectString());
			ParametersManager.initThruZooKeeper("/cea", "agg", "agg/list.txt");
			assertEquals("1", ParametersManager.getProperty("z"));
			assertEquals("1", ParametersManager.getProperty("s"));
			assertEquals("s=1\n", Fixtures.read(ParametersManager.getExternalFileOpenIF().openStream("s.properties")));
		}
	}
}
