package edu.pribelia.proteus;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

import junit.framework.TestCase;

/**
 * Setup's questions for the databases: a path that doesn't exist is refused and asked for again,
 * and when the answers run out Setup gives up.
 */
public class SetupTest extends TestCase {

	public void testMissingDatabaseIsAskedForAgain() throws Exception {
		// loaded before Setup names its defaults file, which the tests' shared settings don't use
		Config config = Config.getConfig();
		config.setStringValue("blast.dbname", "");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final String existing = new File(System.getProperty("basedir"), "pom.xml").getAbsolutePath();
		// answers by the question last printed: any file for a BLAST program not on the PATH, a
		// missing file for the NR database, then the end of the input
		BufferedReader answers = new BufferedReader(new StringReader("")) {
			public String readLine() {
				String asked = out.toString();
				if (asked.endsWith("Where is it?\n")) {
					return existing;
				}
				return asked.contains("does not exist") ? null : "no/such/nr.fa";
			}
		};
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		boolean finished;
		try {
			finished = Setup.doSetup(answers);
		} finally {
			System.setOut(stdout);
			Config.setConfigFile(Config.DEFAULT_FILE);
		}
		String asked = out.toString();
		System.out.print(asked);

		assertFalse(finished);
		assertTrue(asked.contains("Where is the NR database located  []? "));
		assertTrue(asked.contains("That file does not exist or is a directory."));
		assertTrue(asked.contains("Where is the NR database located  [no/such/nr.fa]? "));
		assertFalse(asked.contains("PDB structure database"));
	}
}
