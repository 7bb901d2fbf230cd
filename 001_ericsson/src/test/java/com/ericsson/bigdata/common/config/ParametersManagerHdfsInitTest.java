/*
 * Writes a parameter list and two property files to the local file system through HDFSoutput. Then
 * initThruHDFS reads the list from that directory URI. The HDFS entry is a full URI, and the
 * sameAsParent entry is resolved in the list's own directory.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParametersManagerHdfsInitTest {
	@TempDir
	Path dir;

	@Test
	void initThruHdfsOfFilesWrittenByHdfsOutput() throws Exception {
		String d = "file://" + dir;
		String[] files = { "ParametersManager_List.txt", "HDFS:  \"" + d + "/h.properties\"\nsameAsParent:  \"s.properties\"\n",
				"h.properties", "h=1\n", "s.properties", "s=1\n" };
		HDFSoutput out = new HDFSoutput("file:///");
		for (int i = 0; i < files.length; i += 2)
			try (OutputStream os = out.getOutputStreamByPath(d + "/" + files[i])) {
				os.write(files[i + 1].getBytes());
			}
		// getExternalFileOpenIF is then bound to d, so openStream takes names relative to it.
		ParametersManager.initThruHDFS("/cea", d, null);
		assertEquals("1", ParametersManager.getProperty("h"));
		assertEquals("1", ParametersManager.getProperty("s"));
		assertEquals("s=1\n", Fixtures.read(ParametersManager.getExternalFileOpenIF().openStream("s.properties")));
	}
}
