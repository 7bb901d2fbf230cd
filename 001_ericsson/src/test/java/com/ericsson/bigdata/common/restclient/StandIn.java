package com.ericsson.bigdata.common.restclient;

import com.ericsson.bigdata.stubs.EeaRestServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the stand-in configuration, export-select and alarm server in this JVM.
 */
public class StandIn {
	public static final String JDBC = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Serves dir on a free port, removing it at exit; returns its base URL. */
	public static String start(Path dir) throws Exception {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (Exception e) {
			}
		}));
		int port = freePort();
		EeaRestServer.main(new String[] { "" + port, dir.toString(), JDBC });
		return "http://127.0.0.1:" + port;
	}

	public static void put(Path dir, String path, String text) throws Exception {
		Files.createDirectories(dir.resolve(path).getParent());
		Files.writeString(dir.resolve(path), text);
	}
}
