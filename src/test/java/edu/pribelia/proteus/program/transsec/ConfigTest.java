/*
 * Loads a config under its own name and file, adds a value and writes it back, then checks that
 * the named file holds both values and that the default file is left alone.
 */
package edu.pribelia.proteus.program.transsec;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

/**
 * A config obtained by name (as the homology modelling's config/homodeller.xml) written back.
 */
public class ConfigTest extends TestCase {

	public void testNamedConfigIsWrittenToItsOwnFile() throws Exception {
		File named = new File("configtest.xml");
		Files.write(named.toPath(), "<config><param name=\"a\" value=\"1\"/></config>".getBytes());
		File defaults = new File(Config.DEFAULT_FILE);
		long before = defaults.lastModified();	// 0 while there is none
		Config config = Config.getConfig("CONFIGTEST", named.getPath());
		config.setStringValue("b", "2");
		config.writeConfig();

		// An unchanged timestamp shows that writeConfig did not touch the default file.
		assertEquals(before, defaults.lastModified());
		String written = new String(Files.readAllBytes(named.toPath()));
		assertTrue(written, written.contains("name=\"a\" value=\"1\""));
		assertTrue(written, written.contains("name=\"b\" value=\"2\""));
	}
}
