/*
 * Runs Thrifty on a fixed protein sequence with the argument "PyJCScorr"; the test passes unless
 * runThrifty throws.
 */
package edu.pribelia.proteus.program.thrifty.test;

import edu.pribelia.proteus.program.thrifty.Thrifty;

import java.io.IOException;

import junit.framework.TestCase;

public class TestPreditor extends TestCase {
	public void test() throws IOException {
		Thrifty thrifty = new Thrifty();
		String sequence = "MDRVLSRADKERLLELLKLPRQLWGDFGRMQQAYKQQSLLLHPDKGGSHALMQELNSLWGTFKTEVYNLRMNLGGTGFQHHHHHH";
		thrifty.runThrifty(sequence, "PyJCScorr");
	}
}
