/*
 * JUnit 3 tests for the ProteusImpl command-line parser and for full pipeline runs. The parser
 * tests show that parseCommandLine returns null, rather than throwing, when no arguments are given
 * or an unknown -m value is used, and that the -m values map to MethodSettings constants. The
 * pipeline tests run ProteusImpl on FASTA files under test/ in the working directory, so they need
 * those files and the configured external programs. Most of them pass whenever no exception is
 * thrown. testOnlyTM alone asserts a predicted structure string.
 */
package edu.pribelia.proteus.program.test;

import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.MethodSettings;
import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.program.ProteusSettings;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.StructureDB;

import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

public class ProteusTests extends TestCase {

    /**
     * This method returns the whole test suite.
     */
    public static Test suite() {
	// The TestSuite constructor collects every public test* method of this class by reflection.
	return new TestSuite(ProteusTests.class);
    }

    /**
     * Use this to run the test suite through a text based test runner.
     */
    public static void main(String args[]) {
	TestRunner aRunner = new TestRunner();
	aRunner.doRun(suite());
    }

    public void testCommandLine() {
	String[] args = {};
	try {
	    JSAPResult jsapResult = ProteusImpl.parseCommandLine(args);
	    // An empty argument array yields null instead of an exception; the test fails only if
	    // parsing throws JSAPException.
	    assertNull(jsapResult);
	} catch (JSAPException e) {
	    fail();
	}
    }

    public void testCommandLine2() {
	// A single empty-string argument is also rejected with null.
	String[] args = { "" };
	try {
	    JSAPResult jsapResult = ProteusImpl.parseCommandLine(args);
	    assertNull(jsapResult);
	} catch (JSAPException e) {
	    fail();
	}
    }

    public void testCommandLine3() {
	// A lone input path is enough for a non-null result.
	String[] args = { "test/test1.fa" };
	try {
	    JSAPResult jsapResult = ProteusImpl.parseCommandLine(args);
	    assertNotNull(jsapResult);
	} catch (JSAPException e) {
	    fail();
	}
    }

    public void testCommandLine4() {
	String args = "-o proteus.out test/test1.fa";
	try {
	    JSAPResult jsapResult = ProteusImpl.parseCommandLine(args
		    .split("\\s+"));
	    assertNotNull(jsapResult);
	    // The value given with -o is stored under the id "output".
	    assertEquals(jsapResult.getString("output"), "proteus.out");
	} catch (JSAPException e) {
	    fail();
	}
    }

    public void testCommandLineMethod() {
	String args = "-m psipred -o proteus.out test/test1.fa";
	try {
	    JSAPResult jsapResult = ProteusImpl.parseCommandLine(args
		    .split("\\s+"));
	    assertNotNull(jsapResult);
	    MethodSettings method = ProteusImpl.getMethod(jsapResult);
	    // "-m psipred" maps to MethodSettings.PSIPRED.
	    assertEquals(method, MethodSettings.PSIPRED);
	} catch (JSAPException e) {
	    fail();
	}
    }

    public void testCommandLineMethod2() {
	String args = "-m jnet -o proteus.out test/test1.fa";

	try {
	    JSAPResult jsapResult = ProteusImpl.parseCommandLine(args
		    .split("\\s+"));
	    assertNotNull(jsapResult);
	    MethodSettings method = ProteusImpl.getMethod(jsapResult);
	    // "-m jnet" maps to MethodSettings.JNET.
	    assertEquals(method, MethodSettings.JNET);
	} catch (JSAPException e) {
	    fail();
	}
    }

    public void testCommandLineMethod3() {
	String args = "-m fast -o proteus.out test/test1.fa";

	try {
	    JSAPResult jsapResult = ProteusImpl.parseCommandLine(args
		    .split("\\s+"));
	    assertNotNull(jsapResult);
	    MethodSettings method = ProteusImpl.getMethod(jsapResult);
	    // "-m fast" maps to the combined PSIPRED_JNET setting.
	    assertEquals(method, MethodSettings.PSIPRED_JNET);
	} catch (JSAPException e) {
	    fail();
	}
    }

    public void testCommandLineMethod4() {
	String args = "-m asf -o proteus.out test/test1.fa";

	try {
	    JSAPResult jsapResult = ProteusImpl.parseCommandLine(args
		    .split("\\s+"));
	    // An unrecognized method name is rejected during parsing, which returns null rather than
	    // throwing.
	    assertNull(jsapResult);
	} catch (JSAPException e) {
	    fail();
	}
    }

    public void testProteus() throws JSAPException, BioException, IOException {
	String args = "-o proteus.out test/test1.fa";
	JSAPResult options = ProteusImpl.parseCommandLine(args.split("\\s+"));
	// Runs the whole pipeline with the default method on test/test1.fa; with no assertions, the
	// test passes if the run completes without exception.
	ProteusImpl.runFromCommandLine(options);
    }

    public void testFast() throws JSAPException, BioException, IOException {
	// The same end-to-end run with "-m fast" on test/test5.fa.
	String args = "-m fast -o proteus.out test/test5.fa";
	JSAPResult options = ProteusImpl.parseCommandLine(args.split("\\s+"));
	ProteusImpl.runFromCommandLine(options);
    }

    public void testReallyHardStructure() throws JSAPException, BioException,
	    IOException {
	String args = "-o proteus.out test/test5.fa";
	JSAPResult options = ProteusImpl.parseCommandLine(args.split("\\s+"));
	ProteusImpl.runFromCommandLine(options);
    }

    public void testReallyHardStructureOnlyTM() throws JSAPException,
	    BioException, IOException {
	// Adds -t to the options used in testReallyHardStructure, then reads back the first record
	// written to proteus.out.
	String args = "-o proteus.out -t test/test5.fa";
	JSAPResult options = ProteusImpl.parseCommandLine(args.split("\\s+"));
	ProteusImpl.runFromCommandLine(options);
	StructureDB db = new StructureDB("proteus.out");
	StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) db
		.getSequence(0);
	String expected = "CCCCCTTTTTTTTTTTTTTTTTTTTCCCCTTTTTTTTTTTTTTTTTTTTTTTCCCCCCCCCCCCCCCCCBBBBCCCCCCCCCCCCCCCCBBBBBBBCHHHHHCCCCCCCBBBBBBCTTTTTTTTTTTTTTTTTTTTTTTTTTCCCHHHHCCCCCCCCBBBBCCCHHHCCCCCCCCCCCTTTTTTTTTTTTTTTTTTTTTTTTTTTTCCCCTTTTTTTTTTTTTTTTTCTTTTTTCCCCCCCBBBHHHHHHHHHHHHHHHCCCCCCTTTTTTTTTTTTTTTTTTTTTTTTTTCCCCCCCCHHHHHHCCCHHHHHHHHHHHHHCCCCCCTTTTTTTTTTTTTTTTTTTTTTTTTCCCCCCCC";
	System.out.println("Observed: "
		+ sequence.getStructureAnnotation().seqString());
	// Observed and expected strings are only printed for comparison by eye; nothing is asserted.
	System.out.println("Expected: " + expected);
    }

    public void testOnlyTM() throws JSAPException, BioException, IOException {
	// Builds the query in memory and configures ProteusSettings directly, bypassing command-line
	// parsing.
	String sequenceStr = "MFINRWLFSTNHKDIGTLYLLFGAWAGMVGTALSLLIRAELGQPGTLLGDDQIYNVVVTAHAFVMIFFMVMPIMIGGFGNWLVPLMI";
	Sequence sequence = ProteinTools.createProteinSequence(sequenceStr,
		"TEST6");

	ProteusSettings settings = new ProteusSettings();
	settings.setRunOnlyTM(true);
	settings.setSequence(sequence);

	ProteusImpl proteus = new ProteusImpl(settings);
	proteus.run();
	PersistentProteusLogger logger = proteus.getLogger();
	// The run's logger stores intermediate results by name; this test checks the entry
	// "final_w_hom".
	ScoreAnnotatedSequence finalSequence = (ScoreAnnotatedSequence) logger
		.getLogObject("final_w_hom");
	// The annotation is upper-cased before comparison, so letter case in the predicted string does
	// not affect the result.
	assertEquals(finalSequence.getStructureAnnotation().seqString()
		.toUpperCase(),
		"CHHHHHCCCCCTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTCCCCCCCCCTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTC");
    }

    public void testMultiSequence() throws JSAPException, BioException,
	    IOException {
	// Runs with -t on a multi-record FASTA file and passes if no exception is thrown.
	String args = "-o proteus.out -t test/multi.fa";
	JSAPResult options = ProteusImpl.parseCommandLine(args.split("\\s+"));
	ProteusImpl.runFromCommandLine(options);
    }
}
