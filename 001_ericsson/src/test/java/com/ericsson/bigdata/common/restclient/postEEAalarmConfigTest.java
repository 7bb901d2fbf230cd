/*
 * Posts alarms through postEEAalarmConfig using two URLs separated by a bar, the first dead, the
 * second the local server. A post with a notification ID must succeed and one with an empty ID
 * must be refused. The server's log must then hold only the successful alarm, as tab-separated
 * fields.
 */
package com.ericsson.bigdata.common.restclient;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class postEEAalarmConfigTest {
	@Test
	void alarmPost() throws Exception {
		Path dir = Files.createTempDirectory("stubsrv");
		String base = StandIn.start(dir);
		// the first alarm URL is dead, the second is the stand-in
		StandIn.put(dir, "serverREST/serverRest.tcpPorts.properties", "EEA.postEEAalarmURL00=http://127.0.0.1:"
				+ StandIn.freePort() + "/EES/postNGEEalarm/add | " + base + "/EES/postNGEEalarm/add\n");
		System.setProperty(serverConfigBase.RESTserverURLtag, base);
		assertTrue(postEEAalarmConfig.alarmPost("1.1.1.24.2", "1574000", "Test Msg03"));
		assertFalse(postEEAalarmConfig.alarmPost("1.1.1.24.2", "", "no notificationID"));
		List<String> log = Files.readAllLines(dir.resolve("EES/postNGEEalarm.log"));
		assertEquals(1, log.size());
		assertTrue(log.get(0).endsWith("\t1.1.1.24.2\t1574000\tTest Msg03"), log.get(0));
	}
}
