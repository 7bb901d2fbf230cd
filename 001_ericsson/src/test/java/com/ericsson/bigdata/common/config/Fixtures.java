package com.ericsson.bigdata.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;

import com.sun.net.httpserver.HttpServer;

/**
 * Test fixtures: files in a directory, ZooKeeper nodes, an HTTP server over a directory.
 */
class Fixtures {
	/** Writes name, text pairs under dir. */
	static void files(Path dir, String... nameText) throws IOException {
		for (int i = 0; i < nameText.length; i += 2) {
			Path f = dir.resolve(nameText[i]);
			Files.createDirectories(f.getParent());
			Files.writeString(f, nameText[i + 1]);
		}
	}

	/** Starts a ZooKeeper server holding the nodes given as path, data pairs. */
	static TestingServer zk(String... pathData) throws Exception {
		TestingServer server = new TestingServer();
		try (CuratorFramework c = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100))) {
			c.start();
			for (int i = 0; i < pathData.length; i += 2)
				c.create().creatingParentsIfNeeded().forPath(pathData[i], pathData[i + 1].getBytes());
		}
		return server;
	}

	/**
	 * Serves dir's files: GET by URL path; POST by the form field filePath (the configuration
	 * server's GetFileByPath); GET .../GetProperties answers "p=1". Returns the base URL.
	 */
	static String http(Path dir) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			String p = x.getRequestURI().getPath().substring(1);
			if (x.getRequestMethod().equals("POST"))
				p = URLDecoder.decode(new String(x.getRequestBody().readAllBytes()).replaceAll("^filePath=|&$", ""), StandardCharsets.UTF_8);
			byte[] b = p.endsWith("/GetProperties") ? "p=1".getBytes() : Files.readAllBytes(dir.resolve(p));
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		return "http://127.0.0.1:" + s.getAddress().getPort();
	}

	static String read(InputStream is) throws IOException {
		return new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}
}
