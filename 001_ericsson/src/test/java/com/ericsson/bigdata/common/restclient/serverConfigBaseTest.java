/*
 * Checks serverConfigBase failover over a bar-separated server list whose first entry is a closed
 * port. The active URL must be the second server, and properties, a properties file and a raw file
 * are all fetched from it. A missing file gives null.
 */
package com.ericsson.bigdata.common.restclient;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class serverConfigBaseTest {
	@Test
	void failOverPropertiesAndFiles() throws Exception {
		Path dir = Files.createTempDirectory("stubsrv");
		String base = StandIn.start(dir);
		// Port 9 is only a value to be read back; nothing connects to it.
		StandIn.put(dir, "serverREST/serverRest.tcpPorts.properties", "EEA.URL.Aggregator01=http://127.0.0.1:9/a\n");
		StandIn.put(dir, "aggregator/aggregator.properties", "db.schema=kpi\n");
		StandIn.put(dir, "aggregator/key", "0123456789abcdef");
		serverConfigBase.setServerUrlsStr("http://127.0.0.1:" + StandIn.freePort() + "|" + base);
		serverConfigBase sc = new serverConfigBase();
		assertEquals(base + "/EEA/serverREST/clientURL/GetProperties", sc.getActiveServerHttpUrl());
		assertEquals("http://127.0.0.1:9/a", sc.getServerProperty("EEA.URL.Aggregator01"));
		// by path: GET on each server in turn, POST on the active one
		assertEquals("kpi", sc.getPropertiesFileFromServer("aggregator/aggregator.properties").getProperty("db.schema"));
		// The key file's bytes come back unchanged through the returned stream.
		assertEquals("0123456789abcdef", new String(sc.getFileInputStreamFromServer("aggregator", "key").readAllBytes()));
		assertNull(sc.getFileInputStreamFromServer("aggregator", "missing"));
	}
}
