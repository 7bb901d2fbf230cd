/*
 * Checks where a ConfigurationManager subclass takes its values. A command-line option wins over
 * the module file under ceaRoot, found at mod/config/mod.properties. The defaults inside the jar
 * are used only with the ceaRoot constructor or in debug mode. File keys carry the module prefix
 * "mod.", while getProperty takes the bare key. A missing module directory throws.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationManagerTest {
	@TempDir
	Path root;

	/**
	 * The minimal module: option a/alpha with a value, module "mod", properties file
	 * mod.properties.
	 */
	static class Module extends ConfigurationManager {
		Module(String[] args) { super(args); }
		Module(String ceaRoot) { super(ceaRoot); }
		public Options getOptions() { return new Options().addOption("a", "alpha", true, "a"); }
		public String getModuleName() { return "mod"; }
		public String getModulePropertiesFileName() { return "mod.properties"; }
	}

	@Test
	void optionThenModuleFileThenJarDefaultsOnlyInDebug() throws Exception {
		Fixtures.files(root, "mod/config/mod.properties", "mod.a=file\nmod.b=file\n");
		// the ceaRoot constructor keeps the jar defaults
		assertEquals("jar", new Module(root.toString()).getProperty("c"));
		System.setProperty("ceaRoot", root.toString());
		// --alpha sets a to "cmd", overriding mod.a=file from the file.
		Module m = new Module(new String[] { "--alpha", "cmd" });
		assertEquals("cmd", m.getProperty("a"));
		assertEquals("file", m.getProperty("b"));
		// The jar's mod.c is not loaded when ceaRoot comes from the system property.
		assertNull(m.getProperty("c"));
		assertEquals("mod.a=file\nmod.b=file\n", Fixtures.read(m.getInputStream("mod.properties")));

		System.clearProperty("ceaRoot");
		// With no ceaRoot and debug on, the jar's copy of mod.properties is used, for both
		// properties and getInputStream.
		System.setProperty("debug", "true");
		m = new Module(new String[0]);
		assertEquals("jar", m.getProperty("c"));
		assertEquals("mod.c=jar\n", Fixtures.read(m.getInputStream("mod.properties")));

		// moduleConfigDir names the config directory itself, so mod/config is not appended.
		System.setProperty("moduleConfigDir", root.resolve("mod/config").toString());
		assertEquals("file", new Module(new String[0]).getProperty("a"));
	}

	@Test
	void missingDirectoryThrows() {
		assertThrows(ConfigurationManagerException.class, () -> new Module(root.resolve("none").toString()));
		// The temp root is empty here, so mod/config does not exist under it.
		assertThrows(ConfigurationManagerException.class, () -> new Module(root.toString()));
	}
}
