/*
 * Checks ClustalWRunner on pairs of protein sequences written in their expected aligned form,
 * where '-' marks a gap and '~' marks missing data. Each test passes both strings to run. That
 * method strips the marks, builds BioJava protein sequences labelled QUERY and OTHER, and aligns
 * them. It then requires each alignment row to match the original marked string character for
 * character.
 */
package edu.pribelia.proteus.util.test;

import edu.pribelia.proteus.util.ClustalWRunner;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;

/**
 * Tests the ClustalWRunner class via Junit
 */
public class ClustalWTest extends TestCase {

	public void test1() throws IllegalSymbolException {
		// single gap in the query sequence
		String seq1 = "MNIFEMLRIDEGLRLKIYKD"
			+ "TEGYYTIGIGHLLTKSPSLNAAKS--ELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAKLKPVYDSLDAVR";
		String seq2 = "MNIFEMLRIDEGLRLKIYKD"
			+ "TEGYYTIGIGHLLTKSPSLNAAKSAAELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAKLKPVYDSLDAVR";
		run(seq1, seq2);
	}

	public void test2() throws IllegalSymbolException {
		// missing data at end of the query sequence
		String seq1 = "MNIFEMLRIDEGLRLKIYKD"
			+ "TEGYYTIGIGHLLTKSPSLNAAKS--ELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAKLKPV~~~~~~~~";
		String seq2 = "MNIFEMLRIDEGLRLKIYKD"
			+ "TEGYYTIGIGHLLTKSPSLNAAKSAAELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAKLKPVYDSLDAVR";
		run(seq1, seq2);
	}

	public void test3() throws IllegalSymbolException {
		// bunch of gaps
		String seq1 = "MNIFE--RIDEGLRLKIYKD"
			+ "TEGYYTIGIGHLLTKSPSLNAAKS--ELDKAIGRNTNGVITKDEAEKLF"
			+ "NQDVDAAVRGILRNAKLKPVYDSLDAVR";
		String seq2 = "MNIFEMLRIDEGLRLKIYKD"
			+ "TEGYYTIGIG----KSPSLNAAKSAAELDKAIGRNTNGVITKDEAEKLF"
			+ "NQDVDAAVRGILRNAK---VYDSLDAVR";
		run(seq1, seq2);
	}

	/**
	 * Every '-' and '~' is removed first, so the aligner sees only residues. In test1, seq1 loses
	 * the two gap characters after AAKS and ends up two residues shorter than seq2.
	 */
	private void run(String seq1, String seq2) throws IllegalSymbolException {
		// run the test with the given sequences containing gaps or
		// missing data
		Sequence query = ProteinTools.createProteinSequence(
			seq1.replace("-", "").replace("~", ""), "QUERY");
		Sequence sequence2 = ProteinTools.createProteinSequence(
			seq2.replace("-", "").replace("~", ""), "OTHER");
		System.out.println(query.seqString());
		System.out.println(sequence2.seqString());

		List<Sequence> sequences = new ArrayList<Sequence>(2);
		// The query goes in first and is also passed to the runner on its own. The labels QUERY
		// and OTHER are what the assertions below use to look up rows.
		sequences.add(0, query);
		sequences.add(1, sequence2);
		ClustalWRunner runner = new ClustalWRunner(query, sequences);
		runner.run();
		Alignment alignment = runner.getAlignment();
		for (String s : alignment.getLabels()) {
			SymbolList symbolList = alignment.symbolListForLabel(s);
			System.out.println(symbolList.seqString());
		}
		// To pass, the aligner must put each gap and missing-data mark back at the exact positions
		// written in the test strings, so a gap of the right length in the wrong place still
		// fails.
		assertEquals(seq1, alignment.symbolListForLabel("QUERY").seqString());
		assertEquals(seq2, alignment.symbolListForLabel("OTHER").seqString());
	}
}
