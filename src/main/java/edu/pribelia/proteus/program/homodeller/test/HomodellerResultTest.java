package edu.pribelia.proteus.program.homodeller.test;

import edu.pribelia.proteus.program.homodeller.HomodellerImpl.HomodellerOutputResult;
import edu.pribelia.proteus.program.homodeller.HomodellerImpl.HomodellerOutputResult.TECHNIQUE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

/**
 * Each case gives the order Collections.sort must produce from compareTo, passing the results to
 * checkResult from first to last.
 */
public class HomodellerResultTest extends TestCase {

	/**
	 * Asserts that result1 sorts strictly before result2 whichever is inserted first, and that
	 * compareTo is antisymmetric.
	 */
	private void checkResult(HomodellerOutputResult result1,
			HomodellerOutputResult result2) {
		// Check sanity
		assertNotSame(result1, result2);

		// Check sorting
		List<HomodellerOutputResult> results = new ArrayList<HomodellerOutputResult>();
		results.add(result1);
		results.add(result2);

		Collections.sort(results);
		assertEquals(results.get(0), result1);
		assertEquals(results.get(1), result2);

		// Check sorting with the reverse order to make sure
		// the original order isn't messing things up
		results.clear();
		// Collections.sort is stable, so a compareTo that returned 0 would keep the insertion
		// order and pass the first check by accident; inserting in reverse catches that.
		results.add(result2);
		results.add(result1);
		Collections.sort(results);
		assertEquals(results.get(0), result1);
		assertEquals(results.get(1), result2);

		// Also verify the result must be of higher value
		assertTrue(result1.compareTo(result2) < 0);
		assertTrue(result2.compareTo(result1) > 0);
		// signum reduces each comparison to -1, 0 or 1, so the two calls must have opposite signs
		// whatever their magnitudes.
		assertTrue(Math.signum(result1.compareTo(result2)) == -Math
				.signum(result2.compareTo(result1)));
	}

	/**
	 * Same checks for three results that must sort as result1, result2, result3.
	 */
	private void checkResult(HomodellerOutputResult result1,
			HomodellerOutputResult result2, HomodellerOutputResult result3) {
		// Check sanity
		assertNotSame(result1, result2);
		assertNotSame(result1, result3);
		assertNotSame(result2, result3);

		// Check sorting
		List<HomodellerOutputResult> results = new ArrayList<HomodellerOutputResult>();
		results.add(result1);
		results.add(result2);
		results.add(result3);

		Collections.sort(results);
		assertEquals(results.get(0), result1);
		assertEquals(results.get(1), result2);
		assertEquals(results.get(2), result3);

		// Check sorting with the reverse order to make sure
		// the original order isn't messing things up
		results.clear();
		// Starting from result2, result3, result1 leaves no element in its final place, so the
		// sort has to move all three.
		results.add(result2);
		results.add(result3);
		results.add(result1);
		Collections.sort(results);
		assertEquals(results.get(0), result1);
		assertEquals(results.get(1), result2);
		assertEquals(results.get(2), result3);

		// Also verify the result must be of higher value
		assertTrue(result1.compareTo(result2) < 0);
		assertTrue(result2.compareTo(result1) > 0);
		assertTrue(Math.signum(result1.compareTo(result2)) == -Math
				.signum(result2.compareTo(result1)));
		// Transitivity: if result1 precedes result2 and result2 precedes result3, result1 must
		// also precede result3.
		if (result1.compareTo(result2) < 0 && result2.compareTo(result3) < 0) {
			assertTrue(result1.compareTo(result3) < 0);
		}
	}

	public void testResultSorting1() {
		// Use the percent identity to determine the better result
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.95;
		r1.hasLigand = true;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.50;
		r2.hasLigand = false;

		checkResult(r2, r1);
	}

	public void testResultSorting1A() {
		// Use the percent identity to determine the better result
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.80;
		r1.hasLigand = true;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.50;
		r2.hasLigand = false;

		checkResult(r2, r1);
	}

	public void testResultSorting1B() {
		// The low-similarity templates should all be grouped together
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.95;
		r1.hasLigand = true;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.40;
		r2.hasLigand = false;

		// Differs from testResultSorting1 only in r2 dropping from 0.50 to 0.40, and the expected
		// order flips.
		checkResult(r1, r2);
	}

	public void testResultSorting2() {
		// Use the percent identity to determine the better result
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.50;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.95;

		checkResult(r2, r1);
	}

	public void testResultSorting2A() {
		// Use the percent identity to determine the better result
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.90;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.95;

		checkResult(r2, r1);
	}

	public void testResultSorting3() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.50;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.95;
		r2.technique = TECHNIQUE.XRAY;

		checkResult(r2, r1);
	}

	public void testResultSorting4() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.80;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.95;
		r2.technique = TECHNIQUE.XRAY;

		checkResult(r2, r1);
	}

	public void testResultSorting5() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.80;
		r1.technique = TECHNIQUE.XRAY;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.95;
		r2.technique = TECHNIQUE.NMR;

		// With the techniques swapped from testResultSorting4, the 0.80 XRAY result is now
		// expected ahead of the 0.95 NMR one.
		checkResult(r1, r2);
	}

	public void testResultSorting6() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.55;
		r1.technique = TECHNIQUE.XRAY;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.95;
		r2.technique = TECHNIQUE.NMR;

		// At 0.55 against 0.95 the NMR result is expected first, unlike the 0.80 against 0.95 case
		// in testResultSorting5.
		checkResult(r2, r1);
	}

	public void testResultSorting7() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.55;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.75;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = 0.95;

		checkResult(r3, r2, r1);
	}

	public void testResultSorting8() {
		// The experimental technique should not affect the sorting order :(
		// As long as the percent identity resolves it
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.55;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.80;
		r2.technique = TECHNIQUE.XRAY;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = 0.95;
		r3.technique = TECHNIQUE.NMR;

		checkResult(r2, r3, r1);
	}

	public void testResultSorting9() {
		// The experimental technique should not affect the sorting order :(
		// As long as the percent identity resolves it
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.55;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.60;
		r2.technique = TECHNIQUE.XRAY;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = 0.95;
		r3.technique = TECHNIQUE.NMR;

		checkResult(r3, r2, r1);
	}

	public void testResultSorting10() {
		// The experimental technique should not affect the sorting order :(
		// As long as the percent identity resolves it
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.75;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.60;
		r2.technique = TECHNIQUE.XRAY;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = 0.95;
		r3.technique = TECHNIQUE.NMR;

		// Expects the 0.60 XRAY result ahead of the 0.75 NMR one, while the 0.95 NMR result still
		// comes first.
		checkResult(r3, r2, r1);
	}

	public void testResultSorting11() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.75;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.60;
		r2.technique = TECHNIQUE.XRAY;
		r2.hasLigand = true;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = 0.95;
		r3.technique = TECHNIQUE.NMR;
		r3.hasLigand = true;

		// r1, the only result without a ligand, is expected first even though r3 has the higher
		// similarity.
		checkResult(r1, r3, r2);
	}

	public void testResultSorting11A() {
		// Next the 3D technique shouldn't matter in a sense that the template
		// with
		// a ligand will always be ranked higher
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = 0.75;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = 0.60;
		r2.technique = TECHNIQUE.XRAY;
		r2.hasLigand = true;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = 0.95;
		r3.technique = TECHNIQUE.NMR;

		// Same as testResultSorting11 except that r3 has no ligand, which puts r3 first and the
		// ligand-bearing r2 last.
		checkResult(r3, r1, r2);
	}
}
