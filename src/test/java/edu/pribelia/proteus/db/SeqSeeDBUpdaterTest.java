package edu.pribelia.proteus.db;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.StructureDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * SeqSeeDBUpdater on a seqsee.db in the working folder (target/work), with the
 * XAlign stand-in (stubs/src/xalign/run_xalign) as the xalign.command key names it.
 */
public class SeqSeeDBUpdaterTest extends TestCase {

	private static final String A = "MKVLAGHHTEGSTWEKLLAAPQRSTVWYDNFCIKLMNPQR";

	/**
	 * 1bbbA differs from 1aaaA in one residue of 40 (97.5% identical) and is
	 * dropped; 1cccA is unrelated and stays.
	 */
	public void testWritesTheReducedDB() throws Exception {
		Config.getConfig().setStringValue("xalign.command",
			new File(System.getProperty("basedir"), "stubs/src/xalign/run_xalign").getAbsolutePath());
		PrintStream file = new PrintStream(new FileOutputStream("seqsee.db"));
		String[][] records = { { "1aaaA", A }, { "1bbbA", A.replace("PQRST", "PQKST") },
				{ "1cccA", "GDDSWPEYHCRRNGQFMAEEVLTKGYSDAIHWGAEKTLCD" } };
		for (String[] record : records) {
			file.println(">" + record[0]);
			file.println(record[1]);
			file.println("CCHHHHHHHHCCCEEEEECCCCCCHHHHHHHHHHHCCEEC");
		}
		file.close();
		new File("newSeqSee.db").delete();

		SeqSeeDBUpdater.main(new String[0]);

		StructureDB reduced = new StructureDB("newSeqSee.db");
		assertEquals(2, reduced.size());
		assertEquals(A, reduced.getSequence("1aaaA").seqString());
		assertTrue(reduced.containsSequence("1cccA"));
		assertFalse(reduced.containsSequence("1bbbA"));
	}
}
