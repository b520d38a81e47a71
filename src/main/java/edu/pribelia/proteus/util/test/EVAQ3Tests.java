/*
 * Scores secondary-structure predictions read from files under test against the annotations held
 * in vadarEVA.db. runTests pairs each predicted entry with its database entry by name and computes
 * Q3 and SOV for pairs whose lengths agree. It writes one tab-separated line per sequence both to
 * the console and to a file named after the input plus .csv. runProteus instead collects the
 * matching database sequences and hands them to ExternalEvaluator.
 */
package edu.pribelia.proteus.util.test;

import edu.pribelia.proteus.program.transsec.ExternalEvaluator;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.Score;
import edu.pribelia.proteus.util.StructureDB;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.BioException;
import org.biojava.bio.symbol.SymbolList;

public class EVAQ3Tests extends TestCase {
	/**
	 * JUnit 3's TestSuite collects only public methods whose names start with test, so the run
	 * methods below are reached only by calling them directly.
	 */
	public static Test suite() {
		return new TestSuite(EVAQ3Tests.class);
	}
	
	public static void main(String[] args) {
		TestRunner runner = new TestRunner();
		runner.doRun(suite());
	}
	
	public void runSAM() throws FileNotFoundException {
		runTests("test/SAM_T99.txt");
	}
	
	public void runPROFSEC() throws FileNotFoundException {
		runTests("test/PROFSEC.txt");
	}
	
	public void runPROF_KING() throws FileNotFoundException {
		runTests("test/PROF_KING.txt");
	}
	
	public void runPORTER() throws FileNotFoundException {
		runTests("test/PORTER.txt");
	}
	
	public void runYaspin() throws FileNotFoundException {
		runTests("test/Yaspin.txt");
	}
	
	public void runProteus() throws FileNotFoundException {
		StructureDB testDB = new StructureDB("test/PORTER.txt");
		StructureDB vadarDB = new StructureDB("vadarEVA.db");
		List<StructureAnnotatedSequence> list = new ArrayList<StructureAnnotatedSequence>();
		
		for (int i = 0; i < testDB.size(); i++) {
			try {
				StructureAnnotatedSequence seq = (StructureAnnotatedSequence) testDB.getSequence(i);
				// Colons are stripped from the prediction's name before lookup, so an entry named
				// 1abc:A is looked up as 1abcA.
				String name = seq.getName().replace(":", "");
				StructureAnnotatedSequence vadarSequence = (StructureAnnotatedSequence) vadarDB.getSequence(name);
				
				// The database sequence is added even when its length differs from the prediction;
				// the mismatch is only printed.
				list.add(vadarSequence);
				
				if (seq.length() != vadarSequence.length()) {
					System.out.println(name + " does not match DB");
					System.out.println("EVA: " + seq.seqString());
					System.out.println("VAD: " + vadarSequence.seqString());
				}
			} catch (BioException e) {
				e.printStackTrace();
			}
		}
		
		ExternalEvaluator evaluator = new ExternalEvaluator("vadarEVA.db");
		evaluator.run(list, 1e-40);
	}
	
	public void runTests(String dbFile) throws FileNotFoundException {
		StructureDB testDB = new StructureDB(dbFile);
		StructureDB vadarDB = new StructureDB("vadarEVA.db");
		Map<String, Score> scores = new HashMap<String, Score>();
		
		for (int i = 0; i < testDB.size(); i++) {
			try {
				StructureAnnotatedSequence seq = (StructureAnnotatedSequence) testDB.getSequence(i);
				String name = seq.getName().replace(":", "");
				StructureAnnotatedSequence vadarSequence = (StructureAnnotatedSequence) vadarDB.getSequence(name);
				
				// Entries whose residue counts differ are printed and left out of the scores
				// entirely.
				if (seq.length() != vadarSequence.length()) {
					System.out.println(name + " does not match DB");
					System.out.println("EVA: " + seq.seqString());
					System.out.println("VAD: " + vadarSequence.seqString());
				} else {
					assert (seq.length() == vadarSequence.length()) : "" + name + " does not match DB";
				
					SymbolList vadar = vadarSequence.getStructureAnnotation();
					SymbolList eva = seq.getStructureAnnotation();
					
					assert (eva.length() == vadar.length());
					
					// A score is stored only when the prediction's annotation covers every
					// residue. The asserts above run only with assertions enabled, so this check
					// is the one that always applies.
					if (eva.length() == seq.length()) {
						double q3 = ProteusTools.q3Score(eva, vadar);
						double sov = ProteusTools.sovScore(seq.getStructureAnnotation(), vadarSequence.getStructureAnnotation());
						
						// Keys are the colon-free names, so two entries that map to the same name
						// keep only the later score.
						scores.put(name, new Score(q3, sov));
					}
				}
			} catch (BioException e) {
				e.printStackTrace();
			}
		}
		
		PrintWriter writer;
		
		// The output path is the input path with .csv appended, for example test/PORTER.txt.csv.
		// Rows come out in HashMap order rather than input order, and each holds the name, then Q3
		// and SOV with two decimals.
		writer = new PrintWriter(dbFile + ".csv");
		
		for (String name : scores.keySet()) {
			Score score = scores.get(name);
			System.out.printf("%s\t%1.2f\t%1.2f\n", name, score.q3, score.sov);
			writer.printf("%s\t%1.2f\t%1.2f\n", name, score.q3, score.sov);
		}
		
		writer.close();
	}
	
}
