package edu.pribelia.proteus.program.transsec;

import static org.junit.Assert.assertEquals;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.SeqSeeDB;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;

/**
 * A chain of the sample data (stubs/data) searched against its PDB BLAST database (nrPDB, made
 * with the formatdb stand-in) with the blastall stand-in: HomologCombiner finds the chain itself
 * and takes its structure from the SeqSee database.
 */
public class HomologCombinerTest {

	@Test
	public void findsTheChainAndItsSeqSeeStructure() throws Exception {
		File data = new File(System.getProperty("basedir"), "stubs/data");
		String blast = new File(System.getProperty("basedir"), "stubs/blast").getAbsolutePath();
		Files.copy(new File(data, "nrPDB").toPath(), Paths.get("nrPDB"), StandardCopyOption.REPLACE_EXISTING);
		assertEquals(0, Runtime.getRuntime().exec(blast + "/formatdb -i nrPDB").waitFor());
		Config config = Config.getConfig();
		config.setStringValue("blastall.command", blast + "/blastall");
		config.setStringValue("PDB", "nrPDB");
		config.setStringValue("seqsee_db", new File(data, "seqsee.db.gz").getPath());
		config.setStringValue("TMPDB", new File(data, "seqsee_pdbtm.db").getPath());
		SeqSeeDB.releaseDB();	// another test may have loaded another file

		StructureAnnotatedSequence chain = (StructureAnnotatedSequence) SeqSeeDB.getInstance().getSequence("1CRNA");
		String residues = chain.seqString();
		char[] coil = new char[residues.length()];
		char[] scores = new char[residues.length()];
		Arrays.fill(coil, 'C');
		Arrays.fill(scores, '5');
		ScoreAnnotatedSequence query = new ScoreAnnotatedSequence(residues, new String(coil), "query", new String(scores));
		HomologCombiner combiner = HomologCombiner.getInstance();
		combiner.setLogger(new PersistentProteusLogger());
		ScoreAnnotatedSequence result = combiner.searchAndOverlayHomolog(query, null);

		assertEquals("1CRNA", result.getAnnotation().getProperty("homolog"));
		assertEquals(chain.getStructureAnnotation().seqString(), result.getStructureAnnotation().seqString());
		// the homolog's structure keeps its own confidence, not the query's lower one
		assertEquals(new String(scores).replace('5', '9'), result.getScoresAsStr());
	}
}
