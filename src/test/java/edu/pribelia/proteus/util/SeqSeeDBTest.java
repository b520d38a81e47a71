package edu.pribelia.proteus.util;

import static org.junit.Assert.assertTrue;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The sample SeqSee database (stubs/data/seqsee.db.gz, named by the seqsee_db key) as
 * SeqSeeDB -num reads it.
 */
public class SeqSeeDBTest {

	@Test
	public void numCountsTheSample() throws Exception {
		Config.getConfig().setStringValue("seqsee_db",
			new File(System.getProperty("basedir"), "stubs/data/seqsee.db.gz").getAbsolutePath());
		SeqSeeDB.releaseDB();	// another test may have loaded another file
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			SeqSeeDB.main(new String[] {"-num"});
		} finally {
			System.setOut(out);
		}
		String printed = text.toString();
		assertTrue(printed, printed.contains("Size = 4020\n"));
		assertTrue(printed, printed.contains("Total number of residues = 430115\n"));
		assertTrue(printed, printed.contains("Helix = 0.325"));
	}
}
