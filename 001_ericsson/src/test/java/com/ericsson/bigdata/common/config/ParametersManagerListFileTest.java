/*
 * Calls ParametersManager.init on a home directory whose
 * aggregator/config/ParametersManager_List.txt lists one entry of each kind. FILE, ClassPath,
 * JarPath, URL and sameAsParent sources must each add their properties. Keys with the module
 * prefix "aggregator." are read back without it.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParametersManagerListFileTest {
	@TempDir
	Path home;

	@Test
	void listFileLoadsEveryEntryKind() throws Exception {
		// ${EEA_HOME} in the FILE entry stands for home. cp.properties and /mod.properties are
		// read from the test classpath and jar, not from home.
		Fixtures.files(home, "f.properties", "f=1\nk=plain\n", "u.properties", "u=1\n",
				"aggregator/config/s.properties", "s=1\naggregator.k=prefixed\n",
				"aggregator/config/ParametersManager_List.txt", "# comment\nFILE:  \"${EEA_HOME}/f.properties\"\n"
						+ "ClassPath:  \"cp.properties\"\nJarPath:  \"/mod.properties\"\n"
						+ "URL:  \"" + home.resolve("u.properties").toUri() + "\"\nsameAsParent:  \"s.properties\"\n");
		// an absolute home on Mac OS X makes a file URL without a host, as elsewhere
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Mac OS X");
		try {
			ParametersManager.init(home.toString(), "aggregator");
		} finally {
			// os.name is put back so later tests see the real system.
			System.setProperty("os.name", os);
		}
		for (String k : new String[] { "f", "cp", "u", "s" })
			assertEquals("1", ParametersManager.getProperty(k), k);
		// mod.c from the jar keeps its full key, since it has no aggregator prefix.
		assertEquals("jar", ParametersManager.getProperty("mod.c"));
		// The prefixed aggregator.k wins over the plain k=plain from f.properties.
		assertEquals("prefixed", ParametersManager.getProperty("k"));
		ParametersManager.setProperty("n", "set");
		assertEquals("set", ParametersManager.getProperty("n"));
		// openStream resolves the name in aggregator/config, the list file's directory.
		assertEquals("s=1\naggregator.k=prefixed\n", Fixtures.read(ParametersManager.getExternalFileOpenIF().openStream("s.properties")));
	}
}
