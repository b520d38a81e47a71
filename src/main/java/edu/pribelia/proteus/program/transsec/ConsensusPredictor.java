/*
 * Builds, trains and evaluates a three-layer Joone network that labels each residue's secondary
 * structure from consensus-profile inputs encoded by ConsensusTrainingSet. buildTrainingSet
 * encodes sequences and writes the set and its metadata to files, and train later reads that file
 * back, wires the layers and starts learning with this object as the listener. After each training
 * cycle cicleTerminated clones the net and runs eval over the test set, saving the net when the
 * summed Q3 improves. The predict overloads rewire a supplied, cached or restored net with
 * DirectSynapses, let ConsensusTrainingSet produce the annotated result and pass it through the
 * filters. main turns command-line flags into the static fields these methods read, then runs one
 * mode.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.Score;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.SimpleFilter;
import edu.pribelia.proteus.util.StructureDB;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.db.SequenceDB;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.utils.ChangeVetoException;
import org.joone.engine.DirectSynapse;
import org.joone.engine.FullSynapse;
import org.joone.engine.Layer;
import org.joone.engine.LinearLayer;
import org.joone.engine.Monitor;
import org.joone.engine.NeuralNetEvent;
import org.joone.engine.SigmoidLayer;
import org.joone.engine.learning.TeachingSynapse;
import org.joone.io.MemoryInputSynapse;
import org.joone.net.NeuralNet;

/**
 * A Predictor which performs an ANN prediction using 
 * a consensus amino acid profile to predict secondary structure at a
 * position.  The network is trained using the consensus profile
 *
 */
public class ConsensusPredictor extends Predictor
{
	/**
	 * Written by buildTrainingSet and read back by train, so both runs must use the same path; the
	 * -train flag replaces it.
	 */
	public static String TRAINING_SET_FILE = "consensusTrainingSet.txt";
	/**
	 * Data file for loadTestSet; its metadata comes from TEST_SET_META_FILE.
	 */
	private static final String TEST_SET = "consensusTestSet.txt";
	/**
	 * Computed once when the class is initialised, so a later change made by -win does not
	 * recompute it; only -layer replaces it.
	 */
	private static int LAYER2 = ConsensusTrainingSet.NUM_INPUTS + 8; 
	/**
	 * Fraction of instances given to the monitor as training patterns; the rest are validation
	 * patterns, e.g. 1000 instances give 660 and 340.
	 */
	private double percentageSplit = 0.66;
	private static int numToTrainOn = 10;
	private static int numToPredict = 10;
	/**
	 * Model path that predict restores from and cicleTerminated saves to; -o replaces it.
	 */
	private static String outputFile = "consensus.model";
	private static boolean verbose = false;
	/**
	 * When true, predict keeps its restored net in the static storedNN for later calls; when false
	 * that cache is cleared at the end of each call.
	 */
	private boolean useStoredNN;
	
	/** Validation set */
	private List validationSequences;
	/** The number of validation sequences */
	private int numToValidate = 20;
	
	/**
	 * Holds a sum of Q3 over the whole test set, not an average; eval compares new sums against
	 * it.
	 */
	private double bestQ3ScoreSoFar = 0.0;
	private double bestFilteredQ3ScoreSoFar = 0.0;
	
	private boolean doFilter = true;

	/**
	 * Static caches shared by every instance: storedNN for predict, alignmentNN for the alignment
	 * overload, predictor for getPredictor.
	 */
	private static NeuralNet storedNN = null;
	private static NeuralNet alignmentNN = null;
	private static Predictor predictor = null;
	/**
	 * Config keys whose values name the single-sequence model (NN1_MODEL) and the alignment model
	 * (NN2_MODEL).
	 */
	private static final String NN1_MODEL = "model1";
	public static String TRAINING_SET_META_FILE = "consensusTrainingSetMetaData.xml";
	
	/**
	 * Replaced by the first argument of -eval before the test set is loaded.
	 */
	private static String TEST_SET_META_FILE = "consensusTestSetMetaData.xml";
	/**
	 * Set when the value after -predict does not parse as an integer; it then names a metadata
	 * file holding PSSMs.
	 */
	private static String predictionTestSet = null;
	/**
	 * Loaded lazily by eval or eagerly by train through loadTestSet.
	 */
	private ConsensusTrainingSet testSet;
	private static final String NN2_MODEL = "model2";
	
	public ConsensusPredictor()
	{
	}
	
	public ConsensusTrainingSet buildTrainingSet(List sequences)
	{
		ConsensusTrainingSet trainingSet = new ConsensusTrainingSet();
		
		// Set before addInstances so the flag is in effect while the instances are encoded.
		trainingSet.storeData = true;
		trainingSet.addInstances(sequences);
		
		try
		{
			// An IOException here is reported but the in-memory set is still returned; the
			// metadata file is written only if the data write succeeds.
			OutputStream file = new FileOutputStream(TRAINING_SET_FILE);
			try
			{
				trainingSet.writeToStream(file);
			}
			finally
			{
				// Closing in finally releases the file even when writeToStream throws.
				file.close();
			}
			trainingSet.saveMetaDataToFile(TRAINING_SET_META_FILE);
		}
		catch (IOException ex)
		{
			System.out.println("Cannot perform output.");
		}

		int numInstances = trainingSet.numInstances();
		System.out.println("Num instances = " + numInstances);
		return (trainingSet);
	}
	
	/**
	 * Train a network on the stored training set, evaluating it on the
	 * test set as training progresses.
	 */
	@Override
	public void train(List sequences)
	{
		// load the test set
		loadTestSet();
	
		// The sequences argument is not used; the data comes from TRAINING_SET_FILE, which
		// buildTrainingSet must have written first.
		ConsensusTrainingSet trainingSet = new ConsensusTrainingSet();

		try
		{
			// If the read fails, a message is printed and training does not start.
			FileInputStream fis = new FileInputStream(TRAINING_SET_FILE);
			try
			{
				trainingSet.readFromStream(fis);
			}
			finally
			{
				fis.close();
			}
		}
		catch (IOException ex)
		{
			System.out.println("Cannot perform output.");
			// Returning here means no network is built and no cycles run.
			return;
		}
		
		// this layer maps each input to a node in the
		// hidden layer
		LinearLayer input = new LinearLayer();
		input.setRows(trainingSet.getNumInputs());
		
		// have the rows set as necessary
		SigmoidLayer hidden = new SigmoidLayer();
		hidden.setRows(LAYER2);
		
		// this maps a node in the output layer to one
		// secondary structure classification, i.e.
		// helix
		SigmoidLayer output = new SigmoidLayer();
		// The distribution loop below reads columns 0 to 3 of each output row, so the set must
		// have at least four outputs.
		output.setRows(trainingSet.getNumOutputs());
		
		// connect the input layer to the hidden layer
		FullSynapse synapse_IH = new FullSynapse();
		input.addOutputSynapse(synapse_IH);
		hidden.addInputSynapse(synapse_IH);
		
		// connect the hidden layer to the output layer
		FullSynapse synapse_HO = new FullSynapse();
		hidden.addOutputSynapse(synapse_HO);
		output.addInputSynapse(synapse_HO);
		
		int numInstances = trainingSet.numInstances();
		
		// the network input, and the input layer are
		// connected by a MemoryInputSynapse
		MemoryInputSynapse inputStream = new MemoryInputSynapse();
		inputStream.setInputArray(trainingSet.getInputArray());
		// Joone column selectors are 1-based and inclusive, so with 100 inputs this picks columns
		// "1-100" of each row as network input.
		inputStream.setAdvancedColumnSelector("1-" + trainingSet.getNumInputs());
		input.addInputSynapse(inputStream);
		
		// find the number of instances which constitute 
		// the percentage split of the entire set
		int split = (int)(numInstances * percentageSplit);
		
		// this contains the desired output, the desired 
		// classification of each fragment.
		TeachingSynapse trainer = new TeachingSynapse();
				
		MemoryInputSynapse samples = new MemoryInputSynapse();
		// The same array feeds the teacher, but a different column range is selected below.
		samples.setInputArray(trainingSet.getInputArray());
		
		// this is what the training will learn
		// When training, we want to learn the classes only - ignore the sequence
		// and the context
		trainer.setDesired(samples);
		// Desired outputs follow the inputs: with 100 inputs and 4 outputs the selector is
		// "101-104".
		samples.setAdvancedColumnSelector((trainingSet.getNumInputs() +
		 1 ) + "-" + (trainingSet.getNumInputs() + trainingSet.getNumOutputs()));
	
		// connect the output layer to the trainer
		output.addOutputSynapse(trainer);
		
		// a net is created using the connected layers
		nnet = new NeuralNet();
		// Layers are numbered input, hidden, output; Joone uses these positions to find the net's
		// input and output layers, which predict later rewires.
		nnet.addLayer(input, 0);
		nnet.addLayer(hidden, 1);
		nnet.addLayer(output, 2);
		nnet.setTeacher(trainer);
		Monitor monitor = nnet.getMonitor();
		monitor.setLearningRate(0.005);
		monitor.setMomentum(0.5);
		// The first split patterns train the net; the remaining numInstances - split are used for
		// validation.
		monitor.setTrainingPatterns(split);
		monitor.setValidationPatterns(numInstances - split);
		monitor.setTotCicles(500);
		monitor.setLearning(true);
		
		// Registers this object so cicleTerminated runs after each of the 500 cycles.
		monitor.addNeuralNetListener(this);
		
		// now we're in business
		System.out.println("Num instances = " + numInstances);
		
		// Sums each desired-output column over all instances; with one-hot rows each total is the
		// class count.
		PredictionScore instanceDistribution = new PredictionScore();
		
		Iterator it = trainingSet.getOutputInstanceIterator();

		while (it.hasNext())
		{
			// Column order here is gap 0, helix 1, strand 2, coil 3.
			double[] outputInstance = (double[])it.next();
			instanceDistribution.helix += outputInstance[1];
			instanceDistribution.coil += outputInstance[3];
			instanceDistribution.gap += outputInstance[0];
			instanceDistribution.strand += outputInstance[2];
		}
		System.out.println("Instance distribution: ");
		System.out.println("Helix = " + instanceDistribution.helix );
		System.out.println("Coil = " +  instanceDistribution.coil );
		System.out.println("Strand = " + instanceDistribution.strand );
		System.out.println("Gap = " +instanceDistribution.gap );
		
		// the net is now instantiated and run
		nnet.start();
		nnet.getMonitor().Go();
	}

	@Override
	public ScoreAnnotatedSequence predict(Sequence sequence, NeuralNet localNN, boolean filter)
	{
		// A null PSSM makes the four-argument overload use ConsensusTrainingSet's non-PSSM path.
		return(predict(sequence, localNN, filter, null));
	}
	
	public ScoreAnnotatedSequence predict(Sequence sequence, NeuralNet localNN, boolean filter, PSSM pssm)
	{
		// restore the neural net from disk or a previously
		// learned model
		
		if (localNN == null)
		{
			// storedNN is static, so the cached net is shared by every ConsensusPredictor.
			if (useStoredNN && storedNN != null)
				localNN = storedNN;
			else
			{
				// The restored net goes into storedNN even when useStoredNN is false; the block at
				// the end of the call clears it again in that case.
				localNN = restoreNeuralNet(outputFile);
				storedNN = localNN;
			}
		}
		
		// restoreNeuralNet may yield null, which ends in the IllegalStateException below.
		if (localNN != null)
		{
			Layer input = localNN.getInputLayer();

			// All existing input and output synapses, such as the training memory and teaching
			// synapses, are replaced by DirectSynapses, so getPredictionResult can push each
			// pattern and read the output itself. When eval passes a clone, only the clone is
			// rewired.
			input.removeAllInputs();
			DirectSynapse memInp = new DirectSynapse();
			input.addInputSynapse(memInp);
			
			Layer output = localNN.getOutputLayer();
			output.removeAllOutputs();
			DirectSynapse memOut = new DirectSynapse();
			output.addOutputSynapse(memOut);
			// Learning is turned off so prediction passes do not change the weights.
			localNN.getMonitor().setLearning(false);
			
			localNN.start();
			// The network will make one pass (epoch)
			
			// perform the prediction
			// The DirectSynapses hold the input and output values
			// Now, we must select the column to represent our residue
			ConsensusTrainingSet set = new ConsensusTrainingSet();
			
			ScoreAnnotatedSequence result = null;
			// A given PSSM selects the overload that builds inputs from it rather than from the
			// sequence alone.
			if (pssm == null)
				result = set.getPredictionResult(sequence, memInp, memOut);
			else
				result = set.getPredictionResult(sequence, memInp, memOut, pssm);
		
			if (verbose)
				System.out.println("Finished");
			
			if (filter)
			{
				// Filters run in the order they were added, each receiving the previous filter's
				// result; main adds PsiPass2Filter before SimpleFilter.
				Iterator it = filters.iterator();
				while (it.hasNext())
					result = ((PredictionFilter)it.next()).filter(result);
			}
	    	
			if (!useStoredNN)
			{
				storedNN = null;
				localNN = null;
			}
				
			return(result);
		}
		else
			throw new IllegalStateException("Cannot read in neural net!");
	}
	
	/**
	 * Flags are read left to right. -test, -buildfromDB and -eval act at once and return; the
	 * others only set fields, after which one mode runs, in the order train, build, predict with a
	 * test set, predict, pdbtest, otherwise usage.
	 */
	public static void main(String args[]) throws IllegalSymbolException, ChangeVetoException
	{
		boolean train = false;
		boolean predict = false;
		boolean buildTrainingSet = false;
		int low = 0;
		boolean pdbEval = false;
		String pdbFile = null;
		
		// Parse the command line
		for (int i=0; i<args.length; i++)
		{
			if (args[i].equals("-train"))
			{
				train = true;
				// The next argument is consumed only if there is one; otherwise printUsage ends
				// the program.
				if (i < (args.length-1))
				{
					try
					{
					i++;
					ConsensusPredictor.TRAINING_SET_FILE = args[i];
					}
					catch (NumberFormatException e)
					{
						printUsage();
					}
				}
				else
					printUsage();
			}
			
			else if(args[i].equals("-predict"))
			{
				predict = true;

				// An integer sets the prediction count, e.g. "-predict 25"; any other value is
				// kept as a test-set metadata file.
				if (i < (args.length-1))
				{
					try
					{
					i++;
					numToPredict = Integer.parseInt(args[i]);
					}
					catch (NumberFormatException e)
					{
						// it must be a test set
						predictionTestSet  = args[i];
					}
				}
			}
			
			else if(args[i].equals("-build"))
			{
				buildTrainingSet = true;

				// -build reads up to two integers: the number of sequences and then the lower
				// bound low; a non-integer ends the program through printUsage.
				if (i < (args.length-1))
				{
					try
					{
					i++;
					numToTrainOn = Integer.parseInt(args[i]);
					}
					catch (NumberFormatException e)
					{
						printUsage();
					}
				}
				
				if (i < (args.length-1))
				{
					try
					{
					i++;
					low = Integer.parseInt(args[i]);
					}
					catch (NumberFormatException e)
					{
						printUsage();
					}
				}

			}
			
			else if (args[i].equals("-verbose") || args[i].equals("-v"))
			{
				verbose = true;
			}
			
			else if (args[i].equals("-output") || args[i].equals("-o"))
			{
				// see if there is an argument following, and if
				// the argument is not a minus
				if (i < (args.length-1))
				{
					i++;
					String arg = args[i];
					// The following argument is consumed even when it starts with '-', in which
					// case usage is printed and the program exits.
					if (arg.charAt(0) == '-')
						printUsage();
					else
						outputFile = arg;
				}
			}
			
			else if (args[i].contains("-layer"))
			{
				if (i < (args.length-1))
				{
					try
					{
					i++;
					LAYER2 = Integer.parseInt(args[i]);
					}
					catch (NumberFormatException e)
					{
						printUsage();
					}
				}
			}
			
			else if (args[i].contains("-win"))
			{
				if (i < (args.length-1))
				{
					try
					{
					i++;
					// Static field of ConsensusTrainingSet, so the window size applies to every
					// set built or read later in this run.
					ConsensusTrainingSet.WINDOW_SIZE = Integer.parseInt(args[i]);
					}
					catch (NumberFormatException e)
					{
						printUsage();
					}
				}
				
			}
			
			else if (args[i].contains("-pdbtest"))
			{
				pdbEval = true;
				i++;
				pdbFile = args[i];

			}
			
			else if (args[i].equals("-test"))
			{
				// Builds a training set from one sequence fetched from SeqSeeDB, overwriting
				// TRAINING_SET_FILE, and returns without reading further flags.
				ConsensusPredictor predictor = new ConsensusPredictor();
				
				// add a filter
				PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
				predictor.addFilter(ps2Ffilter);
				
				SimpleFilter filter = new SimpleFilter();
				predictor.addFilter(filter);
				SeqSeeDB db = SeqSeeDB.getInstance();
				List randomSequences = new ArrayList();
				try
				{
					randomSequences.add(db.getSequence("1GCLA"));

				}
				catch (BioException e)
				{
					e.printStackTrace();
				}
				predictor.buildTrainingSet(randomSequences);
				return;
			}
			
			else if (args[i].equalsIgnoreCase("-buildfromDB"))
			{
				// The next argument names a StructureDB file; each sequence is cast to
				// StructureAnnotatedSequence, and one that fails to load is printed and skipped.
				StructureDB db = new StructureDB(args[++i]);
				System.out.println("Building from " + args[i] );
				ConsensusPredictor predictor = new ConsensusPredictor();
				
				// add a filter
				PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
				predictor.addFilter(ps2Ffilter);
				
				SimpleFilter filter = new SimpleFilter();
				predictor.addFilter(filter);
				List<StructureAnnotatedSequence> randomSequences = 
					new ArrayList<StructureAnnotatedSequence>(db.size());
				SequenceIterator it = db.sequenceIterator();
				while (it.hasNext())
				{
					try {
						randomSequences.add((StructureAnnotatedSequence)it.nextSequence());
					} catch (BioException e) {
						e.printStackTrace();
					}
				}

				System.out.println(randomSequences.size() + " sequences found.");
				predictor.buildTrainingSet(randomSequences);
				
				return;
			}
			
			else if (args[i].equals("-eval"))
			{
				// -eval takes two arguments, the test-set metadata file and a StructureDB file,
				// and evaluates the stored model against sequences looked up in that database.
				i++;
				TEST_SET_META_FILE = args[i];
				StructureDB db = new StructureDB(args[++i]);
				ConsensusPredictor predictor = new ConsensusPredictor();
				predictor.useStoredNN = true;

				// add a filter
				PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
				predictor.addFilter(ps2Ffilter);
				
				SimpleFilter filter = new SimpleFilter();
				predictor.addFilter(filter);			

				predictor.eval(db, null);
				
				return;
			}
		}

		
		if (train)
		{
			ConsensusPredictor predictor = new ConsensusPredictor();
			
			// add a filter
			PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
			predictor.addFilter(ps2Ffilter);
			
			SimpleFilter filter = new SimpleFilter();
			predictor.addFilter(filter);
			// train ignores its argument and reads TRAINING_SET_FILE.
			predictor.train(null);
		}
		
		
		else if (buildTrainingSet)
		{
				ConsensusPredictor predictor = new ConsensusPredictor();
				
				// add a filter
				PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
				predictor.addFilter(ps2Ffilter);
				
				SimpleFilter filter = new SimpleFilter();
				predictor.addFilter(filter);
				List<StructureAnnotatedSequence> randomSequences;
				SeqSeeDB db = SeqSeeDB.getInstance();
				if (low == 0)
					db.getEvaluationSet2(numToTrainOn, 2000, 3000, 7);
				else
					randomSequences = db.getEvaluationSet2(numToTrainOn, low, 3000, 7);
				randomSequences = db.getEvaluationSet(numToTrainOn);
				try
				{
					// This set is to be used for training
					randomSequences.add((StructureAnnotatedSequence)db.getSequence("1M90C"));
					randomSequences.add((StructureAnnotatedSequence)db.getSequence("1UAQA"));
					randomSequences.add((StructureAnnotatedSequence)db.getSequence("1A2PA"));
					randomSequences.add((StructureAnnotatedSequence)db.getSequence("1CSEE"));
					randomSequences.add((StructureAnnotatedSequence)db.getSequence("1MH8A"));
				}
				catch (BioException e)
				{
					e.printStackTrace();
				}
				predictor.buildTrainingSet(randomSequences);
		}
		
		else if (predict && predictionTestSet != null)
		{
			ConsensusPredictor predictor = new ConsensusPredictor();
			predictor.useStoredNN = true;
			
			// add a filter
			PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
			predictor.addFilter(ps2Ffilter);
			
			SimpleFilter filter = new SimpleFilter();
			predictor.useStoredNN = true;

			predictor.addFilter(filter);
			
			// The metadata file supplies PSSMs keyed by sequence name; each key is then looked up
			// in SeqSeeDB.
			ConsensusTrainingSet  testSet = new ConsensusTrainingSet();
			try {
				testSet.readMetaDataFromFile(predictionTestSet);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			SeqSeeDB db = SeqSeeDB.getInstance();
			
			Score score = new Score();
			Score filteredScore = new Score();
			
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(4);
			
			int i = 0;
			Iterator it = testSet.getPssmList().keySet().iterator();
			while (it.hasNext())
			{
				String key = (String)it.next();
				PSSM pssm = (PSSM) testSet.getPssmList().get(key);
				try
				{
					StructureAnnotatedSequence sequence = (StructureAnnotatedSequence)db.getSequence(key);
					// Only the first five sequences are printed in detail.
					if (i < 5)
					System.out.println("\nStructure: " +  sequence.getStructureAnnotation().seqString().toUpperCase());
					// The same PSSM is used unfiltered here and filtered below; useStoredNN keeps
					// the restored net cached across both calls.
					StructureAnnotatedSequence prediction = predictor.predict(sequence, null, false, pssm);

					double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), 
							prediction.getStructureAnnotation());
					double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), 
							prediction.getStructureAnnotation());
					
						if (i < 5)
					System.out.println("Without filter:  Q3: " + format.format(q3) + " SOV: " +
							format.format(sov) + prediction);
					score.q3 += q3;
					score.sov += sov;
					
					prediction = predictor.predict(sequence, null, true, pssm);
					q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), 
							prediction.getStructureAnnotation());
					sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), 
							prediction.getStructureAnnotation());
					if (i < 5)
					System.out.println("Filtered:  Q3: " + format.format(q3) + " SOV: " +
							format.format(sov) + prediction);
					filteredScore.q3 += q3;
					filteredScore.sov += sov;
					
				i++;
				}
				catch (BioException e1)
				{
					e1.printStackTrace();
				}
			}
			// Averages divide by the number of PSSM entries, so a sequence whose lookup failed
			// still counts and adds zero.
			System.out.println("Number of sequences: " + testSet.getPssmList().size());
			System.out.print("Avg Q3: " + score.q3/testSet.getPssmList().size());
			System.out.println("\t SOV: " + score.sov/testSet.getPssmList().size());
			System.out.print("Filtered Q3: " + filteredScore.q3/testSet.getPssmList().size());
			System.out.println("\t SOV: " + filteredScore.sov/testSet.getPssmList().size());
		}
		
		
		else if (predict)
		{
			ConsensusPredictor predictor = new ConsensusPredictor();
			
			// add a filter
			PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
			predictor.addFilter(ps2Ffilter);
			
			SimpleFilter filter = new SimpleFilter();

			predictor.useStoredNN = true;
			predictor.addFilter(filter);
			
			SeqSeeDB db = SeqSeeDB.getInstance();
			
			// the test set
			List randomSequences = db.getEvaluationSet(numToPredict, 3000, 4000);
			
			Score score = new Score();
			Score filteredScore = new Score();
			
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(4);
			
			Iterator it = randomSequences.iterator();
			
			while (it.hasNext())
			{
			StructureAnnotatedSequence sequence = (StructureAnnotatedSequence)it.next();
			ScoreAnnotatedSequence prediction = predictor.predict(sequence, null, false);
			System.out.println("Sequence: \n" + sequence);
			
			double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), 
					prediction.getStructureAnnotation());
			double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), 
					prediction.getStructureAnnotation());
			
			score.q3 += q3;
			score.sov += sov;
			
			System.out.println("Prediction:  Q3: " + format.format(q3) + " SOV: " +
					format.format(sov) + prediction);
			

			// The printed label treats this single-argument overload as the filtered run.
			prediction = predictor.predict(sequence);

			q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), 
					prediction.getStructureAnnotation());
			
			sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), 
					prediction.getStructureAnnotation());
			
			filteredScore.q3 += q3;
			filteredScore.sov += sov;
			
			System.out.println("\nPrediction ** filtered ** :  Q3: " + format.format(q3) + " SOV: " +
					format.format(sov) + prediction);
			
			// Now with the single network
			prediction = getPredictor().predict(sequence, null, true);
			
			q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), 
					prediction.getStructureAnnotation());
			
			sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), 
					prediction.getStructureAnnotation());
			
			System.out.println("Single sequence predictor:  Q3: " + format.format(q3) + " SOV: " +
					format.format(sov) + prediction);
			}
			
			// Averages divide by the number of sequences returned by getEvaluationSet.
			System.out.print("Avg Q3: " + format.format(score.q3/randomSequences.size()));
			System.out.println("\tSOV: " + format.format(score.sov/randomSequences.size()));
			System.out.print("Filtered Avg Q3: " + format.format(filteredScore.q3/randomSequences.size()));
			System.out.println("\tFiltered SOV: " + format.format(filteredScore.sov/randomSequences.size()));
			
		}
		
		// testing on an external PDB
		else if (pdbEval)
		{
			Score score = new Score();
			Score filteredScore = new Score();
			
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(4);
			
			ConsensusPredictor predictor = new ConsensusPredictor();
			
			// add a filter
			PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
			predictor.addFilter(ps2Ffilter);
			
			SimpleFilter filter = new SimpleFilter();

			predictor.useStoredNN = true;
			predictor.addFilter(filter);
			
			// pdbFile comes from -pdbtest and holds the structures to score.
			StructureDB db = new StructureDB(pdbFile);
			
			SequenceIterator it = db.sequenceIterator();
			
			while (it.hasNext())
			{
				StructureAnnotatedSequence sequence = null;
				try
				{
				sequence = (StructureAnnotatedSequence)it.nextSequence();
				ScoreAnnotatedSequence prediction = predictor.predict(sequence, null, false);
				System.out.println("Sequence: \n" + sequence);
				
				double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), 
						prediction.getStructureAnnotation());
				double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), 
						prediction.getStructureAnnotation());
				
				score.q3 += q3;
				score.sov += sov;
				
				System.out.println("Prediction:  Q3: " + format.format(q3) + " SOV: " +
						format.format(sov) + prediction);
				

				prediction = predictor.predict(sequence);

				q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), 
						prediction.getStructureAnnotation());
				
				sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), 
						prediction.getStructureAnnotation());
				
				filteredScore.q3 += q3;
				filteredScore.sov += sov;
				
				System.out.println("\nPrediction ** filtered ** :  Q3: " + format.format(q3) + " SOV: " +
						format.format(sov) + prediction);
				}
				catch (BioException e)
				{
					e.printStackTrace();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
			System.out.print("Avg Q3: " + format.format(score.q3/db.size()));
			System.out.println("\tSOV: " + format.format(score.sov/db.size()));
			System.out.print("Filtered Avg Q3: " + format.format(filteredScore.q3/db.size()));
			System.out.println("\tFiltered SOV: " + format.format(filteredScore.sov/db.size()));
		}
		

		
		else
			printUsage();
	}

	private static void printUsage()
	{
		// printUsage always ends the JVM with status -1, so every usage error stops the program.
		System.out.println("Usage: <ProgName> (-train <# seq> | -predict <#seq>) [options]");
		System.out.println("Options: ");
		System.out.println("-train <Training set file> -testSet=<Test set> \t\t Train on a training set, and test on a set");
		System.out.println("-build <Training set file> \t\tBuild a training set");
		System.out.println("-predict <# sequences>\t\tPredict a number of sequences");
		System.out.println("-v, -verbose");
		System.out.println("-layer <# hidden nodes>");
		System.out.println("-o, -output < file>\t\t\tFile to output the training model to (if applicable)");
		System.exit(-1);
	}


	@Override
	public void cicleTerminated(NeuralNetEvent e)
	{
		super.cicleTerminated(e);
		
		Monitor mon = (Monitor)e.getSource();
		// c1 is the number of cycles left, e.g. 500 total and current 475 give 25.
		long c = mon.getCurrentCicle();
		// Cycles left is used rather than cycles done, so the save below runs when that remainder
		// is a multiple of 25.
		long c1 = mon.getTotCicles() - c;
		
		System.out.println("Training Error = " + mon.getGlobalError());
		
		// Now, perform an evaluation with a non-zero test set, on
		// the network so far to see how we're doing
		StructureDB db = SeqSeeDB.getInstance();
		
		// Create a new network by cloning the current network, so that
		// we can evaluate how the network is improving, without harming 
		// current training
		NeuralNet localNN = nnet.cloneNet();
		// Turning off exporting and removing listeners stops the clone from reporting back to this
		// predictor.
		localNN.getMonitor().setExporting(false);
		localNN.removeAllListeners();
		
		// Test-set keys are looked up in this file, not in SeqSeeDB.
		db = new StructureDB("pdbstruct.fa");
		// eval may also save the training net when the clone reaches a best score.
		eval(db, localNN);
		
		// Now save the net every 25th cycle
		if( c1%25 == 0)
			saveNeuralNet(outputFile);
	}
	
	/**
	 * 
	 * @param db the database the test sequences are looked up in
	 * @param localNN a NeuralNet to use for evaluation.  Allows us
	 * to have an evaluation through the course of network training, as
	 * well as a post-evaluation, after training has finished
	 */
	private void eval(SequenceDB db, NeuralNet localNN)
	{
		Score score = new Score();
		Score filteredScore = new Score();
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(4);
		
		// Loaded on first use so eval works in -eval mode, where train never ran.
		if (testSet == null)
			loadTestSet();
		
		// Get the PSSMs and the sequences
		int i = 0;
		// Each PSSM key must name a sequence in db; a failed lookup is printed and the sequence
		// skipped.
		Iterator it = testSet.getPssmList().keySet().iterator();
		while (it.hasNext())
		{
			String key = (String)it.next();
			PSSM pssm = (PSSM) testSet.getPssmList().get(key);
			try
			{
				StructureAnnotatedSequence sequence = (StructureAnnotatedSequence)db.getSequence(key);
				if (i<5)
				System.out.println("Structure: " + sequence.getStructureAnnotation().seqString().toUpperCase()+"\n");
				// A null localNN makes predict use the stored or restored model instead.
				StructureAnnotatedSequence prediction = predict(sequence, localNN, false, pssm);
				double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), 
						prediction.getStructureAnnotation());
				double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), 
						prediction.getStructureAnnotation());

				if (i<5)
				System.out.println("Without filter:  Q3: " + format.format(q3) + " SOV: " +
						format.format(sov) + prediction);
								
				score.q3 += q3;
				score.sov += sov;
				
				prediction = predict(sequence, localNN, true, pssm);
				q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), 
						prediction.getStructureAnnotation());
				sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), 
						prediction.getStructureAnnotation());
				if (i<5)
				System.out.println("Filtered:  Q3: " + format.format(q3) + " SOV: " +
						format.format(sov) + prediction);
				
				
				filteredScore.q3 += q3;
				filteredScore.sov += sov;
				i++;
			}
			catch (IllegalSymbolException e1)
			{
				e1.printStackTrace();
			}
			catch (BioException e1)
			{
				e1.printStackTrace();
			}
		}
		
		// Averages divide by the number of PSSM entries; an empty test set gives 0.0/0, printed as
		// NaN.
		System.out.print("Avg Q3: " + score.q3/testSet.getPssmList().size());
		System.out.println("\t SOV: " + score.sov/testSet.getPssmList().size());
		System.out.print("Filtered Q3: " + filteredScore.q3/testSet.getPssmList().size());
		System.out.println("\t SOV: " + filteredScore.sov/testSet.getPssmList().size());
		
		// Comparing sums is equivalent to comparing averages because every call divides by the
		// same test-set size.
		if (score.q3 > bestQ3ScoreSoFar)
		{
			System.out.println("Best Q3 score so far! (" + score.q3/testSet.getPssmList().size()+ ")");
			bestQ3ScoreSoFar = score.q3;
			Date date = new Date();
			// The name ends in day of month and month; getMonth is 0-based, hence the +1.
			saveNeuralNet("bestConsensusNN.model" + date.getDate() + "-" + (date.getMonth()+1));
		}

		if (filteredScore.q3 > bestFilteredQ3ScoreSoFar)
		{
			System.out.println("Best Filtered Q3 score so far! (" + filteredScore.q3/testSet.getPssmList().size()+ ")");
			bestFilteredQ3ScoreSoFar = filteredScore.q3;
			Date date = new Date();
			saveNeuralNet("bestFilteredConsensusNN.model" + date.getDate() + "-" +
					(date.getMonth()+1));
		}
		
	}

	private void loadTestSet()
	{
		testSet = new ConsensusTrainingSet();
		try
		{
			// If reading fails, testSet stays as a new, possibly empty set and the metadata file
			// is not read.
			FileInputStream fis = new FileInputStream(TEST_SET);
			try
			{
				testSet.readFromStream(fis);
			}
			finally
			{
				fis.close();
			}
			testSet.readMetaDataFromFile(TEST_SET_META_FILE);
	
		}
		catch (IOException e1)
		{
			System.err.println("Error loading test set");
			e1.printStackTrace();
		}
	}
	
	/**
	 * Lazily creates one SingleSequencePredictor, shared by every instance, with its model path
	 * read from the config under NN1_MODEL and the same two filters as main.
	 */
	public static Predictor getPredictor()
	{
		if (predictor == null)
		{
			predictor = new SingleSequencePredictor();
			((SingleSequencePredictor)predictor).setNeuralNetModel
				(Config.getConfig().getStringValue(NN1_MODEL));
			
			// add a filter
			((SingleSequencePredictor)predictor).useStoredNN = true;
			PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
			predictor.addFilter(ps2Ffilter);
			
			SimpleFilter filter = new SimpleFilter();
			predictor.addFilter(filter);
		}
		return(predictor);
	}
	
	/**
	 * Takes a query sequence and an alignment, and derives a PSSM to 
	 * make a prediction.
	 * @param sequence the query sequence
	 * @param alignment an alignment containing the query sequence
	 * @return the filtered prediction for the query sequence
	 */
	public ScoreAnnotatedSequence predict(Sequence sequence, Alignment alignment)
	{
		// make sure the query sequence is part of the alignment
		List labels = alignment.getLabels();
		// Checked only when assertions are enabled; the query may appear under its own name or
		// under the label "QUERY".
		assert labels.contains(sequence.getName()) || labels.contains("QUERY") : "Alignment sequences does not contain query sequence";
		
		// This overload ignores useStoredNN. It keeps its own cached net, loaded from the model
		// named by NN2_MODEL.
		if (alignmentNN == null)
		{
			// Cached statically once restored and not cleared afterwards, unlike storedNN in the
			// other overload.
			alignmentNN = restoreNeuralNet(
					Config.getConfig().getStringValue(NN2_MODEL));
		}
		
		if (alignmentNN != null)
		{
			Layer input = alignmentNN.getInputLayer();
			input.removeAllInputs();
			DirectSynapse memInp = new DirectSynapse();
			input.addInputSynapse(memInp);
			
			Layer output = alignmentNN.getOutputLayer();
			output.removeAllOutputs();
			DirectSynapse memOut = new DirectSynapse();
			output.addOutputSynapse(memOut);
			alignmentNN.getMonitor().setLearning(false);
			
			alignmentNN.start();
			// create a PSSM of the query sequence from the alignment
			
			ConsensusTrainingSet set = new ConsensusTrainingSet();
			// The PSSM is derived from the alignment with help from the shared single-sequence
			// predictor.
			PSSM pssm = new PSSM(sequence, alignment, getPredictor());
			
			ScoreAnnotatedSequence result = set.getPredictionResult(sequence, memInp, memOut, pssm);
			if (verbose)
				System.out.println("Finished");
			
			// Unlike the other overload, this one always applies the filters.
			Iterator it = filters.iterator();
			while (it.hasNext())
				result = ((PredictionFilter)it.next()).filter(result);
			
			
			return(result);
		}
		else
			throw new IllegalStateException("Cannot read in neural net!");
	
	}
}
