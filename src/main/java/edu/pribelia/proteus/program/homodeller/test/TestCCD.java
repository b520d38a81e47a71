package edu.pribelia.proteus.program.homodeller.test;

import junit.framework.TestCase;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * Checks only that BioJava's ProteinTools accepts the one-letter sequence below; the test fails
 * with IllegalSymbolException if any letter is not a valid protein symbol.
 */
public class TestCCD extends TestCase {

    public void test1() throws IllegalSymbolException {

        String sequence = "MTTAEKTLPRLKQRYREEIRESLQQQFGYANVMQIPGVVKVVVNMGVGDAARDAKLINGAVNDLALITGQKPEIRRARKSIAQFKLREGMPIGARVTLRGDRMWEFLDRLVAIALPRIRDFRGLNPKQFDGTGNYTFGLTEQSMFHEIDVDSIDRPRGMDITVVTSATTDDEGRALLRALGFPFKEN";
        
        ProteinTools.createProteinSequence(sequence,"QUERY");
        
        String templateID = "1MJIA";
    }
}
