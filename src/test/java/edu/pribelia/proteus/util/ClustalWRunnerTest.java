/*
 * Runs ClustalWRunner with the real clustalw on three sequences and checks each aligned row. It
 * then points the command at a path that cannot start and checks that the runner finishes with no
 * alignment and stores none.
 */
package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.Config;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

/**
 * ClustalWRunner with the real clustalw (the command under the clustalw.command key, as Setup
 * writes it when clustalw is on the PATH).
 */
public class ClustalWRunnerTest extends TestCase {

	/**
	 * QUERY is HEAD, TAIL and an end piece; OTHER puts 'AA' between HEAD and TAIL; THIRD has the
	 * 'AA' but no end piece, so the gaps fall in known places.
	 */
	static final String HEAD = "MNIFEMLRIDEGLRLKIYKDTEGYYTIGIGHLLTKSPSLNAAKS";
	static final String TAIL = "ELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAKLKPV";

	public void testAlignsThreeSequences() throws Exception {
		Config.getConfig().setStringValue("clustalw.command", "clustalw");
		List<Sequence> sequences = new ArrayList<Sequence>();
		sequences.add(ProteinTools.createProteinSequence(HEAD + TAIL + "YDSLDAVR", "QUERY"));
		sequences.add(ProteinTools.createProteinSequence(HEAD + "AA" + TAIL + "YDSLDAVR", "OTHER"));
		sequences.add(ProteinTools.createProteinSequence(HEAD + "AA" + TAIL, "THIRD"));
		// The query is passed alone and also as the first sequence of the list.
		ClustalWRunner runner = new ClustalWRunner(sequences.get(0), sequences);
		runner.run();

		Alignment alignment = runner.getAlignment();
		assertEquals(3, alignment.getLabels().size());
		// inner gaps print '-', gaps at an end '~'
		assertEquals(HEAD + "--" + TAIL + "YDSLDAVR", alignment.symbolListForLabel("QUERY").seqString());
		assertEquals(HEAD + "AA" + TAIL + "YDSLDAVR", alignment.symbolListForLabel("OTHER").seqString());
		// THIRD lacks the eight end residues, so its row ends in eight '~'.
		assertEquals(HEAD + "AA" + TAIL + "~~~~~~~~", alignment.symbolListForLabel("THIRD").seqString());
	}

	/** A ClustalW that can't be started gives no alignment, and none is stored for the query. */
	public void testFailedRunStoresNothing() throws Exception {
		// The value that setStringValue returns is put back in the finally block, so the broken
		// command does not stay in the shared config.
		String command = Config.getConfig().setStringValue("clustalw.command", "none/clustalw");
		List<Sequence> sequences = new ArrayList<Sequence>();
		sequences.add(ProteinTools.createProteinSequence(HEAD + TAIL, "NOCLUSTALW"));
		ClustalWRunner runner = new ClustalWRunner(sequences.get(0), sequences);
		runner.setAddToDB(true);
		try {
			runner.run();
		} finally {
			Config.getConfig().setStringValue("clustalw.command", command);
		}
		// A failed start still leaves the runner finished.
		assertTrue(runner.isFinished());
		assertFalse(AlignmentDB.getInstance().contains(sequences.get(0)));
		try {
			runner.getAlignment();
			fail("an alignment without ClustalW");
		} catch (ProcessNotCompleteException e) {
		}
	}
}
