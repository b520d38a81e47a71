package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

/**
 * BlastRunner in each of its views, with the legacy BLAST commands of stubs/blast (over BLAST+)
 * under the blastall.command and blastpgp.command keys, against a FASTA database of three
 * sequences formatted with the formatdb command: HIT1 (the query with four substitutions), HIT2
 * (the query with GPG inserted after residue 40 and residues 66-68 left out) and an unrelated one.
 */
public class BlastRunnerTest extends TestCase {

	static final String QUERY = "MFPCDVENWCTHCDQQDIDVQCWEIWCWWPCICVFLQFVEWLVGEWWHNEVDWCYHSVQMRWRNLIGIDWLTSMRLYDETQGMFSQCDVW";
	static final String HIT1 = "MFPCDVENWCWHCDQQDIDVQCWEIWCWWPWICVFLQFVEWLVGEWWHNEWDWCYHSVQMRWRNLIGIDWWTSMRLYDETQGMFSQCDVW";
	static final String HIT2 = "MFPCDVENWCTHCDQQDIDVQCWEIWCWWPCICVFLQFVEGPGWLVGEWWHNEVDWCYHSVQMRWRNLDWLTSMRLYDETQGMFSQCDVW";
	static final String OTHER = "MMNYSWRDDKSDCLWRLPNARNGYESCHLFIPPSDGRPVKFQVKQNPIFDGFIIASWGKLAFQVNYWMFTYCRVPPPPESPCHDHRGEMY";
	static final String DB = "blastrunnertest.fa";

	protected void setUp() throws Exception {
		String stubs = new File("../../stubs/blast").getCanonicalPath();
		Config.getConfig().setStringValue("blastall.command", stubs + "/blastall");
		Config.getConfig().setStringValue("blastpgp.command", stubs + "/blastpgp");
		// runPSIBlast reads it even when the settings name the database
		Config.getConfig().setStringValue("blast.dbname", DB);
		FileWriter writer = new FileWriter(DB);
		writer.write(">HIT1\n" + HIT1 + "\n>HIT2\n" + HIT2 + "\n>OTHER\n" + OTHER + "\n");
		writer.close();
		assertEquals(0, Runtime.getRuntime().exec(stubs + "/formatdb -i " + DB).waitFor());
	}

	private BlastRunner run(BlastSettings.BLASTTYPE type, BlastSettings.ALIGNMENT_VIEW view) throws Exception {
		BlastSettings settings = new BlastSettings();
		settings.setSequence(ProteinTools.createProteinSequence(QUERY, "query"));
		settings.setBlastType(type);
		settings.setAlignmentView(view);
		settings.setDatabase(DB);
		settings.setEvalue(1.0E-7);
		BlastRunner runner = new BlastRunner(settings);
		runner.run();
		return runner;
	}

	private static Map<String, String> rows(List<GappedSequence> sequences) {
		Map<String, String> rows = new HashMap<String, String>();
		for (GappedSequence sequence : sequences) {
			rows.put(sequence.getName(), sequence.seqString());
		}
		return rows;
	}

	private static Set<String> names(List<Sequence> sequences) {
		Set<String> names = new HashSet<String>();
		for (Sequence sequence : sequences) {
			names.add(sequence.getName());
		}
		return names;
	}

	/** The -m 6 view of blastp as MyBlastParser reads it (TM homolog, homolog overlay). */
	public void testBlastpFlatView() throws Exception {
		List<GappedSequence> result = run(BlastSettings.BLASTTYPE.OWN_BLASTPARSER_BLASTP, null).getAlignedResult();

		Map<String, String> rows = rows(result);
		assertEquals(3, rows.size());
		assertEquals(QUERY.substring(0, 40) + "---" + QUERY.substring(40), rows.get("QUERY"));
		assertEquals(HIT1.substring(0, 40) + "---" + HIT1.substring(40), rows.get("HIT1"));
		assertEquals(HIT2.substring(0, 68) + "---" + HIT2.substring(68), rows.get("HIT2"));
		for (GappedSequence hit : result) {
			if (!hit.getName().equals("QUERY")) {
				assertTrue((Double) hit.getAnnotation().getProperty("e-value") < 1e-50);
				assertTrue((Integer) hit.getAnnotation().getProperty("score") > 100);
			}
		}
	}

	/** The -m6 view of PSI-BLAST, read by MyBlastParser in PSI mode from the last round. */
	public void testPsiBlastFlatView() throws Exception {
		BlastRunner runner = run(BlastSettings.BLASTTYPE.PSIBLAST, BlastSettings.ALIGNMENT_VIEW.BLUNT_ENDS);

		Map<String, String> rows = rows(runner.getAlignedResult());
		assertEquals(new HashSet<String>(Arrays.asList("QUERY", "HIT1", "HIT2")), rows.keySet());
		assertEquals(QUERY.substring(0, 40) + "---" + QUERY.substring(40), rows.get("QUERY"));
		assertEquals(HIT2.replace("-", ""), rows.get("HIT2").replace("-", ""));
		for (BlastRunner.OUTPUT_FILE_TYPE type : runner.getOutputFileMap().keySet()) {
			assertTrue(type.toString(), new File(runner.getOutputFileMap().get(type)).length() > 0);
		}
		runner.cleanupTempFiles();
	}

	/** The default pairwise report of blastp (BlastLikeSAXParser) and PSI-BLAST's XML view. */
	public void testBioJavaViews() throws Exception {
		Set<String> expected = new HashSet<String>(Arrays.asList("HIT1", "HIT2"));
		List<Sequence> hits = run(BlastSettings.BLASTTYPE.BLASTP, null).getUnalignedResult();
		assertEquals(expected, names(hits));
		assertTrue((Double) hits.get(0).getAnnotation().getProperty("e-value") < 1e-50);

		BlastRunner runner = run(BlastSettings.BLASTTYPE.PSIBLAST, BlastSettings.ALIGNMENT_VIEW.XML);
		assertEquals(expected, names(runner.getUnalignedResult()));
		runner.cleanupTempFiles();
	}
}
