/*
 * Exercises Tag2Value loading against files written into a JUnit temporary directory. Resource
 * lists whose entries use an unknown prefix or name a missing file must report false, and so must
 * an opener that finds no file. An EEA_HOME value containing dollar signs and backslashes must be
 * put into a path exactly as written.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Tag2ValueTest {
	@TempDir
	Path dir;

	@Test
	void listWithUnknownPrefixOrFailingEntryOrMissingFileIsFalse() throws Exception {
		// Fixtures.files takes name and content pairs. missing.txt fails on its second entry and
		// missingFirst.txt on its first, so a failing entry in either position is covered.
		Fixtures.files(dir, "a.properties", "a=1\n", "unknown.txt", "HTTP:  \"a.properties\"\n",
				"missing.txt", "sameAsParent:  \"a.properties\"\nsameAsParent:  \"none.properties\"\n",
				"missingFirst.txt", "sameAsParent:  \"none.properties\"\nsameAsParent:  \"a.properties\"\n");
		Tag2Value tv = new Tag2Value();
		assertFalse(tv.loadFromListOfResourcesInFile(dir.resolve("unknown.txt").toFile()));
		assertFalse(tv.loadFromListOfResourcesInFile(dir.resolve("missing.txt").toFile()));
		assertFalse(tv.loadFromListOfResourcesInFile(dir.resolve("missingFirst.txt").toFile()));
		// a file the opener does not find (null stream) is a failed load, so init takes its fallback
		assertFalse(tv.loadFromExternalInterface(new ExternalFileOpenURL(dir.toUri().toURL()), "none.properties"));
	}

	@Test
	void homeWithDollarOrBackslashIsTakenLiterally() throws Exception {
		Fixtures.files(dir, "h$1\\x/a.properties", "a=1\n");
		Tag2Value tv = new Tag2Value();
		// $1 and a backslash are special in a java.util.regex replacement string, yet the load
		// must still find the file under the literal directory name.
		tv.setProperty("EEA_HOME", dir.resolve("h$1\\x").toString());
		assertTrue(tv.loadFromFile("${EEA_HOME}/a.properties"));
		assertEquals("1", tv.getProperty("a"));
	}
}
