/*
 * Reads a housekeeping file from ZooKeeper. The no-argument constructor throws before
 * sqm.zk.connectionStr is set. Once it points at a local server, openStream("file0") for directory
 * dir0 returns the node /sqm/house_keeping/dir0/file0.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

class ExternalFileOpenSQMhousekeepingTest {
	@Test
	void readsHousekeepingFileFromZooKeeper() throws Exception {
		assertThrows(ConfigurationManagerException.class, ExternalFileOpenSQMhousekeeping::new);
		try (TestingServer zk = Fixtures.zk("/sqm/house_keeping/dir0/file0", "x=1\n")) {
			System.setProperty("sqm.zk.connectionStr", zk.getConnectString());
			assertEquals("x=1\n", Fixtures.read(new ExternalFileOpenSQMhousekeeping("dir0").openStream("file0")));
		}
	}
}
