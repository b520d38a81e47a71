package edu.pribelia.proteus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.biojava.bio.seq.Sequence;
import org.junit.Test;

/**
 * The sample SeqSee database (stubs/data/seqsee.db.gz, named by the seqsee_db key) as
 * SeqSeeDB -num reads it; -num, -makePDB and -makeStructureDB on a small gzipped SeqSee file
 * written in the working folder (target/work).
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

	/** The training and evaluation draws at a random step: with an interval of 1 the step is 1. */
	@Test
	public void evaluationSetAtARandomStep() throws Exception {
		Config.getConfig().setStringValue("seqsee_db",
			new File(System.getProperty("basedir"), "stubs/data/seqsee.db.gz").getAbsolutePath());
		SeqSeeDB.releaseDB();
		SeqSeeDB db = SeqSeeDB.getInstance();
		List<?> set = db.getEvaluationSet2(3, 10, 100, 1);
		assertEquals(3, set.size());
		assertEquals(db.getSequence(12).getName(), ((Sequence) set.get(2)).getName());
	}

	/**
	 * 20 residues: 9 H, 6 E (two of them written as B) and 5 C.
	 */
	@Test
	public void statisticsAndExports() throws Exception {
		PrintStream file = new PrintStream(new GZIPOutputStream(new FileOutputStream("seqsee_test.db.gz")));
		file.println(">1aaaA");
		file.println("MKVLA GHHTE");
		file.println("HHHHH CCCBB");
		file.println(">1bbbA  # a comment");
		file.println("GSTWEKLLAA");
		file.println("CCEEEEHHHH");
		file.close();
		String before = Config.getConfig().setStringValue("seqsee_db", "seqsee_test.db.gz");
		SeqSeeDB.releaseDB();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed));
			SeqSeeDB.main(new String[] { "-num" });
			SeqSeeDB.releaseDB();	// as a new run: -num leaves the shared cursor at the end
			SeqSeeDB.main(new String[] { "-makePDB" });
			SeqSeeDB.main(new String[] { "-makeStructureDB" });
		} finally {
			System.setOut(out);
			SeqSeeDB.releaseDB();
			if (before != null)
				Config.getConfig().setStringValue("seqsee_db", before);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("Size = 2\n"));
		assertTrue(text, text.contains("Total number of residues = 20\nHelix = 0.45\nCoil = 0.25\nStrand = 0.3\n"));
		assertTrue(text, text.contains("DB is in nrPDB"));

		String nrPDB = new String(Files.readAllBytes(Paths.get("nrPDB")));
		assertTrue(nrPDB, nrPDB.contains(">1aaaA\nMKVLAGHHTE\n"));
		assertTrue(nrPDB, nrPDB.contains(">1bbbA\nGSTWEKLLAA\n"));
		String structures = new String(Files.readAllBytes(Paths.get("structures.db"))).toUpperCase();
		assertTrue(structures, structures.contains(">1AAAA\nHHHHHCCCEE\n"));
		assertTrue(structures, structures.contains(">1BBBA\nCCEEEEHHHH\n"));
	}
}
