package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.Score;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.SimpleFilter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;
import org.joone.engine.DirectSynapse;
import org.joone.engine.FullSynapse;
import org.joone.engine.Layer;
import org.joone.engine.LinearLayer;
import org.joone.engine.Monitor;
import org.joone.engine.NeuralNetEvent;
import org.joone.engine.Pattern;
import org.joone.engine.SigmoidLayer;
import org.joone.engine.learning.TeachingSynapse;
import org.joone.io.MemoryInputSynapse;
import org.joone.net.NeuralNet;

/**
 * The <code> NeuralFilter </code> takes as its input instance a
 * predicted secondary structure from a <code> SingleSequencePredictor </code>
 * as well as the real structure, and uses a neural network (via Joone)
 * to filter the prediction and output a filtered prediction
 *
 */

public class NeuralFilter extends Predictor implements PredictionFilter {

    /** Number of nodes in 2nd (hidden) layer */
    final private static int LAYER2 = 60;

    /** Number of structures to train the neural network on */
    private static int numToTrainOn = 100;
    

    /** The number of sequences to predict */
    private static int numToPredict = 1;

    /** Whether or not the output should be verbose */
    private static boolean verbose = false;

    /** Output file for our trained model */
    private static String outputFile = "filterNN.model";

    /** Do we load the serialized NN from a file (or train a new one)? */
    public boolean useStoredNN = false;

    /** Stored NN to save time on long predictions (must rebuild w/o if new NN) */
    private static NeuralNet storedNN = null; 

    /** Sequences we are validating on during the training process */
    private static List validationSequences = null;

    /** # of sequences to validate on during training */
    final private static int numToValidate = 100;

    private double bestQ3ScoreSoFar = 0.0;

    /** Predictor used as a sample for our validations during training */
    private static SingleSequencePredictor samplePredictor;

    private static Logger logger = 
        Logger.getLogger("transsec.NeuralFilter");

    /**
     * Returns the filtered output when given a <code> ScoreAnnotatedSequence </code>
     * instance that includes the predicted secondary structure.
     */
    public ScoreAnnotatedSequence filter(ScoreAnnotatedSequence unfilteredPrediction)
    {
	return predict(unfilteredPrediction);
    }


    /**
     * Trains the neural network on a series of scored, predicted 
     * structures, with the known sequences each was classified
     * @param predictedStructures	A list of predicted secondary structures
     * @param realStructures	A list of the real secondary structures
     */
    public void train(List predictedStructures, List realStructures)
    {
	// Each predicted structure is paired by position with the real structure at the same index, so
	// the two lists must be the same length and in the same order.
	assert predictedStructures.size() == realStructures.size();
	NeuralFilterTrainingSet trainingSet = new NeuralFilterTrainingSet();

	
	for(int i = 0; i < predictedStructures.size(); i++)
	{
	    ScoreAnnotatedSequence predictedStructure = (ScoreAnnotatedSequence)predictedStructures.get(i);
	    // Every residue of every sequence becomes one row, so the network trains per residue
	    // rather than per sequence.
	    trainingSet.addInstance(predictedStructure, predictedStructure.getScores(),
				    (SymbolList)realStructures.get(i));
	}


	// Build a network for this

	// The first layer is input -- linear since we don't actually change the
	// numbers -- just forward them to the next layer
	// setRows just determines how many input neurons we need
	LinearLayer input = new LinearLayer();
	// One input neuron per column of a training row.
	input.setRows(trainingSet.getNumInputs());
	
	// The hidden layer is sigmoid -- its the one actually doing the work
	SigmoidLayer hidden = new SigmoidLayer();
	hidden.setRows(LAYER2);

	// The third layer is the output -- it's also sigmoid
	SigmoidLayer output= new SigmoidLayer();
	// One output neuron per structure class; the predicted class is the neuron with the largest
	// output.
	output.setRows(trainingSet.getNumOutputs());

	// Full synapses (in between every node of each layer)
	FullSynapse synapse_IH = new FullSynapse();
	
	input.addOutputSynapse(synapse_IH);
	hidden.addInputSynapse(synapse_IH); 
	   
	FullSynapse synapse_HO = new FullSynapse();
	hidden.addOutputSynapse(synapse_HO);
	output.addInputSynapse(synapse_HO);

	// So now let's hook up I/O
	
	int numInstances = trainingSet.numInstances();

	// Input stream feeding the input columns
	MemoryInputSynapse inputStream = new MemoryInputSynapse();
	inputStream.setInputArray(trainingSet.getInputArray());
	// Joone column selectors are 1-based and inclusive, so the inputs are columns 1 to
	// getNumInputs().
	inputStream.setAdvancedColumnSelector("1-" + trainingSet.getNumInputs());
	input.addInputSynapse(inputStream);
	
	/** Teaching synapse */
	TeachingSynapse trainer = new TeachingSynapse();

	// Setting up the outputs
	MemoryInputSynapse samples = new MemoryInputSynapse();
	// The desired outputs come from the same array as the inputs, so each row must hold its inputs
	// followed by its outputs. With 76 inputs and 4 outputs, the input selector is "1-76" and this
	// one becomes "77-80".
	samples.setInputArray(trainingSet.getInputArray());
	trainer.setDesired(samples);

	// Now a second input stream so we can grab our desired output
	samples.setAdvancedColumnSelector(
					  String.valueOf(trainingSet.getNumInputs() + 1) + "-" 
					  + String.valueOf(trainingSet.getNumInputs() + 
							   trainingSet.getNumOutputs()));

	// Now hook the trainer up at the output
	output.addOutputSynapse(trainer);

	// Now set up our net
	nnet = new NeuralNet();

	nnet.addLayer(input, 0);
	nnet.addLayer(hidden, 1);
	nnet.addLayer(output, 2);

	nnet.setTeacher(trainer);

	Monitor monitor = nnet.getMonitor();
	// Learning rate 0.8 and momentum 0.3, for 200 cycles over the full set.
	monitor.setLearningRate(.8);
	monitor.setMomentum(.3);
	
	// This must equal the number of rows fed in, or one cycle would not cover exactly the whole
	// training set.
	monitor.setTrainingPatterns(numInstances);
	
	monitor.setTotCicles(200);
	monitor.setLearning(true);
	// Registers this object so cicleTerminated runs after every cycle, validating and saving the
	// model as training goes.
	monitor.addNeuralNetListener(this);
	nnet.start();
	nnet.getMonitor().Go();

	// Drops the local reference to the training rows; the memory synapses still hold the arrays
	// they were given.
	trainingSet = null;
    }


    /**
     * Construct the neural network and train the filter with a set of sequences.
     * Note that <code>sequences</code> is given in whatever format the subclass requires.
     */
    public void train(List sequences)
    {
	// Training needs predicted and real structures paired, so this form is rejected.
	throw new IllegalStateException("Invalid");
    }

    /**
     * Takes in a sequence and returns a secondary structure annotated instance of it.
     * 
     * @param sequence     - The amino acid sequence to classify
     * @param localNN      - A local neural net to use (specifically for multithreading!)
     * @param filter       - Should we filter the prediction?
     *
     * @return             - Returns a predicted (filter for prediciton
     *                       filters or just annotate for single source predictors)
     *                       secondary structure annotated sequence.
     *
     * @see                - The single source predictors return the predicted
     *                       secondary structure. The prediction filters return
     *                       a new predicted structure, DIFFERENT from the previous
     *                       prediction
     */
    public ScoreAnnotatedSequence predict(Sequence sequence, NeuralNet localNN, boolean filter)
    {
	// Throws ClassCastException unless the sequence is a ScoreAnnotatedSequence, because the
	// filter needs the per-residue scores.
	return predict((ScoreAnnotatedSequence) sequence, localNN, filter);
    }

    /**
     * Takes in a sequence and returns a secondary structure annotated instance of it.
     * 
     * @param sequence     - The amino acid sequence to classify
     * @param localNNet    - A local neural net to use (specifically for multithreading!)
     * @param filter       - Should we filter the prediction?
     *
     * @return             - Returns a predicted (filter for prediciton
     *                       filters or just annotate for single source predictors)
     *                       secondary structure annotated sequence.
     *
     * @see                - The single source predictors return the predicted
     *                       secondary structure. The prediction filters return
     *                       a new predicted structure, DIFFERENT from the previous
     *                       prediction
     */
    public ScoreAnnotatedSequence predict(ScoreAnnotatedSequence sequence, NeuralNet localNNet, boolean filter)
    {
	ScoreAnnotatedSequence result = null;
	try {
	    // So now let's use our neural net
	    
	    result = new ScoreAnnotatedSequence(sequence);
	
	    // The net loaded from outputFile is cached in the static storedNN and shared by every
	    // NeuralFilter. Callers running in parallel pass their own net instead.
	    if(localNNet == null)
	    {
		if(useStoredNN && storedNN != null)
		    localNNet = storedNN;
		else
		{
		    localNNet = restoreNeuralNet(outputFile);
		    storedNN = localNNet;
		}
	    }

	    // Reached when restoreNeuralNet returns null.
	    if(localNNet == null)
		throw new IllegalStateException("Cannot read in neural net!");

	    Layer input = localNNet.getInputLayer();
	    // Replaces the training memory synapses with direct synapses, so residues can be pushed in
	    // and read out one at a time.
	    input.removeAllInputs();
	    DirectSynapse memInp = new DirectSynapse();
	    input.addInputSynapse(memInp);
	    Layer output = localNNet.getOutputLayer();
	    output.removeAllOutputs();
	    DirectSynapse memOut = new DirectSynapse();
	    output.addOutputSynapse(memOut);
	    
	    // Now we have our neural net -- let's give it some stuff to predict!
	    
	    localNNet.getMonitor().setLearning(false);
	    localNNet.start();
	    
	    // Now populate the training set with feature info. from the
	    // instance we want to classify, and use an empty SymbolList
	    NeuralFilterTrainingSet set = new NeuralFilterTrainingSet();
	    
	    // No real structure is given, so every output row is all zeros; only the inputs are used
	    // here.
	    set.addInstance(sequence.getStructureAnnotation(), sequence.getScores());
	    
	    // Eventually this will store our output
	    SimpleSymbolList structure = new SimpleSymbolList(new StructureTools().getStructure());
	    
	    // Perform the classifications for each residue -- we have to
	    // do this one residue at a time because we're relying on learned
	    // relationships between adjacent elements
	    int index = 1; // DSSP index for SymbolLists is 1-based
	    // Yields one input window per residue, in sequence order, so the output symbols are
	    // appended in the same order.
	    for(Iterator it = set.getInputInstanceIterator(); it.hasNext();)
		{
		    // Give structure to our prediction object
		    Pattern iPattern = new Pattern((double[]) (double[]) it.next());
		    // A hack to make Joone actually feed our neural net
		    iPattern.setCount(1);
		    // Put let's fwd this predicted value to the memInp
		    memInp.fwdPut(iPattern);
		    
		    // And get a result!
		    Pattern pattern = memOut.fwdGet();
		    if(verbose)
			System.out.print("Output #" + index + " = ");
		    
		    // Sigmoid outputs are above -1, so with a non-empty output array maxIndex always ends
		    // at 0 or more.
		    double max = -1;
		    int maxIndex = -1;
		    
		    double [] outputArr = pattern.getArray();
		    NumberFormat formatter = DecimalFormat.getInstance();
		    formatter.setMaximumFractionDigits(3);
		    for (int j = 0; j < outputArr.length; j++)
			{
			    if(outputArr[j] > max)
				{
				    max = outputArr[j];
				    maxIndex = j;
				}
				
			    if(verbose)
				System.out.print(" " + formatter.format(outputArr[j]));
			}
		    
		    // Now we just save the result
		    result.setScore(index, outputArr[3], outputArr[1], outputArr[2]);
		    // The argmax index is mapped back to a structure symbol with the same numbering used
		    // to build the training outputs.
		    Symbol symbol = ProteusTools.convertIntToStructure(maxIndex);
		    structure.addSymbol(symbol);
		
		    if(verbose)
			System.out.println(" Structure = " + symbol.getName());
		    
		    // SymbolList positions and score positions are 1-based, so the index starts at 1.
		    index++;
		}

	    result.setStructureAnnotation(structure);
	    
	    // Let's un-deadlock these Joone synapse thingys
	    Pattern stop = new Pattern(new double[set.getInputInstanceSize()]);
	    // A count of -1 tells the net's layers to stop. Reading it back from memOut waits until
	    // the stop pattern has passed through.
	    stop.setCount(-1);
	    memInp.fwdPut(stop);
	    memOut.fwdGet();
	    
	    if(verbose)
		System.out.println("Finished");
	    
	} catch (IllegalSymbolException e) {
	    // On these exceptions the stack trace is printed and the result built so far is still
	    // returned.
	    e.printStackTrace();
	} catch (ChangeVetoException e) {
	    e.printStackTrace();
	}

	return result;
    }


    public static void main(String [] args)
	throws IllegalSymbolException, ChangeVetoException
    {
	
	SeqSeeDB db = SeqSeeDB.getInstance();

	boolean train = false;
	boolean predict = false;

	// Our arguments
	for(int i = 0; i < args.length; i++)
	    {
		if(args[i].equals("-train"))
		    {
			train = true;

			// printUsage exits the program, so a missing or non-numeric count ends the run.
			if(i < args.length - 1)
			    {
				try
				    {
					// Attempt to parse the next token
					// as a number
					i++;
					numToTrainOn = Integer.parseInt(args[i]);
				    }
				catch(NumberFormatException e)
				    {
					printUsage();
				    }
			    }
			else
			    {
				printUsage();
			    }
		    }
		else if(args[i].equals("-predict"))
		    {
			predict = true;

			// If no number follows -predict, numToPredict keeps its default of 1.
			if(i < args.length - 1)
			    {
				try
				    {
					// Attempt to parse the next token
					// as a number
					i++;
					numToPredict = Integer.parseInt(args[i]);
				    }
				catch(NumberFormatException e)
				    {
					printUsage();
				    }
			    }
		    }
		else if(args[i].equals("-verbose") || args[i].equals("-v"))
		    {
			verbose = true;
		    }
		else if(args[i].equals("-output") || args[i].equals("-o"))
		   {  
		       if(i < args.length - 1)
			   {
			       i++;
			       String arg = args[i];
			       // A following token that starts with '-' is taken as a flag, not a file name,
			       // and ends the run through printUsage.
			       if(arg.charAt(0) == '-')
				   printUsage();
			       else
				   outputFile = arg;
			   }
		   }
	    }

	if(train)
	    {
		NeuralFilter neuralFilter = new NeuralFilter();
		List randomSequences = db.getTrainingSet(numToTrainOn);
		// Reusing the training sequences as validation sequences means cicleTerminated never loads
		// the evaluation set.
		validationSequences = randomSequences;
		List predictedStructures = new ArrayList();
		List realStructures = new ArrayList();

		// Must be set before training starts, because cicleTerminated uses it to build the
		// unfiltered predictions.
		samplePredictor = new SingleSequencePredictor();
		samplePredictor.useStoredNN =  true;

		Iterator it = randomSequences.iterator();
		while(it.hasNext())
		    {
			StructureAnnotatedSequence sequence =
			    (StructureAnnotatedSequence) it.next();
			
			realStructures.add(sequence.getStructureAnnotation());
			StructureAnnotatedSequence predictedSequence = samplePredictor.predict(sequence);
			predictedStructures.add(predictedSequence);
			System.out.println(predictedSequence);
			System.out.println("Real      = " + sequence.getStructureAnnotation().seqString().toUpperCase());
			    
		    }
	    
		// Now train with the predicted and real structures
		neuralFilter.train(predictedStructures, realStructures);
	    }
	else if(predict)
	    {
		SingleSequencePredictor predictor = new SingleSequencePredictor();
		predictor.useStoredNN = true;

		NeuralFilter filter = new NeuralFilter();
		filter.useStoredNN = true;
		// The neural filter is added before the simple filter.
		predictor.addFilter(filter);

		predictor.addFilter(new SimpleFilter());

		// Take a set of random sequences and predict 'em
		List randomSequences = db.getRandomSequences(numToPredict, 0, 100);
		
		Score score = new Score();
		Score filteredScore = new Score();

		Iterator it = randomSequences.iterator();
		while(it.hasNext())
		    {
			StructureAnnotatedSequence sequence = 
			    (StructureAnnotatedSequence) it.next();
		     
			// The first prediction is scored unfiltered; the second call further down gives the
			// filtered result for comparison.
			StructureAnnotatedSequence prediction = predictor.predict(sequence, null, false);
			System.out.println("Sequence: \n" + sequence);

			double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(),
							 prediction.getStructureAnnotation());

			double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(),
							   prediction.getStructureAnnotation());
			score.q3 += q3;
			score.sov += sov;
			
			System.out.println("Prediction:  Q3: " + q3 + 
					   " SOV: " + sov +
					   "\n" + prediction);
			
			prediction = predictor.predict(sequence);

			q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(),
						  prediction.getStructureAnnotation());

			sov = ProteusTools.sovScore(sequence.getStructureAnnotation(),
						    prediction.getStructureAnnotation());

			filteredScore.q3 += q3;
			filteredScore.sov += sov;

			System.out.println("\nPrediction ** filtered ** :  Q3: " + q3 + 
					   " SOV: " + sov +
					   "\n" + prediction);

		    }
		
		// Averages are over the number of sequences; an empty list gives NaN.
		System.out.print("Avg Q3: " + score.q3 / (double) randomSequences.size());
		System.out.println("SOV: " + score.sov / (double) randomSequences.size());
		System.out.print("Filtered Avg Q3: " + filteredScore.q3 / (double) randomSequences.size());
		System.out.println("Filtered SOV: " + filteredScore.sov / (double) randomSequences.size());
	    }
	else
	    printUsage();
    }


    /** Filters cannot be added to a NeuralFilter */
    public void addFilter(PredictionFilter filter) {
	throw new IllegalStateException("Can't add a filter to a NeuralFilter!");
    }

    private static void printUsage()
    {
	System.out.println("Usage: <ProgName> (-train <# seq> | -predict <#seq>) [options]");
	System.out.println("Options: ");
	System.out.println("-train <# sequences>\t\tTrain on a number of sequences");
	System.out.println("-predict <# sequences>\t\tPredict a number of sequences");
	System.out.println("-v, -verbose");
	System.out.println("-o, -output < file>\t\t\tFile to output the training model to (if applicable)");

	// Any usage error ends the process with a non-zero status.
	System.exit(-1);
    }


    /********************
     * 
     * Override Joone events -- when a full training cycle
     * terminates, check how we're doing with some evaluation
     * data as well
     */
    public void cicleTerminated(NeuralNetEvent e)
    {
	super.cicleTerminated(e);
	Monitor mon = (Monitor) e.getSource();
	long c = mon.getCurrentCicle();

	/** Compute any terminal errors */
	long c1 = mon.getTotCicles() - c;
	// c1 counts the remaining cycles. The error is printed every cycle in the last 5, every 5th
	// below 25, every 10th below 200, and every 200th otherwise.
	if(c1 < 5 || (c1 < 25 && c1 % 5 == 0) ||
	   (c1 < 200 && c1 % 10 == 0) || (c1 % 200) == 0)
	     System.out.println(c + " cycles remaining - Training Error = " + mon.getGlobalError());	
	
	SeqSeeDB db = SeqSeeDB.getInstance();

	// Did we grab evaluation sequences yet?
	if(validationSequences == null)
	    validationSequences = db.getEvaluationSet(numToValidate);
	
	Score score = new Score();
	Score filteredScore = new Score();
	// Validation runs on a clone, so pushing patterns through it does not disturb the net being
	// trained.
	NeuralNet localNN = this.nnet.cloneNet();

	// The clone has its listeners removed, so running it does not call this method again.
	localNN.getMonitor().setExporting(false);
	
	// Kill any of it's nnet listeners!
	localNN.removeAllListeners();

	// Predict each of the validation sets

	Iterator it = validationSequences.iterator();
	while(it.hasNext())
	{
	    StructureAnnotatedSequence sequence =
		(StructureAnnotatedSequence) it.next();

	    StructureAnnotatedSequence prediction = samplePredictor.predict(sequence,
									    null,
									    false);
	    score.q3 += ProteusTools.q3Score(sequence.getStructureAnnotation(),
					  prediction.getStructureAnnotation());
	    score.sov += ProteusTools.sovScore(sequence.getStructureAnnotation(),
					    prediction.getStructureAnnotation());
	    
	    // Now the filtered prediction
	    prediction = predict(prediction, localNN);
	

	    filteredScore.q3 += ProteusTools.q3Score(sequence.getStructureAnnotation(),
						       prediction.getStructureAnnotation());
	    filteredScore.sov += ProteusTools.sovScore(sequence.getStructureAnnotation(),
		 		       prediction.getStructureAnnotation());

	}

	System.out.print("Avg Q3: " + (score.q3/(double) validationSequences.size()));
	System.out.println("\t SOV: " + score.sov/(double) validationSequences.size());
	System.out.print("Filtered Q3: " + (filteredScore.q3/(double) validationSequences.size()));
	System.out.println("\t SOV: " + filteredScore.sov/(double) validationSequences.size());
	
	// Sums are compared instead of averages; this is equivalent because the validation set stays
	// the same across cycles.
	if(filteredScore.q3 > bestQ3ScoreSoFar)
	{
	    System.out.println("Best Q3 score so far! (" + 
			       (filteredScore.q3/ (double) validationSequences.size()) + ")");
	    bestQ3ScoreSoFar = filteredScore.q3;
	    Date date = new Date();
	    // Date.getMonth is 0-based, so the file name holds the day of the month and the month
	    // counted from 0.
	    saveNeuralNet("bestNN.model" + date.getDate() + "-" + date.getMonth());
	}

	// The current model is also written to outputFile every 25 remaining cycles, whether or not it
	// improved.
	if(c1 % 25 == 0)
	    saveNeuralNet(outputFile);
    }

}
