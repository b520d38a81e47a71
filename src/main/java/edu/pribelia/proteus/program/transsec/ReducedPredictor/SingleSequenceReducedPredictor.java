/*
 * Trains and applies a Joone feed-forward network that assigns a structure class to each residue
 * of a protein sequence, using the windowed binary encoding built by
 * SingleSequenceReducedTrainingSet. main either trains on random database sequences or predicts
 * some and prints average Q3 and SOV scores. train builds the net into the inherited nnet field
 * and registers itself as listener, so cicleTerminated reports error and periodically saves the
 * model to outputFile. predict later loads that file (or a cached net), rewires its ends to direct
 * synapses and feeds one window per residue. The static fields carry command-line options from
 * main to the instance methods.
 */
package edu.pribelia.proteus.program.transsec.ReducedPredictor;

import edu.pribelia.proteus.program.transsec.NeuralFilter;
import edu.pribelia.proteus.program.transsec.PredictionFilter;
import edu.pribelia.proteus.program.transsec.Predictor;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.Score;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.SimpleFilter;
import edu.pribelia.proteus.util.TrainingSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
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

public class SingleSequenceReducedPredictor extends Predictor {

    // constants
    private static final int LAYER2 = 60;
	/**
	 * Rows of the second hidden layer; the first hidden layer has LAYER2 (60) rows, so the net
	 * narrows from the input width to 60, then 10, then the output width.
	 */
	private static final int LAYER3 = 10;

    // arguments: number of sequences to train
    private static int numToTrainOn = 100;
	/**
	 * Set only by main; numToPredict stays 1 when -predict is given without a count.
	 */
	private static int numToPredict = 1;
    private static boolean verbose = false;
    /**
     * Model file that cicleTerminated writes during training and predict reads when no net is
     * passed in; -o replaces it.
     */
    private static String outputFile = "reducedNN.model";

    /**
     * When true, predict reuses the net cached in storedNN instead of reading the model file again
     * on each call.
     */
    public boolean useStoredNN = false;



    /**
     * Net cached by predict after its first load; it is rewired and restarted on every call.
     */
    private NeuralNet storedNN = null;

    /**
     * When true, train prints each input window decoded back to residue letters, as a check of the
     * 5-bit encoding.
     */
    private boolean _TESTING = false;

    /**
     * Trains a neural network on a given set of sequences
     */
    public void train(List sequences) {
        // create training set
        TrainingSet trainingSet = new SingleSequenceReducedTrainingSet();
        // Each element is cast to StructureAnnotatedSequence, so the list must hold annotated
        // sequences; each adds one input/target pair per residue.
        for (Iterator it = sequences.iterator(); it.hasNext();) {
            trainingSet.addInstance((StructureAnnotatedSequence)it.next());
        }
        try {
            // The assembled set goes to a fixed file in the working directory; a write failure
            // only prints a message and training continues.
            OutputStream file = new FileOutputStream("reducedTS.set");
            try {
                trainingSet.writeToStream(file);
            } finally {
                file.close();
            }
        } catch (IOException ex) {
            System.out.println("Cannot perform output.");
        }

        if (_TESTING) {
            for (Iterator it = trainingSet.getInputInstanceIterator(); it.hasNext(); ) {
                double[] instance = (double[])it.next();

                int BINARY_RES = 5; // constant for binary input/output

                // Each residue takes five consecutive inputs, most significant bit first, weighing
                // 16, 8, 4, 2 and 1; e.g. bits 0,1,1,0,1 rebuild the code 13.
                for (int i = 0; i < instance.length/5; i++) {
                    double value = 0;
                    if (instance[i*5 + 0] == 1) value += (Math.pow(2,BINARY_RES-1));
                    if (instance[i*5 + 1] == 1) value += (Math.pow(2,BINARY_RES-2));
                    if (instance[i*5 + 2] == 1) value += (Math.pow(2,BINARY_RES-3));
                    if (instance[i*5 + 3] == 1) value += (Math.pow(2,BINARY_RES-4));
                    if (instance[i*5 + 4] == 1) value += (Math.pow(2,BINARY_RES-5));

                    System.out.print(ProteusTools.convertToChar(ProteusTools.convertIntToSymbol((int)value)));
                }
                System.out.println();
            }
        }

        // create layers
        LinearLayer input = new LinearLayer();
        // Input and output widths come from the training set (95 and 4 for the windowed encoding);
        // the hidden widths come from LAYER2 and LAYER3.
        input.setRows(trainingSet.getNumInputs());
        SigmoidLayer hidden1 = new SigmoidLayer();
        hidden1.setRows(LAYER2);
        SigmoidLayer hidden2 = new SigmoidLayer();
		hidden2.setRows(LAYER3);
        SigmoidLayer output = new SigmoidLayer();
        output.setRows(trainingSet.getNumOutputs());
        // set up synapses
        FullSynapse synapse_IH1 = new FullSynapse();
        input.addOutputSynapse(synapse_IH1);
        hidden1.addInputSynapse(synapse_IH1);

		FullSynapse synapse_H1_H2 = new FullSynapse();
        hidden1.addOutputSynapse(synapse_H1_H2);
        hidden2.addInputSynapse(synapse_H1_H2);

        FullSynapse synapse_H2O = new FullSynapse();
        hidden2.addOutputSynapse(synapse_H2O);
        output.addInputSynapse(synapse_H2O);
        // create input stream
        int numInstances = trainingSet.numInstances();
        MemoryInputSynapse inputStream = new MemoryInputSynapse();
        // The same in-memory rows feed both the input layer and the teacher: columns 1 to
        // numInputs are inputs and the next numOutputs columns are desired outputs, e.g. 1-95 and
        // 96-99 for 95 inputs and 4 outputs.
        inputStream.setInputArray(trainingSet.getInputArray());
        inputStream.setAdvancedColumnSelector("1-"+trainingSet.getNumInputs());
        input.addInputSynapse(inputStream);
        TeachingSynapse trainer = new TeachingSynapse();
        MemoryInputSynapse samples = new MemoryInputSynapse();
        samples.setInputArray(trainingSet.getInputArray());
        trainer.setDesired(samples);
        samples.setAdvancedColumnSelector(String.valueOf(trainingSet.getNumInputs() + 1) + "-" + String.valueOf(trainingSet.getNumInputs()+trainingSet.getNumOutputs()));
        output.addOutputSynapse(trainer);
        // Kept in the inherited nnet field so saveNeuralNet in cicleTerminated can write it out
        // while training runs.
        nnet = new NeuralNet();
        nnet.addLayer(input, NeuralNet.INPUT_LAYER);
        nnet.addLayer(hidden1, NeuralNet.HIDDEN_LAYER);
		nnet.addLayer(hidden2, NeuralNet.HIDDEN_LAYER);
        nnet.addLayer(output, NeuralNet.OUTPUT_LAYER);
        nnet.setTeacher(trainer);
        Monitor monitor = nnet.getMonitor();
        // Each cycle passes over every instance, for 200 cycles, with learning rate 0.3 and
        // momentum 0.2.
        monitor.setLearningRate(0.3);
        monitor.setMomentum(0.2);
        monitor.setTrainingPatterns(numInstances);
        monitor.setTotCicles(200);
        monitor.setLearning(true);
        // Routes each finished cycle to cicleTerminated, which prints progress and saves the
        // model.
        monitor.addNeuralNetListener(this);
        nnet.start();
        nnet.getMonitor().Go();

        System.out.println("Number of instances: " + numInstances);
    }

    /** Predicts the structure of a given sequence */
    public ScoreAnnotatedSequence predict(Sequence sequence, NeuralNet localNNet, boolean doFilter) {
        // Stays null if building the annotated sequence fails; a later symbol error returns
        // whatever has been filled in so far.
        ScoreAnnotatedSequence result = null;
        try {
            result = new ScoreAnnotatedSequence(sequence);
            // Without a supplied net, the model file is read unless useStoredNN is set and a net
            // is already cached; either way the net is cached for later calls.
            if (localNNet == null) {
                if (!useStoredNN || storedNN == null) localNNet = restoreNeuralNet(outputFile);
                else localNNet = storedNN;
                storedNN = localNNet;
            }
            if (localNNet == null) throw new IllegalStateException("Cannot read in neural net!");
            Layer input = localNNet.getInputLayer();
            // The training-time input and teacher synapses are replaced by direct synapses, so
            // windows can be pushed and answers pulled one at a time.
            input.removeAllInputs();
            DirectSynapse memInp = new DirectSynapse();
            input.addInputSynapse(memInp);
            Layer output = localNNet.getOutputLayer();
            output.removeAllOutputs();
            DirectSynapse memOut = new DirectSynapse();
            output.addOutputSynapse(memOut);
            // Learning is switched off so feeding windows does not change the weights.
            localNNet.getMonitor().setLearning(false);
            localNNet.start();

            // Encodes the sequence with the same windowing as training, one input vector per
            // residue; the target rows stay all zero because no structure is known.
            TrainingSet set = new SingleSequenceReducedTrainingSet();
            set.addInstance(sequence);

            SimpleSymbolList structure = new SimpleSymbolList(new StructureTools().getStructure());

            int i = 0;
            for (Iterator it = set.getInputInstanceIterator(); it.hasNext();) {
                // Count 1 marks an ordinary pattern; fwdGet waits for the answer to this window
                // before the next one is sent, keeping outputs in residue order.
                Pattern iPattern = new Pattern((double [])it.next());
                iPattern.setCount(1);
                memInp.fwdPut(iPattern);
                Pattern pattern = (Pattern) memOut.fwdGet();
                if (verbose) System.out.print("Output #" + ++i + " = ");
                // The highest output wins and ties keep the lower index; e.g. outputs 0.1, 0.7,
                // 0.2, 0.05 select index 1.
                double max = -1;
                int maxIndex = -1;
                double[] outputArr = pattern.getArray();
                NumberFormat formatter = DecimalFormat.getInstance();
                formatter.setMaximumFractionDigits(3);
                for (int j = 0; j < outputArr.length; j++) {
                    if (outputArr[j] > max) {
                        max = outputArr[j];
                        maxIndex = j;
                    }
                    if (verbose)System.out.print(" " + formatter.format(outputArr[j]));
                }
                Symbol symbol = ProteusTools.convertIntToStructure(maxIndex);
                structure.addSymbol(symbol);
                // coil, helix and strand scores, which the NeuralFilter reads
                result.setScore(structure.length(), outputArr[3], outputArr[1], outputArr[2]);
                if (verbose) System.out.println(" Structure = " + symbol.getName());
            }

            // set the prediction
            result.setStructureAnnotation(structure);


            // A pattern with count -1 tells the running net that input has ended; the matching
            // fwdGet waits for it to pass through, so the net stops before the method returns and
            // can be started again on the next call.
            Pattern stop = new Pattern(new double[set.getInputInstanceSize()]);
            stop.setCount(-1);
            memInp.fwdPut(stop);
            memOut.fwdGet();

            if (verbose) System.out.println("Finished");

            // Filters run in the order they were added, each receiving the previous filter's
            // result.
            if (doFilter) {
                for (Iterator it = filters.iterator(); it.hasNext();) {
                    result = ((PredictionFilter)it.next()).filter(result);
                }

            }

        }
        catch (IllegalSymbolException e) {
            e.printStackTrace();
        }
        catch (ChangeVetoException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * c1 is total cycles minus the monitor's current cycle. Progress prints for every c1 under 5,
     * even values under 25, multiples of 5 under 200 and multiples of 200; the model is saved
     * whenever c1 is a multiple of 25, e.g. 0, 25, 50 with 200 cycles.
     */
    public void cicleTerminated(NeuralNetEvent e) {
        super.cicleTerminated(e);
        Monitor mon = (Monitor)e.getSource();
        long c = mon.getCurrentCicle();
        long c1 = mon.getTotCicles() - c;
        if (c1 < 5 || (c1 < 25 && c1%2 == 0) || (c1 < 200 && c1%5 == 0) || c1 % 200 == 0) {
            System.out.println(c + " cycles remaining - Error = " + mon.getGlobalError());
        }
        if (c1 % 25 == 0) {
            saveNeuralNet(outputFile);
        }
    }

    // ================================================
    // Main Application
    // ================================================


    public static void main(String[] args) throws IllegalSymbolException,
            ChangeVetoException {

        SeqSeeDB db = SeqSeeDB.getInstance();
        boolean train = false;
        boolean predict = false;

        // Arguments are read left to right: -train needs a count or printUsage exits, -o with
        // nothing after it is ignored, a -o value starting with '-' exits via printUsage, and
        // unknown arguments are skipped.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-train")) {
                train = true;
                if (i < args.length - 1) {
                    try {
                        i++;
                        numToTrainOn = Integer.parseInt(args[i]);
                    } catch (NumberFormatException e) {
                        printUsage();
                    }
                } else printUsage();
            } else if (args[i].equals("-predict")) {
                predict = true;
                if (i < args.length - 1) {
                    try {
                        i++;
                        numToPredict = Integer.parseInt(args[i]);
                    } catch (NumberFormatException e) {
                        printUsage();
                    }
                }
            } else if (args[i].equals("-verbose") || args[i].equals("-v")) {
                verbose = true;
            } else if (args[i].equals("-output") || args[i].equals("-o")) {
                if (i < args.length - 1) {
                    i++;
                    String arg = args[i];
                    if (arg.charAt(0) == '-') {
                        printUsage();
                    } else {
                        outputFile = arg;
                    }
                }
            }
        }
        // Training takes precedence when both -train and -predict are given.
        if (train) {
            Predictor predictor = new SingleSequenceReducedPredictor();
            SimpleFilter filter = new SimpleFilter();
            predictor.addFilter(filter);
            List randomSequences = db.getRandomSequences(numToTrainOn, 1000, 3000);
            predictor.train(randomSequences);

        }
        else if (predict) {
            SingleSequenceReducedPredictor predictor = new SingleSequenceReducedPredictor();
            NeuralFilter NFfilter =  new NeuralFilter();
            // Both the predictor and its NeuralFilter are told to reuse their loaded net, so
            // neither reloads its model for every sequence.
            NFfilter.useStoredNN = true;
            predictor.addFilter(NFfilter);
            SimpleFilter filter = new SimpleFilter();
            predictor.useStoredNN = true;
            predictor.addFilter(filter);

            List randomSequences = db.getRandomSequences(numToPredict, 0, 100);
            Score score = new Score();
            Score filteredScore = new Score();

            for (Iterator it = randomSequences.iterator(); it.hasNext(); ) {
                StructureAnnotatedSequence sequence = (StructureAnnotatedSequence)it.next();
                // Each sequence is scored twice, first without filters and then through the
                // one-argument predict, with separate Q3 and SOV totals for each.
                StructureAnnotatedSequence prediction = predictor.predict(sequence, null, false);

                System.out.println("Sequence: \n" + sequence);
                double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
                double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
                score.q3 += q3;
                score.sov += sov;
                System.out.println("Prediction:  Q3: " + q3 + " SOV: " + sov + "\n" + prediction);

                prediction = predictor.predict(sequence);
                q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
                sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
                filteredScore.q3 += q3;
                filteredScore.sov += sov;
                System.out.println("Prediction filtered:  Q3: " + q3 + " SOV: " + sov + "\n" + prediction);
            }

            // Totals are divided by the number of sequences to give per-sequence averages.
            System.out.print("Avg Q3: " + score.q3/randomSequences.size()) ;
            System.out.println("SOV: " + score.sov/randomSequences.size());

            System.out.print("Filtered Avg Q3: " + filteredScore.q3/randomSequences.size()) ;
            System.out.println("Filtered SOV: " + filteredScore.sov/randomSequences.size());

        }
        else {
            printUsage();
        }
    }

    /**
     * Ends the program with status -1, so nothing in main runs after a call to it.
     */
    private static void printUsage() {
        System.out.println("Usage: <ProgName> (-train <# seq> | -predict <#seq>) [options]");
        System.out.println("Options: ");
        System.out.println("-train <# sequences>\t\tTrain on a number of sequences");
        System.out.println("-predict <# sequences>\t\tPredict a number of sequences");
        System.out.println("-v, -verbose");
        System.out.println("-o, -output < file>\t\t\tFile to output the training model to (if applicable)");
        System.exit(-1);
    }
}
