package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;

import junit.framework.TestCase;

/**
 * Scores of a prediction as the stores read them back (structure and score strings); in this
 * package to see PredictionScore's coil, helix and strand.
 */
public class ScoreAnnotatedSequenceTest extends TestCase {

	public void testScoreStringsFillTheSlotOfTheirStructure() throws Exception {
		ScoreAnnotatedSequence prediction = new ScoreAnnotatedSequence("MKVL", "CHET", "pred", "5678");
		assertEquals(0.5, prediction.getScore(1).coil, 0.0);
		assertEquals(0.6, prediction.getScore(2).helix, 0.0);
		assertEquals(0.7, prediction.getScore(3).strand, 0.0);

		// the T position has no score, in the copy as in the original
		ScoreAnnotatedSequence copy = prediction.clone();
		assertEquals("CHET", copy.getStructureAnnotation().seqString().toUpperCase());
		assertEquals(0.6, copy.getScore(2).helix, 0.0);
		assertNull(copy.getScores()[3]);
	}
}
