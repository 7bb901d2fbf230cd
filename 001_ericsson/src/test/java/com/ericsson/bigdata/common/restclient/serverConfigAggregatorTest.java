/*
 * Builds an aggregator configuration on the local test server and checks that
 * serverConfigAggregator reads back the database user, JDBC URL and password, the password stored
 * encrypted under a freshly generated AES key. It then checks the notify URI built from a master
 * mapping of AggregatorNN.N to table. Finally it posts notifies to a run-control server started
 * for Aggregator01, expecting the table and start time to arrive and an unknown table to yield
 * null.
 */
package com.ericsson.bigdata.common.restclient;

import static org.junit.jupiter.api.Assertions.*;

import com.ericsson.bigdata.common.security.AES128keyGen;
import com.ericsson.bigdata.common.security.PasswordEncryptor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class serverConfigAggregatorTest {
	@Test
	void aggregatorLookups() throws Exception {
		Path dir = Files.createTempDirectory("stubsrv");
		String base = StandIn.start(dir);
		int port = StandIn.freePort();
		String aggUrl = "http://127.0.0.1:" + port + "/EEA/runControl/Aggregator01";
		// Aggregator01's port and URL, used both for the notify URI and for the run-control server
		// started below.
		StandIn.put(dir, "serverREST/serverRest.tcpPorts.properties", "Aggregator01.Http_Tcp=" + port + "\nEEA.URL.Aggregator01=" + aggUrl + "\n");
		// The master mapping places kpi.p_fivemin under Aggregator01 and kpi.p_hour under
		// Aggregator02.
		StandIn.put(dir, "serverREST/master.properties", "Aggregator02.1=kpi.p_hour\nAggregator01.1=kpi.p_fivemin\n");
		StandIn.put(dir, "aggregator/user", "postgres");
		StandIn.put(dir, "aggregator/jdbcURL", StandIn.JDBC);
		String key = dir.resolve("aggregator/key").toString();
		AES128keyGen.main(new String[] { key });
		// PasswordEncryptor.main takes the clear password from the pwIN property and writes it
		// encrypted under the key, where getAggregatorDBpw decrypts it.
		System.setProperty("pwIN", "s3cret");
		PasswordEncryptor.main(new String[] { key, dir.resolve("aggregator/pw").toString() });
		System.setProperty(serverConfigBase.RESTserverURLtag, base);

		serverConfigAggregator sc = serverConfigAggregator.getInstance();
		assertEquals("postgres", sc.getAggregatorDBuser());
		assertEquals(StandIn.JDBC, sc.getAggregatorDBjdbc());
		assertEquals("s3cret", sc.getAggregatorDBpw());

		Properties master = new Properties();
		master.setProperty("Aggregator01.2", "kpi.p_day");
		// kpi.p_day sits under Aggregator01.2, so the Aggregator01 URL is used, and the query
		// carries the table name and start time 7.
		assertEquals(aggUrl + "/notify?DBtableName=kpi.p_day&startTime=7", serverConfigAggregator.getAggregatorNotifyURI("kpi.p_day", 7, master));
		// the prefix the static lookup caches for a table leaves the instance's notify below as it is
		master.setProperty("Aggregator01.1", "kpi.p_fivemin");
		serverConfigAggregator.getAggregatorNotifyURI("kpi.p_fivemin", 7, master);

		// the aggregator's run control receives the notify; the second post reuses the cached URI
		Map<?, ?>[] got = new Map[1];
		// The callback stores each notify's parameters in got[0] for the checks below.
		new restRunControl("Aggregator01").startHttpServer(new restRunControl.restRunControl_IF() {
			public void notifyMainEvent(Map<String, String> parms) { got[0] = parms; }
			public void notifyMainExit() {}
		});
		assertTrue(sc.postAggregatorNotifyToServer("kpi.p_fivemin", 1366387500).contains("\"Status\":\"OK\""));
		assertEquals(Map.of("DBtableName", "kpi.p_fivemin", "startTime", "1366387500"), got[0]);
		sc.postAggregatorNotifyToServer("kpi.p_fivemin", 1366387800);
		assertEquals("1366387800", got[0].get("startTime"));
		// A table missing from the master mapping gives null in place of a response.
		assertNull(sc.postAggregatorNotifyToServer("kpi.unknown", 1));
	}
}
