package edu.pribelia.proteus.util.test;

import edu.pribelia.proteus.util.ProteusTools;

import java.io.File;
import java.io.IOException;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;

/**
 * Tests the ProteusTools methods
 */
public class FastaParserTest extends TestCase {
	public static Test suite() {
		return new TestSuite(FastaParserTest.class);
	}
	public static void main(String[] args) {
		TestRunner runner = new TestRunner();
		runner.doRun(suite());
	}
	
	/**
	 * Tests the parsing a fasta file for a sequence
	 * @throws BioException 
	 * @throws IOException 
	 */
	public void testParse() throws BioException, IOException {
		// No assertion. This passes whenever parsing does not throw, and the printout is for
		// inspection.
		List<Sequence> sequences = ProteusTools.parseFasta(new File("test/fastaParserTest"));
		
		for (Sequence s : sequences) {
			System.out.println(s.getName());
			System.out.println(s.seqString());
		}
	}
	/**
	 * Tests the parsing a fasta file containing one sequence
	 * @throws BioException 
	 * @throws IOException 
	 */
	public void testParse1Sequence() throws BioException, IOException {
		// Paths are relative to the working directory, so tests must run from the project root.
		List<Sequence> sequences = ProteusTools.parseFasta(new File("test/test1.fa"));
		
		for (Sequence s : sequences) {
			System.out.println(s.getName());
			System.out.println(s.seqString());
		}
		// test1.fa must hold exactly one record.
		assertEquals(1, sequences.size());
	}
}
