package edu.pribelia.proteus.program.hmmpfam;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.ParseException;

import junit.framework.TestCase;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

/**
 * HMMPFamRunner's reading of hmmpfam (HMMER 2) output: the cleavage site is the seq-t column of
 * the hit in "Parsed for domains", none when there is no hit.
 */
public class HMMPFamReaderTest extends TestCase {

	private static final String HEAD = "Query sequence: TEST\n\n"
		+ "Scores for sequence family classification (score includes all domains):\n"
		+ "Model                 Description                       Score    E-value  N\n"
		+ "--------              -----------                       -----    ------- ---\n";

	private static final String DOMAINS = "\nParsed for domains:\n"
		+ "Model                 Domain  seq-f seq-t    hmm-f hmm-t      score  E-value\n"
		+ "--------              ------- ----- -----    ----- -----      -----  -------\n";

	/** Reads the output as HMMPFamRunner does: through a BufferedReader. */
	private Integer read(String output) throws Exception {
		Sequence seq = ProteinTools.createProteinSequence(
			"VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK", "TEST");
		return new HMMPFamReader().parseSignalOutput(seq, new BufferedReader(new StringReader(output)));
	}

	public void testHitGivesSeqT() throws Exception {
		// the score table's row has other numbers: only the domain row's seq-t counts
		String output = HEAD
			+ "GRAM+SIG.reduc.subseq                                    -2.5       0.15   1\n"
			+ DOMAINS
			+ "GRAM+SIG.reduc.subseq   1/1      11    43 ..     1    35 []    -2.5     0.15\n\n//\n";
		assertEquals(Integer.valueOf(43), read(output));
	}

	public void testNoHitGivesNull() throws Exception {
		String output = HEAD + "        [no hits above thresholds]\n"
			+ DOMAINS + "        [no hits above thresholds]\n\n//\n";
		assertNull(read(output));
	}

	/** Output cut off before the domain table (hmmpfam killed at its timeout). */
	public void testCutOutputIsAParseError() throws Exception {
		try {
			read(HEAD);
			fail("no ParseException");
		} catch (ParseException e) {
			// expected
		}
	}
}
