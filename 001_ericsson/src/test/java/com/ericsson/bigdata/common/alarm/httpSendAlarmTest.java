/*
 * Posts three alarms with httpSendAlarm.httpPostOK to a local HTTP server started over a temp
 * directory. It expects true only for the post the server accepts. The empty-address post must
 * give false, and so must the post to the URL without "/add". The server's log file must then hold
 * exactly the accepted post.
 */
package com.ericsson.bigdata.common.alarm;

import static org.junit.jupiter.api.Assertions.*;

import com.ericsson.bigdata.common.restclient.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class httpSendAlarmTest {
	@Test
	void httpPostOK() throws Exception {
		Path dir = Files.createTempDirectory("stubsrv");
		String url = StandIn.start(dir) + "/EES/postNGEEalarm/add";
		assertTrue(httpSendAlarm.httpPostOK(url, "1.1.1.24.1", 1574001, "disk full"));
		// a reply whose Status is not OK, and a reply that is not 200
		assertFalse(httpSendAlarm.httpPostOK(url, "", 1574002, null));
		assertFalse(httpSendAlarm.httpPostOK(url.replace("/add", ""), "1.1.1.24.1", 1574003, null));
		List<String> log = Files.readAllLines(dir.resolve("EES/postNGEEalarm.log"));
		assertEquals(1, log.size());
		// The line ends in the three posted values joined by tabs, so the message must include the
		// log line.
		assertTrue(log.get(0).endsWith("\t1.1.1.24.1\t1574001\tdisk full"), log.get(0));
	}
}
