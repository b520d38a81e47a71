/*
 * Runs secondary-structure prediction and evaluation on chosen protein entries. runSequence sends
 * one entry from vadarEVA.db through ExternalEvaluator, and each short test names one entry. test6
 * reads IDs from a text file and runs the PSIPRED_JNET method on each in evaluating mode. It
 * collects Q3 and SOV per sequence through a completion listener and prints their averages over
 * the runs that returned normally.
 */
package edu.pribelia.proteus.util.test;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.MethodSettings;
import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.program.ProteusSettings;
import edu.pribelia.proteus.program.transsec.ExternalEvaluator;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.CompletionListener;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.Score;
import edu.pribelia.proteus.util.StructureDB;
import edu.pribelia.proteus.util.db.PredictionDB;
import edu.pribelia.proteus.util.db.PredictionDBFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.symbol.IllegalSymbolException;

public class SpotTest extends TestCase {
	public static Test suite() {
		return new TestSuite(SpotTest.class);
	}

	public static void main(String[] args) {
		TestRunner runner = new TestRunner();
		runner.doRun(suite());
	}
	
	/**
	 * The ID must exist in vadarEVA.db; an unknown ID surfaces as IllegalIDException and fails the
	 * test.
	 */
	private void runSequence(String seqID) throws IllegalIDException {
		StructureDB db = new StructureDB("vadarEVA.db");
		StructureAnnotatedSequence seq = (StructureAnnotatedSequence) db.getSequence(seqID);

		ExternalEvaluator evaluator = new ExternalEvaluator("vadarEVA.db");
		ArrayList<StructureAnnotatedSequence> sequenceList = new ArrayList<StructureAnnotatedSequence>();
		sequenceList.add(seq);
		evaluator.run(sequenceList, 1e-40);
	}
	
	public void test1A32() throws IllegalSymbolException, IllegalIDException {
		runSequence("1a32");
	}
	
	public void test1AML() throws IllegalSymbolException, IllegalIDException {
		runSequence("1aml");
	}
	
	public void test3() throws IllegalSymbolException, IllegalIDException {
		runSequence("1bcsB");
	}
	
	public void test1CIRA() throws IllegalSymbolException, IllegalIDException {
		runSequence("1cirA");
	}
	
	public void test1CL4A() throws IllegalSymbolException, IllegalIDException {
		runSequence("1cl4A");
	}
	
	public void test4() throws IllegalSymbolException, IllegalIDException {
		runSequence("1a4tB");
	}
	
	public void test5() throws IllegalSymbolException, IllegalIDException {
		runSequence("1a61");
	}
	
	public void test6() throws IOException {
		int start = 0;
		int end = 300;
		
		List<StructureAnnotatedSequence> list = new ArrayList<StructureAnnotatedSequence>();
		StructureDB db = new StructureDB("EVA_sequences_final_set.db");
		// A negative start is clamped to 0 and a negative end means everything up to the database
		// size. With start 0 and end 300 as set here, neither guard fires.
		if (start < 0)
			start = 0;
		if(end < 0)
			end = db.size();
		BufferedReader reader = new BufferedReader(new FileReader("EVA_sequences_final_set.txt"));
		try {
		int i = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			boolean add = false;
			// Both bounds are inclusive line indices in the ID file, so start 0 and end 300 select
			// up to 301 IDs. IDs missing from the database are printed and skipped, so the list
			// can be shorter.
			if (i >= start && i <= end)
				add = true;
			++i;
			if (add) {
				try {
					list.add((StructureAnnotatedSequence) db.getSequence(line));
				} catch (IllegalIDException e) {
					System.out.println(line + " does not exist");
				}
			}
		}
		} finally {
			reader.close();
		}
		
		List<ScoreAnnotatedSequence> recomputedSequences = new ArrayList<ScoreAnnotatedSequence>();
		ProteusSettings settings = new ProteusSettings();
		settings.setMethod(MethodSettings.PSIPRED_JNET);
		settings.setEvaluating(true);
		// The arrays are sized to the list and indexed by each sequence's position in it, so a run
		// that never reports back leaves a null slot.
		final Score[] finalScore = new Score[list.size()];
		final Score[] jnet = new Score[list.size()];
		final Score[] psipred = new Score[list.size()];
		PredictionDBFactory.getRunTimeDB(true);

		System.out.println("Running on " + list.size() + " sequences");
		int index = 0;
		int numSequences = 0;
		for (final StructureAnnotatedSequence sequence : list) {
			// Every iteration shares one settings object; only its sequence changes before each
			// ProteusImpl is built from it.
			settings.setSequence(sequence);
			// The local class receives its ProteusImpl, settings and slot index through public
			// fields assigned after construction. It reads the final loop variable sequence to get
			// the reference annotation.
			class ProteinPredictionCallback implements CompletionListener {
				public void onComplete(boolean successful, String message) {
					PersistentProteusLogger logger = proteus.getLogger();
					ScoreAnnotatedSequence predictedSequence = (ScoreAnnotatedSequence) logger.getLogObject("final");

					// The final log object is the default. A single-method setting swaps in that
					// method's own result, while PSIPRED_JNET, as set here, matches none of these
					// cases and keeps final.
					switch (settings.getMethod()) {
						case PSIPRED:
							predictedSequence = (ScoreAnnotatedSequence) logger.getLogObject("psipred");
							break;
						case JNET:
							predictedSequence = (ScoreAnnotatedSequence) logger.getLogObject("jnet");
							break;
						case TRANSSEC:
							predictedSequence = (ScoreAnnotatedSequence) logger.getLogObject("transsec");
							break;
					}
					
					System.out.println("Final sequence:");
					System.out.println(predictedSequence);
					
					PredictionDB predictionDB = PredictionDBFactory.getRunTimeDB(true);
				
					predictionDB.get(predictedSequence, "JNET");
					predictionDB.get(predictedSequence, "PSIPRED");
					predictionDB.get(predictedSequence, "PROTEUS");
					predictionDB.get(predictedSequence, "TRANSSEC");
					
					// Both scores compare the reference annotation from the ID list with the
					// predicted one, reference first.
					finalScore[index1] = new Score();
					finalScore[index1].q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), predictedSequence.getStructureAnnotation());
					finalScore[index1].sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), predictedSequence.getStructureAnnotation());
				}
				
				public int index1;
				public ProteusImpl proteus;
				public ProteusSettings settings;
			}
			ProteusImpl proteus = new ProteusImpl(settings);
			ProteinPredictionCallback callback = new ProteinPredictionCallback();
			callback.proteus = proteus;
			callback.index1 = index;
			callback.settings = settings;
			proteus.addCompletionListener(callback);
			// Any Throwable from run is swallowed, so a failing sequence only misses its score and
			// is not counted in numSequences.
			try {
				proteus.run();
				++numSequences;
			} catch (Throwable t) {
				
			}
			// index advances whether or not the run succeeded, which keeps each array slot tied to
			// the same list position.
			index++;
		}
		
		Score avgScore = new Score();
		// Null slots are skipped in the sums. The divisor below is numSequences, the count of runs
		// that returned normally, not the count of filled slots.
		for (Score s : finalScore) {
			if (s != null) {
				avgScore.q3 += s.q3;
				avgScore.sov += s.sov;
			}
		}
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(4);
		System.out.println("FINAL:\tQ3: " +
			format.format(avgScore.q3 / numSequences) + "\tSOV: " +
			format.format(avgScore.sov / numSequences));
	}
}
