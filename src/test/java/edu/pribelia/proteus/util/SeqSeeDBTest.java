package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import junit.framework.TestCase;

/**
 * SeqSeeDB -num, -makePDB and -makeStructureDB on a gzipped SeqSee file named
 * by the seqsee_db key, written here in the working folder (target/work).
 */
public class SeqSeeDBTest extends TestCase {

	/**
	 * 20 residues: 9 H, 6 E (two of them written as B) and 5 C.
	 */
	public void testStatisticsAndExports() throws Exception {
		PrintStream file = new PrintStream(new GZIPOutputStream(new FileOutputStream("seqsee_test.db.gz")));
		file.println(">1aaaA");
		file.println("MKVLA GHHTE");
		file.println("HHHHH CCCBB");
		file.println(">1bbbA  # a comment");
		file.println("GSTWEKLLAA");
		file.println("CCEEEEHHHH");
		file.close();
		Config.getConfig().setStringValue("seqsee_db", "seqsee_test.db.gz");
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
		}
		String text = printed.toString();
		assertTrue(text, text.contains("Size = 2\nTotal number of residues = 20\n"
				+ "Helix = 0.45\nCoil = 0.25\nStrand = 0.3\n"));
		assertTrue(text, text.contains("DB is in nrPDB"));

		String nrPDB = new String(Files.readAllBytes(Paths.get("nrPDB")));
		assertTrue(nrPDB, nrPDB.contains(">1aaaA\nMKVLAGHHTE\n"));
		assertTrue(nrPDB, nrPDB.contains(">1bbbA\nGSTWEKLLAA\n"));
		String structures = new String(Files.readAllBytes(Paths.get("structures.db"))).toUpperCase();
		assertTrue(structures, structures.contains(">1AAAA\nHHHHHCCCEE\n"));
		assertTrue(structures, structures.contains(">1BBBA\nCCEEEEHHHH\n"));
	}
}
