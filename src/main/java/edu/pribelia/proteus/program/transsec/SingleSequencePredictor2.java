/*
 * Trains and applies a three-layer Joone feed-forward network that maps a window of residues
 * around each position to four structure outputs, and scores its predictions with Q3 and SOV.
 * train turns annotated sequences into a SingleSequenceTrainingSet, writes it to disk, wires a
 * linear input layer and sigmoid hidden and output layers to memory-backed input and teacher
 * synapses, and starts learning with this object registered as listener. After each cycle,
 * cicleTerminated clones the network, runs predict on held-out sequences with and without filters,
 * and saves the network when the summed Q3 improves and at periodic checkpoints. predict rewires a
 * network to direct synapses and feeds it one pattern per residue, while the static storedNN
 * caches a network loaded from outputFile when useStoredNN is set. main parses flags and runs
 * training, prediction on an evaluation set, or evaluation over a structure database file.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.Score;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.SimpleFilter;
import edu.pribelia.proteus.util.StructureDB;
import edu.pribelia.proteus.util.TrainingSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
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
 * Creates a predictor and trains it on some sequences. The network inputs are generated
 * based solely on the sequence in the input window.
 */
public class SingleSequencePredictor2 extends Predictor {

    /**
     * Row count of the hidden layer built in train; the -layer option in main overwrites it
     * together with LAYER3.
     */
    private static int LAYER2 = 128;
    private static int LAYER3 = 20;


    /**
     * Relative path, so each call to train overwrites this file in the working directory.
     */
    private static final String TRAINING_SET_FILE = "trainingSet.ser";
    /**
     * Default sequence count for -train and -predict; main replaces these from the number that
     * follows the flag.
     */
    private static int numToTrainOn = 100;
    private static int numToPredict = 10;
    private static boolean verbose = false;
    private static String outputFile = "testNN.model";

    /**
     * If true, we will always use same neural net that we previously used
     */
    public boolean useStoredNN = false;
    /**
     * Static, so every instance shares it; predict fills it whenever it loads from outputFile and
     * clears it at the end of a call unless useStoredNN is true.
     */
    private static NeuralNet storedNN = null; // only used if useStoredNN is true


    /**
     * Fraction of patterns used for training, the rest for validation; with 1000 instances, split
     * is (int)(1000 * .66) = 660 training and 340 validation patterns.
     */
    private double percentageSplit = .66;

    /**
     * Loaded lazily on the first cicleTerminated and reused for every later cycle, so all cycles
     * are measured against the same sequences.
     */
    private List validationSequences = null;
    private final int numToValidate = 50; // number of sequences to validate with each cycle
    /**
     * Holds a raw sum of per-sequence Q3 scores, not an average; cicleTerminated compares each
     * cycle's sum against it.
     */
    private double bestQ3ScoreSoFar = 0.0;
    private double bestValError = Double.MAX_VALUE;
    private double bestFilteredQ3ScoreSoFar = 0.0;

    public SingleSequencePredictor2(){
        super();
    }

    /**
     * Train the network on a set of instances.
     */
    public void train(List sequences )  {

        // Each sequence adds one input row and one output row per residue, so numInstances later
        // counts residues, not sequences.
        TrainingSet trainingSet = new SingleSequenceTrainingSet();

        // Add each sequence to the training set
        for (Iterator iterator = sequences.iterator(); iterator.hasNext();) {
            StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) iterator.next();
            trainingSet.addInstance(sequence);
        }

        // print this training set to the file system
        try {
            // A failed write only prints a message; training still proceeds from the in-memory
            // set.
            OutputStream file = new FileOutputStream( TRAINING_SET_FILE );
            try {
                trainingSet.writeToStream( file);
            }
            finally {
                file.close();
            }
        }
        catch(IOException ex) {
            System.out.println("Cannot perform output.");
        }

        // Input width and output width both come from the training set, so the network always
        // matches the encoding used by SingleSequenceTrainingSet.
        LinearLayer input = new LinearLayer();
        input.setRows(trainingSet.getNumInputs());
        SigmoidLayer hidden = new SigmoidLayer();
        hidden.setRows(LAYER2);
        SigmoidLayer output = new SigmoidLayer();
        output.setRows(trainingSet.getNumOutputs());
        FullSynapse synapse_IH = new FullSynapse(); /* from Input to Hidden */
        input.addOutputSynapse(synapse_IH);
        hidden.addInputSynapse(synapse_IH);
        FullSynapse synapse_HO = new FullSynapse(); /* from Hidden to Output */
        hidden.addOutputSynapse(synapse_HO);
        output.addInputSynapse(synapse_HO);




        int numInstances = trainingSet.numInstances();

        // The input and teacher synapses read the same array and select different columns, so each
        // row is expected to hold the inputs first and the desired outputs right after them.
        MemoryInputSynapse inputStream = new MemoryInputSynapse();
        inputStream.setInputArray(trainingSet.getInputArray() );
        inputStream.setAdvancedColumnSelector("1-"+trainingSet.getNumInputs() );
        input.addInputSynapse(inputStream);
        // Truncating cast, so any fractional pattern goes to validation.
        int split = (int)(numInstances * percentageSplit);



        TeachingSynapse trainer = new TeachingSynapse();
        MemoryInputSynapse samples = new MemoryInputSynapse();
        samples.setInputArray( trainingSet.getInputArray() );
        trainer.setDesired(samples);
        // Joone column selectors are 1-based and inclusive: with N inputs and M outputs the
        // teacher reads columns N+1 through N+M, e.g. 400-403 when N is 399 and M is 4.
        samples.setAdvancedColumnSelector( String.valueOf(trainingSet.getNumInputs()+1) +"-"+String.valueOf(trainingSet.getNumInputs()+trainingSet.getNumOutputs() ));
        output.addOutputSynapse(trainer);




        nnet = new NeuralNet();
        nnet.addLayer(input, NeuralNet.INPUT_LAYER);
        nnet.addLayer(hidden, NeuralNet.HIDDEN_LAYER);
        nnet.addLayer(output, NeuralNet.OUTPUT_LAYER);
        nnet.setTeacher(trainer);
        Monitor monitor = nnet.getMonitor();
        monitor.setLearningRate(0.8);
        monitor.setMomentum(0.3);


        // allocate the first 66% to training
        monitor.setTrainingPatterns(split);
        // Validation takes whatever training does not, so the two counts always add up to
        // numInstances.
        monitor.setValidationPatterns(numInstances - split);

        // 500 passes over the training patterns, with weight updates switched on by
        // setLearning(true).
        monitor.setTotCicles(500);
        monitor.setLearning(true);

        // Registering this object makes Joone call cicleTerminated after each cycle, which drives
        // validation and saving.
        monitor.addNeuralNetListener(this);

        nnet.start();
        nnet.getMonitor().Go();


        System.out.println("Number of instances: "+numInstances);

        PredictionScore instanceDistribution = new PredictionScore();

        // Output rows are one-hot, so these sums count residues per class; the slots are read as 0
        // gap, 1 helix, 2 strand, 3 coil, e.g. a row {0,1,0,0} adds one to helix.
        Iterator outputIt = trainingSet.getOutputInstanceIterator();
        while( outputIt.hasNext() ){
            double[] outputInstance = (double[]) (double[]) outputIt.next();
            instanceDistribution.helix += outputInstance[1];
            instanceDistribution.coil  += outputInstance[3];
            instanceDistribution.gap   += outputInstance[0];
            instanceDistribution.strand+= outputInstance[2];
        }


        System.out.println("Instance distribution: ");
        System.out.println("Helix = "+instanceDistribution.helix);
        System.out.println("Coil = "+instanceDistribution.coil);
        System.out.println("Strand = "+instanceDistribution.strand);
        System.out.println("Gap = "+instanceDistribution.gap);

    }

    /**
     * @param sequence Residues to predict the structure of
     * @return a sequence annotated with both a secondary structure and the helix strand and coil scores.
     */
    public ScoreAnnotatedSequence predict( Sequence sequence, NeuralNet localNNet, boolean doFilter ) {
        // If an IllegalSymbolException is thrown below, only its stack trace is printed and result
        // is returned as it stood, possibly null or without a structure annotation.
        ScoreAnnotatedSequence result = null;

        try {
            result = new ScoreAnnotatedSequence(sequence);

            // A caller-supplied network is used as is; otherwise the cached one is taken only when
            // caching is enabled, else the model is read from outputFile and cached.
            if (localNNet == null) {
                if ( useStoredNN && storedNN != null){
                    localNNet = storedNN;
                }
                else {
                    localNNet = restoreNeuralNet( outputFile );// try to read in saved neural net
                    storedNN = localNNet;
                }
            }

            if (localNNet != null ){

                // The training synapses are replaced by direct synapses so patterns can be pushed
                // and pulled by hand; this mutates the given network, which is why cicleTerminated
                // hands in a clone rather than the training network.
                Layer input = localNNet.getInputLayer();
                input.removeAllInputs();
                DirectSynapse memInp = new DirectSynapse();
                input.addInputSynapse(memInp);
                Layer output = localNNet.getOutputLayer();
                output.removeAllOutputs();
                DirectSynapse memOut = new DirectSynapse();
                output.addOutputSynapse(memOut);
                // Start the net using the pre-trained weights
                localNNet.getMonitor().setLearning(false);
                // With learning off, the started network only runs forward passes on the existing
                // weights.
                localNNet.start();


                // Building a one-sequence set reuses the same window encoding as training; its
                // output rows are all zero and are not read here.
                TrainingSet set = new SingleSequenceTrainingSet();
                set.addInstance( sequence );


                Pattern pattern;

                Symbol[] symbolList = new Symbol[set.numInstances()];
                // Positions are 1-based, matching BioJava symbol indexing and the setScore call;
                // symbolList itself is filled at index-1.
                int index = 1;
                Iterator it = set.getInputInstanceIterator();
                while( it.hasNext() )
                {
                    double[] instance = (double[]) (double[]) it.next();
                    Pattern iPattern = new Pattern( instance );
                    iPattern.setCount(1);
                    // Each put is matched by one get before the next put, so outputs come back in
                    // residue order and pair with the right position.
                    memInp.fwdPut(iPattern);
                    pattern = memOut.fwdGet(); // takes it off the queue
                    if( verbose) System.out.print("Output #"+ index +" = ");

                    // output the win symbol (the one with the highest score)
                    double max = -1;
                    int maxIndex = -1;
                    double[] outputArr = pattern.getArray();
                    NumberFormat formatter = DecimalFormat.getInstance();
                    formatter.setMaximumFractionDigits(3);


                    for( int j = 0; j < outputArr.length; j++ ) {

                        if (outputArr[j] > max) {
                            max = outputArr[j];
                            maxIndex = j;
                        }


                        if( verbose ) System.out.print (" "+formatter.format(outputArr[j] ));

                    }

                    // Only output slots 3, 1 and 2 are stored as scores for this position; slot 0
                    // is used only through the argmax.
                    result.setScore( index, outputArr[3], outputArr[1], outputArr[2]);

                    Symbol symbol = ProteusTools.convertIntToStructure(maxIndex);
                    symbolList[index-1] = symbol;
                    if( verbose ) System.out.println (" Structure = "+symbol.getName() );


                    index ++;
                }



                SimpleSymbolList structure = new SimpleSymbolList( symbolList, symbolList.length, new StructureTools().getStructure() );
                result.setStructureAnnotation( structure );

                // A pattern with count -1 is Joone's end-of-input signal, which stops the
                // network's layers; the following get waits for it to pass through so the net is
                // stopped before return.
                Pattern stop = new Pattern(new double[set.getInputInstanceSize()]);
                stop.setCount(-1);
                memInp.fwdPut(stop);
                memOut.fwdGet();

                if( verbose ) System.out.println ("Finished");


                // Filters run in the order they were added, each receiving the previous filter's
                // result.
                if( doFilter ) {
                    Iterator filterIt = filters.iterator() ;
                    while(filterIt.hasNext() ) {
                        PredictionFilter filter = (PredictionFilter) filterIt.next();
                        result = filter.filter( result );
                    }
                }
            }
            else {
               throw new IllegalStateException("Cannot read in neural net!");
            }

        }
        catch (IllegalSymbolException e) {
            e.printStackTrace();
        }



        // Without caching, the next call that passes a null network reloads from outputFile,
        // picking up any checkpoint saved meanwhile.
        if( !useStoredNN ) {
            storedNN = null;
            localNNet = null;
        }
        return result;
    }



    public void cicleTerminated(NeuralNetEvent e) {

        try {
            // The inherited handler runs first so its behaviour is kept before validation starts.
            super.cicleTerminated(e);
            Monitor mon = (Monitor)e.getSource();
            long c = mon.getCurrentCicle();


            // cycle is total minus the monitor's current count; with 500 total and a current count
            // of 490, cycle is 10.
            long cycle = mon.getTotCicles() - c;


            // Printing thins out as cycle grows: 3 prints, 15 prints, 30 prints, 37 does not, 400
            // prints.
            if (cycle < 5 || (cycle < 25 && cycle % 5 == 0) || (cycle < 200 && cycle % 10 == 0) || cycle % 200 == 0 ) {
                System.out.println(c + " cycles remaining - Training Error = " + mon.getGlobalError());

            }


            if (validationSequences == null) {
                SeqSeeDB db = SeqSeeDB.getInstance();
                // Fifty sequences taken from the last 1000 database entries, while main trains on
                // entries below that range.
                validationSequences = db.getEvaluationSet2( numToValidate, db.size() - 1000, db.size(), 7  );
            }
            Score score = new Score();
            Score filteredScore = new Score();
            // Predicting on a clone leaves the training network's synapses untouched; turning off
            // exporting and removing listeners stops the clone from writing out or notifying this
            // listener.
            NeuralNet localNN = nnet.cloneNet();
            // clean up extra resources used by the cloned neural net
            localNN.getMonitor().setExporting(false);
            localNN.removeAllListeners();

            NumberFormat format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(4);
            int i = 0;
            // On odd cycles the loop stops once i exceeds 10, so only about eleven sequences are
            // scored; on even cycles all of them are.
            for (Iterator iterator = validationSequences.iterator(); iterator.hasNext() && (i <= 10 || cycle % 2 == 0); ) {
                try {
                    StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) iterator.next();
                    StructureAnnotatedSequence prediction = predict(sequence, localNN, false);
                    double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
                    double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
                    // i counts sequences that reached this point and drives both the five printed
                    // samples and the averages below.
                    if (i++ < 5) System.out.println("Without filter:  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + prediction);
                    score.q3 += q3;
                    score.sov += sov;

                    // Same clone, now with doFilter set, so the filtered and unfiltered scores
                    // come from identical network weights.
                    prediction = predict(sequence, localNN, true);
                    q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
                    sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
                    if (i < 5) System.out.println("Filtered:  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + prediction);

                    filteredScore.q3 += q3;
                    filteredScore.sov += sov;

                }
                catch (Throwable t) {
                    // A failure skips only the rest of that sequence; if it happens after the
                    // unfiltered scoring, that sequence counts toward score but not filteredScore.
                    t.printStackTrace();
                }

            }


            // Averages divide by i, so if no sequence was scored 0.0/0 prints NaN.
            System.out.print("Avg Q3: "+score.q3/i );
            System.out.println("\t SOV: "+score.sov/i);

            System.out.print("Filtered Q3: "+ filteredScore.q3/i);
            System.out.println("\t SOV: "+filteredScore.sov/i);

            // The test uses the raw sum; the printed figure divides that sum by the full
            // validation list size.
            if( score.q3 > bestQ3ScoreSoFar) {
                System.out.println("Best Q3 score so far! ("+ (score.q3/validationSequences.size()) +")");
                bestQ3ScoreSoFar = score.q3;
                // save nn

                Date date = new Date();
                // File name gets the day of the month and Date.getMonth, giving a separate
                // best-model file per day.
                saveNeuralNet("bestNN.model"+date.getDate()+"-"+date.getMonth() );
            }

            if(  filteredScore.q3 > bestFilteredQ3ScoreSoFar ) {
               System.out.println("Best Filtered Q3 score so far! ("+ (filteredScore.q3/validationSequences.size()) +")");
               bestFilteredQ3ScoreSoFar = filteredScore.q3;
               // save filtered nn
               Date date = new Date();
               // getMonth is zero-based, so one is added here to get the calendar month.
               saveNeuralNet("bestFilteredNN.model"+date.getDate()+"-"+(date.getMonth() + 1) );
            }

            // Checkpoints go to outputFile, the same file predict loads when it is given no
            // network.
            if( cycle != 0 && cycle % 25 == 0 )
                saveNeuralNet( outputFile );
              

        }
       catch(Throwable t) {
           // Catching everything keeps an error in validation or saving from escaping into Joone's
           // event dispatch.
           t.printStackTrace();
       }
    }


    /**
     * Flags are read left to right and later ones overwrite earlier values; printUsage exits the
     * JVM, so a bad value ends the run at once.
     */
    public static void main(String[] args) {

        SeqSeeDB db = SeqSeeDB.getInstance();

        boolean train = false;
        boolean predict = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-train")){
                train = true;
                if (i < args.length - 1) {
                    try {
                        // The number is consumed here, so the loop skips it on the next step.
                        numToTrainOn = Integer.parseInt(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        // unable to parse number
                        printUsage();
                    }
                }
                else {
                    // missing number of sequences
                    printUsage();
                }
            }
            else if( args[i].equals("-predict")) {
                predict = true;
                if (i < args.length - 1) {
                    try {
                        numToPredict = Integer.parseInt(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        // unable to parse number
                        printUsage();
                    }
                }
            }
            else if( args[i].equals("-verbose") || args[i].equals("-v")) {
                verbose = true;
            }
            else if( args[i].equals("-output") || args[i].equals("-o")) {
                if( i < args.length - 1  ) {
                    String arg = args[++i];

                    // A value starting with '-' is taken as a missing file name rather than a
                    // file.
                    if( arg.charAt(0) == '-' )
                        printUsage();
                    else {
                        outputFile = arg;
                    }
                }
            }
            else if( args[i].contains("-layer")) {
                // Matched with contains, so any argument holding "-layer" lands here; it also
                // turns on training and reads two numbers for the layer sizes.
                train = true;
                if (i < args.length - 2) {
                    try {
                        LAYER2 = Integer.parseInt(args[++i]);
                        LAYER3 = Integer.parseInt(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        // unable to parse number
                        printUsage();
                    }
                }
            }
            else if( args[i].equals("-validate")) {
                // Sets only the count; it does not turn on prediction by itself.
                numToPredict = Integer.parseInt(args[++i]);
            }
            else if (args[i].equals("-pdbEval")) {
                     // This branch does its whole evaluation immediately and returns, so arguments
                     // after the file name are never read.
                     Score score = new Score();
                     Score filteredScore = new Score();
                     NumberFormat format = NumberFormat.getNumberInstance();
                     format.setMaximumFractionDigits(4);

                     SingleSequencePredictor2 predictor = new SingleSequencePredictor2();
                     // Caching means the model is read from outputFile once and reused for every
                     // sequence in the file.
                     predictor.useStoredNN = true;


                     PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
                     predictor.addFilter( ps2Ffilter );

                     SimpleFilter filter = new SimpleFilter();
                     predictor.addFilter( filter );

                     StructureDB newdb = new StructureDB( args[++i]);
                     SequenceIterator it = newdb.sequenceIterator();

                     while( it.hasNext() )
                     {
                         StructureAnnotatedSequence sequence = null;
                         try {
                             sequence = (StructureAnnotatedSequence) it.nextSequence();
                             // A null network makes predict use the cached model, with filters off
                             // for the unfiltered score.
                             ScoreAnnotatedSequence prediction = predictor.predict(sequence, null, false);
                             System.out.println("Sequence: \n"+sequence);
                             double q3 = ProteusTools.q3Score( sequence.getStructureAnnotation(), prediction.getStructureAnnotation() );
                             double sov = ProteusTools.sovScore( sequence.getStructureAnnotation(), prediction.getStructureAnnotation() );
                             score.q3 += q3;
                             score.sov += sov;
                             System.out.println("Prediction:  Q3: "+format.format(q3)+" SOV: "+format.format(sov)+prediction );

                             // The single-argument predict inherited from Predictor supplies the
                             // figures summed into filteredScore.
                             prediction = predictor.predict(sequence);
                             q3 = ProteusTools.q3Score( sequence.getStructureAnnotation(), prediction.getStructureAnnotation() );
                             sov = ProteusTools.sovScore( sequence.getStructureAnnotation(), prediction.getStructureAnnotation() );

                             filteredScore.q3 += q3;
                             filteredScore.sov += sov;
                             System.out.println("\nPrediction ** filtered ** :  Q3: "+format.format(q3)+" SOV: "+format.format(sov)+prediction );
                         }
                         catch (BioException e) {
                             e.printStackTrace();
                         }
                         catch (Throwable t) {
                             t.printStackTrace();
                         }

                     }

                     // Averages divide by the database size, so sequences that threw count as
                     // zero.
                     System.out.print("Avg Q3: "+ format.format( score.q3/newdb.size()  ));
                     System.out.println("\tSOV: "+ format.format( score.sov/newdb.size()  ));

                     System.out.print("Filtered Avg Q3: "+ format.format( filteredScore.q3/newdb.size()  ));
                     System.out.println("\tFiltered SOV: "+ format.format( filteredScore.sov/newdb.size()  ));
                     return;
            }
            else {
                // invalid argument
                printUsage();
            }


        }

        // Training wins when both flags are given.
        if (train) {

             Predictor predictor = new SingleSequencePredictor2();
            PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
             predictor.addFilter( ps2Ffilter );

            SimpleFilter filter = new SimpleFilter();
            predictor.addFilter( filter );

            // Training draws only from entries below the last 1000, the range cicleTerminated
            // takes its validation sequences from.
            List randomSequences = db.getRandomSequences(numToTrainOn, 0, db.size()-1000);
            predictor.train( randomSequences );

        }
        else if (predict) {
            SingleSequencePredictor2 predictor = new SingleSequencePredictor2();

            PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
            predictor.addFilter( ps2Ffilter );

            SimpleFilter filter = new SimpleFilter();
            predictor.useStoredNN = true;

            predictor.addFilter( filter );

            // Same scoring as the -pdbEval branch, but over a set from the database and averaged
            // over its size.
            List randomSequences = db.getEvaluationSet( numToPredict );
            Score score = new Score();
            Score filteredScore = new Score();
            NumberFormat format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(4);
            for (Iterator iterator = randomSequences.iterator(); iterator.hasNext();) {
                 StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) iterator.next();
                ScoreAnnotatedSequence prediction = predictor.predict(sequence, null, false);
                System.out.println("Sequence: \n"+sequence);
                double q3 = ProteusTools.q3Score( sequence.getStructureAnnotation(), prediction.getStructureAnnotation() );
                double sov = ProteusTools.sovScore( sequence.getStructureAnnotation(), prediction.getStructureAnnotation() );
                score.q3 += q3;
                score.sov += sov;
                System.out.println("Prediction:  Q3: "+format.format(q3)+" SOV: "+format.format(sov)+prediction );

                prediction = predictor.predict(sequence);
                q3 = ProteusTools.q3Score( sequence.getStructureAnnotation(), prediction.getStructureAnnotation() );
                sov = ProteusTools.sovScore( sequence.getStructureAnnotation(), prediction.getStructureAnnotation() );


                filteredScore.q3 += q3;
                filteredScore.sov += sov;
                System.out.println("\nPrediction ** filtered ** :  Q3: "+format.format(q3)+" SOV: "+format.format(sov)+prediction );




            }

            System.out.print("Avg Q3: "+ format.format( score.q3/randomSequences.size() ));
            System.out.println("\tSOV: "+ format.format( score.sov/randomSequences.size() ));

            System.out.print("Filtered Avg Q3: "+ format.format( filteredScore.q3/randomSequences.size()  ));
            System.out.println("\tFiltered SOV: "+ format.format( filteredScore.sov/randomSequences.size()  ));


        } else {
            // Neither flag set, so usage is printed and the JVM exits.
            printUsage();
        }

    }

    private static void printUsage() {
        System.out.println("Usage: <ProgName> (-train <# seq> | -predict <#seq>) [options]");
        System.out.println("Options: ");
        System.out.println("-train <# sequences>\t\tTrain on a number of sequences");
        System.out.println("-predict <# sequences>\t\tPredict a number of sequences");
        System.out.println("-v, -verbose");
        System.out.println("-o, -output < file>\t\t\tFile to output the training model to (if applicable)");
        // Every usage print ends the process, including ones triggered mid-parse in main.
        System.exit(-1);

    }

    public void setNeuralNetModel(String s) {
        // outputFile is static, so this changes the model path for every instance, including where
        // checkpoints are saved.
        outputFile = s;
    }

}
