package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.XAlignRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

/**
 * The networks the pipeline loads, each trained by its own code on a few sequences of known
 * structure: the single-sequence net (the model.1 kind) and the consensus net (model.2) train,
 * save, load back and predict one state per residue; the unified training set of the final net
 * (model.3) gives 225 inputs a residue. Runs in the working folder, target/work.
 */
public class NetworkTrainingTest extends TestCase {

	/** The first two thirds of the residues train a net: the fourth sequence is left out. */
	private static final List<StructureAnnotatedSequence> SEQUENCES;
	static {
		try {
			SEQUENCES = Arrays.asList(
					new StructureAnnotatedSequence("MSAEELLKKALELAKKGCPGMSAEELLKKALELAKKGCPG",
							"CCHHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHCCCC", "HELIX"),
					new StructureAnnotatedSequence("GKTVRVTVEVNGKTYRVEVEGKTVRVTVEVNGKTYRVEVE",
							"CCEEEEEEECCCEEEEEEECCCEEEEEEECCCEEEEEEEC", "SHEET"),
					new StructureAnnotatedSequence("PDGSGNPSGDGTPGSPNGDGPDGSGNPSGDGTPGSPNGDG",
							"CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC", "LOOPS"),
					new StructureAnnotatedSequence("MSAEELLKKALELAKKGCPG", "CCHHHHHHHHHHHHHHCCCC", "OTHER"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean model1Trained = false;

	/**
	 * Trains the single-sequence net once, as -train with -eval does: testNN.model, the
	 * predictor's default model, serves as model1 too.
	 */
	private static synchronized void trainModel1() throws Exception {
		if (!model1Trained) {
			writeStructureDB("singleEval.fa", SEQUENCES.subList(3, 4));
			SingleSequencePredictor.evalDB = "singleEval.fa";
			new File("testNN.model").delete();
			new SingleSequencePredictor().train(SEQUENCES);
			model1Trained = true;
		}
	}

	private static void writeStructureDB(String file, List<StructureAnnotatedSequence> sequences) throws Exception {
		PrintWriter out = new PrintWriter(file);
		for (StructureAnnotatedSequence s : sequences) {
			out.println(">" + s.getName());
			out.println(s.seqString().toUpperCase());
			out.println(s.getStructureAnnotation().seqString().toUpperCase());
		}
		out.close();
	}

	private static void assertLearnt(StructureAnnotatedSequence known, ScoreAnnotatedSequence prediction) {
		String k = known.getStructureAnnotation().seqString().toUpperCase();
		String p = prediction.getStructureAnnotation().seqString().toUpperCase();
		assertEquals(k.length(), p.length());
		int same = 0;
		for (int i = 0; i < k.length(); i++) {
			if (k.charAt(i) == p.charAt(i)) {
				same++;
			}
		}
		assertTrue(known.getName() + ": " + p, same >= k.length() * 0.8);
	}

	/**
	 * Without its model the predictor stops with "Cannot read in neural net!"; train() writes
	 * trainingSet.ser (399 inputs and 4 outputs a residue), runs its 500 cycles and saves
	 * testNN.model and bestNN.model<day>-<month>; predict() reads testNN.model back.
	 */
	public void testSingleSequenceNetwork() throws Exception {
		SingleSequencePredictor predictor = new SingleSequencePredictor();
		predictor.setNeuralNetModel("none.model");
		try {
			predictor.predict(SEQUENCES.get(0), null, false);
			fail("predicted without a model");
		} catch (IllegalStateException e) {
			assertEquals("Cannot read in neural net!", e.getMessage());
		} finally {
			predictor.setNeuralNetModel("testNN.model");
		}

		trainModel1();
		BufferedReader set = new BufferedReader(new FileReader("trainingSet.ser"));
		try {
			assertEquals(403, set.readLine().split(";").length);
		} finally {
			set.close();
		}
		Date date = new Date();
		assertTrue(new File("bestNN.model" + date.getDate() + "-" + date.getMonth()).exists());
		for (StructureAnnotatedSequence sequence : SEQUENCES) {
			assertLearnt(sequence, predictor.predict(sequence, null, false));
		}
	}

	/**
	 * -build without BLAST: each sequence and a homolog aligned by XAlign (the stand-in) and kept
	 * in XAlignDB, the PSSM made with model1; the set renamed to the test set, -train runs its
	 * 500 cycles scoring pdbstruct.fa and saves consensus.model, which predict() reads back.
	 */
	public void testConsensusNetwork() throws Exception {
		trainModel1();
		Config config = Config.getConfig();
		config.setStringValue("model1", "testNN.model");
		config.setStringValue("seqsee_db", "pdbstruct.fa");
		config.setStringValue("num_alignments", "50");
		config.setStringValue("xalign.command",
				new File(System.getProperty("basedir"), "stubs/src/xalign/run_xalign").getAbsolutePath());
		for (StructureAnnotatedSequence sequence : SEQUENCES) {
			List<Sequence> rough = new ArrayList<Sequence>();
			rough.add(ProteinTools.createProteinSequence(
					sequence.seqString().toUpperCase().replace('K', 'R').replace('G', 'N'), sequence.getName() + "H"));
			rough.add(sequence);
			XAlignRunner runner = new XAlignRunner(sequence, rough);
			runner.setUseCache(false);
			runner.setAddToDB(true);
			runner.run();
		}
		writeStructureDB("pdbstruct.fa", SEQUENCES);

		ConsensusPredictor predictor = new ConsensusPredictor();
		predictor.buildTrainingSet(SEQUENCES);
		Files.copy(new File(ConsensusPredictor.TRAINING_SET_FILE).toPath(),
				new File("consensusTestSet.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(ConsensusPredictor.TRAINING_SET_META_FILE).toPath(),
				new File("consensusTestSetMetaData.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		new File("consensus.model").delete();
		predictor.train(null);

		ConsensusTrainingSet testSet = new ConsensusTrainingSet();
		testSet.readMetaDataFromFile("consensusTestSetMetaData.xml");
		assertEquals(SEQUENCES.size(), testSet.getPssmList().size());
		for (StructureAnnotatedSequence sequence : SEQUENCES) {
			PSSM pssm = testSet.getPssmList().get(sequence.getName());
			assertLearnt(sequence, predictor.predict(sequence, null, false, pssm));
		}
	}

	/**
	 * A residue's inputs to the final net: for each of the 15 window places a block of 4 states
	 * for each of JNET, PSIPRED and the consensus predictor, then their 3 top scores.
	 */
	public void testUnifiedTrainingSetInputs() throws Exception {
		StructureAnnotatedSequence sequence = SEQUENCES.get(3);
		ScoreAnnotatedSequence jnet = new ScoreAnnotatedSequence(sequence, "CCCCCCCCCCCCCCCCCCCC", "11111111111111111111");
		ScoreAnnotatedSequence psipred = new ScoreAnnotatedSequence(sequence, "HHHHHHHHHHHHHHHHHHHH", "22222222222222222222");
		ScoreAnnotatedSequence proteus = new ScoreAnnotatedSequence(sequence, "EEEEEEEEEEEEEEEEEEEE", "33333333333333333333");
		UnifiedTrainingSet set = new UnifiedTrainingSet();
		set.addInstance(sequence, jnet, psipred, proteus);

		assertEquals(sequence.length(), set.numInstances());
		assertEquals(225, set.getNumInputs());
		double[] inputs = set.getInputArray()[10];
		assertEquals(225 + 4, inputs.length);
		for (int place = 0; place < 15; place++) {
			double[] block = Arrays.copyOfRange(inputs, place * 12, place * 12 + 12);
			double[] expected = new double[12];
			expected[ProteusTools.COIL] = 1;
			expected[4 + ProteusTools.HELIX] = 1;
			expected[8 + ProteusTools.STRAND] = 1;
			assertTrue("window place " + place + ": " + Arrays.toString(block), Arrays.equals(expected, block));
			assertEquals(jnet.getScore(1).getMax(), inputs[180 + place * 3], 0.0);
			assertEquals(proteus.getScore(1).getMax(), inputs[180 + place * 3 + 2], 0.0);
		}
	}
}
