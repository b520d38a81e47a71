package edu.pribelia.proteus.program.transsec.ReducedPredictor;

import edu.pribelia.proteus.program.transsec.GzipNeuralNetLoader;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * Trains the reduced single-sequence network on three short sequences of known structure,
 * reads the saved model back and predicts with it. The predictor writes its training set and
 * model into the working folder, which the build sets to target/work.
 */
public class SingleSequenceReducedPredictorTest extends TestCase {

	private static final String MODEL = "reducedNN.model";

	private final List<StructureAnnotatedSequence> sequences;

	public SingleSequenceReducedPredictorTest() throws Exception {
		sequences = Arrays.asList(
				new StructureAnnotatedSequence("MSAEELLKKALELAKKGCPG", "CCHHHHHHHHHHHHHHCCCC", "helical"),
				new StructureAnnotatedSequence("GKTVRVTVEVNGKTYRVEVE", "CCEEEEEEECCCEEEEEEEC", "sheet"),
				new StructureAnnotatedSequence("PDGSGNPSGDGTPGSPNGDG", "CCCCCCCCCCCCCCCCCCCC", "loop"));
	}

	/**
	 * train() writes the training set, runs its 200 epochs and saves the model; predict() reads
	 * it back with GzipNeuralNetLoader and gives one state per residue, close to the structure
	 * it learnt.
	 */
	public void testTrainSaveAndPredict() throws Exception {
		new File(MODEL).delete();
		SingleSequenceReducedPredictor predictor = new SingleSequenceReducedPredictor();
		predictor.train(sequences);

		// the training set as written: a line per residue, 95 inputs and 4 outputs
		BufferedReader set = new BufferedReader(new FileReader("reducedTS.set"));
		try {
			assertEquals(99, set.readLine().split(";").length);
		} finally {
			set.close();
		}
		assertNotNull(new GzipNeuralNetLoader(MODEL).getNeuralNet());

		for (StructureAnnotatedSequence sequence : sequences) {
			ScoreAnnotatedSequence prediction = predictor.predict(sequence, null, false);
			String known = sequence.getStructureAnnotation().seqString().toUpperCase();
			String predicted = prediction.getStructureAnnotation().seqString().toUpperCase();
			assertEquals(known.length(), predicted.length());
			int same = 0;
			for (int i = 0; i < known.length(); i++) {
				if (known.charAt(i) == predicted.charAt(i)) {
					same++;
				}
			}
			assertTrue(sequence.getName() + ": " + predicted, same >= known.length() * 0.8);
		}
	}

	/**
	 * Without a readable model the predictor stops with "Cannot read in neural net!".
	 */
	public void testPredictWithoutModel() throws Exception {
		new File(MODEL).delete();
		try {
			new SingleSequenceReducedPredictor().predict(sequences.get(0), null, false);
			fail("predicted without a model");
		} catch (IllegalStateException e) {
			assertEquals("Cannot read in neural net!", e.getMessage());
		}
	}
}
