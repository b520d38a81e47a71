package edu.pribelia.proteus.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * The Q3/SOV calculator (ProteusTools -q3) on pairs scored by hand.
 */
public class ProteusToolsScoreTest extends TestCase {

	/**
	 * HHHHCCCEEE against HHH-CCCEEE ('-' is read as coil): 9 of 10 positions
	 * match, Q3 0.9. SOV: H (3+1)*4/4, C (3+1)*3/4, E (3+0)*3/3, 10 over 10.
	 */
	public void testQ3CommandReadsTwoLines() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream("HHHHCCCEEE\nHHH-CCCEEE\n".getBytes()));
			System.setOut(new PrintStream(printed));
			ProteusTools.main(new String[] { "-q3" });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("Q3 Score: 0.9\n"));
		assertTrue(text, text.contains("SOV Score: 1.0\n"));
	}

	/**
	 * One helix of 6 split in two by the prediction: each piece gives
	 * (2+1)*6/6 = 3, and the second overlap adds 6 to the normaliser, so SOV is
	 * 6/12; Q3 is 4/6.
	 */
	public void testSplitSegmentCountsItsLengthAgain() {
		assertEquals(0.5, ProteusTools.sovScore(ProteusTools.createStructure("HHHHHH"),
				ProteusTools.createStructure("HHCCHH")), 1e-9);
		assertEquals(4.0 / 6, ProteusTools.q3Score(ProteusTools.createStructure("HHHHHH"),
				ProteusTools.createStructure("HHCCHH")), 1e-9);
	}
}
