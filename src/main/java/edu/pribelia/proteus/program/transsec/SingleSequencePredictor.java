/*
 * Trains and applies a Joone feed-forward net that maps per-residue patterns from
 * `SingleSequenceTrainingSet` to output columns 0 to 3, which the code reads as gap, helix, strand
 * and coil. `train` wires input, two sigmoid hidden layers and output to an in-memory data matrix
 * and starts learning. After each cycle, `cicleTerminated` clones the net, predicts the evaluation
 * database with and without the registered filters, prints average Q3 and SOV, and saves models
 * when summed Q3 improves. `predict` rewires a net's ends with direct synapses, pushes one pattern
 * per residue, and takes the largest output as the state. `main` parses flags and picks training,
 * prediction or database evaluation.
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
import java.util.ArrayList;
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

public class SingleSequencePredictor extends Predictor {
  /**
   * Hidden-layer sizes read by `train`; they are static and can be overwritten by the `-layer`
   * flag.
   */
  private static int LAYER2 = 160, LAYER3 = 20;
  
  private static final String TRAINING_SET_FILE = "trainingSet.ser";
  
  /**
   * Static settings written by `main` before a predictor is used.
   */
  private static int numToTrainOn = 100;
  private static int numToPredict = 10;
  private static boolean verbose = false;
  private static String outputFile = "testNN.model";
  
  /**
   * When true, `predict` reuses the static cached net instead of reading `outputFile` again. When
   * false, the cache is cleared at the end of every `predict` call.
   */
  public boolean useStoredNN = false;
  /**
   * Static, so the cached net is shared by every instance.
   */
  private static NeuralNet storedNN = null;
  
  /**
   * Fraction of patterns used for training; the rest are validation patterns. Example: 300
   * instances gives a split of 198 training and 102 validation.
   */
  private double percentageSplit = .66;

  /**
   * Loaded once from `evalDB` on the first `cicleTerminated` call and reused for every later
   * cycle.
   */
  private List<Sequence> validationSequences = null;
  private final int numToValidate = 75;
  
  /**
   * These hold sums of Q3 over the validation set, not averages. The set is fixed after its first
   * load, so comparing sums ranks cycles the same way averages would.
   */
  private double bestQ3ScoreSoFar = 0, bestValError=Double.MAX_VALUE;
  private double bestFilteredQ3ScoreSoFar = 0;
  
  StructureTools structureTools = new StructureTools();
  
  /* (non-Javadoc)
   * @see edu.pribelia.proteus.program.transsec.Predictor#train(java.util.List)
   */
  @Override
  public void train(List sequences) {
    // Each element is cast to `StructureAnnotatedSequence`; any other element type throws
    // `ClassCastException`.
    TrainingSet trainingSet = new SingleSequenceTrainingSet();
    
    Iterator it = sequences.iterator();
    while(it.hasNext()){
      trainingSet.addInstance((StructureAnnotatedSequence)it.next());
    }

	// write out the input and output matrices to a file called trainingSet.ser
    try {
      // The matrix is serialized to the working directory. A write failure is only reported, and
      // training continues.
      OutputStream file = new FileOutputStream(TRAINING_SET_FILE);
      try {
        trainingSet.writeToStream(file);
      } finally {
        file.close();
      }
      
    } catch (IOException ex) {
      System.out.println("Cannot perform output.");
    }
    
    // The input width equals the number of input columns in the data matrix.
    LinearLayer input = new LinearLayer();
    input.setRows(trainingSet.getNumInputs());

    SigmoidLayer hidden1 = new SigmoidLayer();
    hidden1.setRows(LAYER2);
    
    SigmoidLayer hidden2 = new SigmoidLayer();
    hidden2.setRows(LAYER3);
    
    SigmoidLayer output = new SigmoidLayer();
    output.setRows(trainingSet.getNumOutputs());

    // Every unit of one layer connects to every unit of the next, in the chain input → hidden1 →
    // hidden2 → output.
    FullSynapse synapse_IH1 = new FullSynapse();
    input.addOutputSynapse(synapse_IH1);
    hidden1.addInputSynapse(synapse_IH1);
    
    FullSynapse synapse_H1_H2 = new FullSynapse();
    hidden1.addOutputSynapse(synapse_H1_H2);
    hidden2.addInputSynapse(synapse_H1_H2);
    
    FullSynapse synapse_H2O = new FullSynapse();
    hidden2.addOutputSynapse(synapse_H2O);
    output.addInputSynapse(synapse_H2O);
    
    int numInstances = trainingSet.numInstances();
    
    // create an input stream that reads from the data matrix - this will be used by the input layer
    MemoryInputSynapse inputStream = new MemoryInputSynapse();
    // The same matrix feeds both inputs and targets, and the 1-based column selectors split it.
    // Example: 300 inputs and 4 outputs select `1-300` here and `301-304` for the desired values.
    inputStream.setInputArray(trainingSet.getInputArray());
    inputStream.setAdvancedColumnSelector("1-" + trainingSet.getNumInputs());
    input.addInputSynapse(inputStream);
    
    // patterns before the split are used for training, the rest for validation
    int split = (int)(numInstances * percentageSplit);
    
    TeachingSynapse trainer = new TeachingSynapse();
    
    // desired outputs are the columns following the inputs in the data matrix
    MemoryInputSynapse samples = new MemoryInputSynapse();
    // feed directly from memory
    samples.setInputArray(trainingSet.getInputArray());
    trainer.setDesired(samples);
    // use columns - need to offset by the number of inputs
    samples.setAdvancedColumnSelector(String.valueOf(trainingSet.getNumInputs() + 1) + 
        "-" + String.valueOf(trainingSet.getNumInputs() + trainingSet.getNumOutputs()));
    
    // output to teacher synapse instead of the training matrix - get output
    output.addOutputSynapse(trainer);
    
    // `nnet` is the inherited field that `cicleTerminated` later clones for validation.
    nnet = new NeuralNet();
    nnet.addLayer(input, NeuralNet.INPUT_LAYER);
    nnet.addLayer(hidden1, NeuralNet.HIDDEN_LAYER);
    nnet.addLayer(hidden2, NeuralNet.HIDDEN_LAYER);
    nnet.addLayer(output, NeuralNet.OUTPUT_LAYER);
    nnet.setTeacher(trainer);
    
    Monitor monitor = nnet.getMonitor();
    monitor.setLearningRate(0.005);
    monitor.setMomentum(0.3);
    // The monitor treats the first `split` rows as training patterns and the remaining rows as
    // validation patterns.
    monitor.setTrainingPatterns(split);
    monitor.setValidationPatterns(numInstances - split);
    // Runs 500 cycles. Registering `this` makes `cicleTerminated` run after each cycle.
    monitor.setTotCicles(500);
    monitor.setLearning(true);
    monitor.addNeuralNetListener(this);
    
    // Starts the layers, then begins the training run.
    nnet.start();
    nnet.getMonitor().Go();

    System.out.println("Number of instances: "+numInstances);
    // run through the training set and output information about its data distribution
    // output columns: 0 = gap, 1 = helix, 2 = strand, 3 = coil
    PredictionScore instanceDistribution = new PredictionScore();
    // Sums each target column over all instances. With 0/1 targets, each sum is the number of
    // residues of that class.
    Iterator it1 = trainingSet.getOutputInstanceIterator();
    while(it1.hasNext()) {
      double[] outputInstance = (double[])(double[])it1.next();
      instanceDistribution.helix += outputInstance[1];
      instanceDistribution.coil += outputInstance[3];
      instanceDistribution.gap += outputInstance[0];
      instanceDistribution.strand += outputInstance[2];
    }
    System.out.println("Instance distribution: ");
    System.out.println("Helix = " + instanceDistribution.helix);
    System.out.println("Coil = " + instanceDistribution.coil);
    System.out.println("Strand = " + instanceDistribution.strand);
    System.out.println("Gap = " + instanceDistribution.gap);
  }

  @Override
  /**
   * Predicts a sequence using this Predictor's neural net.  A different neural net from the one
   * associated with this predictor can be supplied as a parameter.
   */
  public ScoreAnnotatedSequence predict(Sequence sequence, NeuralNet localNNet, boolean doFilter) {
    // Stays null and is returned as null if building the annotated sequence throws
    // `IllegalSymbolException`.
    ScoreAnnotatedSequence result = null;

    try {
      result = new ScoreAnnotatedSequence(sequence);
      
      // Net selection: an explicit argument wins, then the cached net if `useStoredNN` is set,
      // otherwise the net is read from `outputFile` and cached. A null from reading raises
      // `IllegalStateException`, which is not caught here and reaches the caller.
      if (localNNet == null) {
        if (useStoredNN && storedNN != null) { // don't keep reading the file in if it exists
          localNNet = storedNN;
        } else {
          localNNet = restoreNeuralNet(outputFile);
          storedNN = localNNet;
        }
      }
      if (localNNet == null) {
       throw new IllegalStateException("Cannot read in neural net!");
      }
      // The net passed in is modified itself: its existing input and output synapses are removed
      // and replaced by direct synapses, so single patterns can be pushed in and pulled out.
      Layer input = localNNet.getInputLayer();
      input.removeAllInputs();
      
      DirectSynapse memInp = new DirectSynapse();
      input.addInputSynapse(memInp);
      
      Layer output = localNNet.getOutputLayer();
      output.removeAllOutputs();
      
      DirectSynapse memOut = new DirectSynapse();
      output.addOutputSynapse(memOut);
      
      // Learning is turned off so prediction does not change the weights. The net must be started
      // before the first `fwdPut`.
      localNNet.getMonitor().setLearning(false);
      localNNet.start();

      // convert the protein sequence into a training set for neural net recognition
      TrainingSet set = new SingleSequenceTrainingSet();
      try {
      set.addInstance(sequence);
      
      // create a symbol list to represent the secondary structure sequence
      Symbol[] symbolList = new Symbol[set.numInstances()];
      
      // format the output such that it's chopped off at 3 decimal places
      NumberFormat formatter = DecimalFormat.getInstance(); 
      formatter.setMaximumFractionDigits(3);

      // Position is 1-based to match `symbolAt`, while `symbolList` is 0-based. This pairing
      // assumes the training set yields exactly one input instance per residue.
      int index = 1;
      Iterator it = set.getInputInstanceIterator();
      while (it.hasNext()) {
        double[] inputPattern = (double[])(double[])it.next();
        // instead of feeding through fake gap data, just output to the sequence
        // directly
        if (!ProteusTools.isGap(sequence.symbolAt(index))) {
          // Each `fwdPut` is paired with one `fwdGet`, which waits for that pattern's output.
          Pattern iPattern = new Pattern(inputPattern);
          iPattern.setCount(1);
          memInp.fwdPut(iPattern);
          Pattern pattern = memOut.fwdGet();
          if(verbose)
            System.out.print("Output #"+index+" = ");
          // Takes the index of the largest output; ties keep the lower index. Example: outputs
          // [0.1, 0.7, 0.15, 0.3] give `maxIndex` 1 and the scores coil 0.3, helix 0.7, strand
          // 0.15.
          double max = -1;
          int maxIndex = -1;
          double[] outputArr = pattern.getArray();
          for (int j = 0; j < outputArr.length; j++) {
            if(outputArr[j] > max){
              max = outputArr[j];
              maxIndex = j;
            }
            if(verbose)
              System.out.print(" " + formatter.format(outputArr[j]));
          }
          // set the score for the position to the given probabilities (coil, helix, strand)
          result.setScore(index, outputArr[3], 
                                 outputArr[1], 
                                 outputArr[2]);
          // convert the index of the maximum output into a structure symbol
          Symbol symbol = ProteusTools.convertIntToStructure(maxIndex);
          symbolList[index - 1] = symbol;
          
          if(verbose) {
            System.out.println(" Structure = "+symbol.getName());
          }
        } else {
          // occupies position of a gap/unknown
          result.setScore(index, 1.0, 0.0, 0.0);
          // Gap positions skip the net: they get scores 1.0, 0.0, 0.0 and the symbol from
          // `structureTools.getC()`.
          Symbol symbol = structureTools.getC();
          symbolList[index - 1] = symbol;
          
          if(verbose) {
            System.out.println(" Structure = "+symbol.getName());
          }
        }
        ++index;
      }
      
      // convert symbol list as a prediction
      SimpleSymbolList structure = new SimpleSymbolList(symbolList, symbolList.length, 
          new StructureTools().getStructure());
      
      // The annotation's length is the number of input instances.
      result.setStructureAnnotation(structure);
      } finally {
      
      // The stop pattern (count −1) is sent in `finally`, so the net's layers are stopped even if
      // building the prediction throws. The following `fwdGet` waits until the stop has passed
      // through.
      Pattern stop = new Pattern (new double[set.getInputInstanceSize()]);
      stop.setCount(-1);
      memInp.fwdPut(stop);
      memOut.fwdGet();
      }
      
      if(verbose) {
        System.out.println("Finished");
      }
      
      // Filters run in registration order, each receiving the previous result. A filter that
      // throws is reported and skipped, and the chain continues with the last result.
      if (doFilter) {
        Iterator it1 = filters.iterator();
        while(it1.hasNext()) {
          try {
            result = ((PredictionFilter)it1.next()).filter(result);
          } catch (Exception e){
            e.printStackTrace();
          }
        }
      }
    } catch (IllegalSymbolException e) {
      e.printStackTrace();
    }

    // Clears the static cache, so the next `predict` call reads the model file again.
    if (!useStoredNN) {
      storedNN = null;
      localNNet = null;
    }
    
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see edu.pribelia.proteus.program.transsec.Predictor#cicleTerminated()
   */
  @Override
  public void cicleTerminated(NeuralNetEvent e) {
    // Every throwable is caught here, so nothing propagates back from this callback.
    try {
      super.cicleTerminated(e);
      Monitor mon = (Monitor)e.getSource();
      long c = mon.getCurrentCicle();
      // `c1` is the number of cycles remaining. A line is printed every cycle when fewer than 5
      // remain, every 5th below 25, every 10th below 200, and every 200th otherwise. Example: with
      // 500 total cycles, 400 and 200 remaining print, but 399 does not.
      long c1 = mon.getTotCicles() - c;
      if ((c1 < 5) || (c1 < 25 && c1 % 5 == 0) 
          || (c1 < 200 && c1 % 10 == 0) || (c1 % 200 == 0)) {
        System.out.println(c
            + " cycles remaining - Training Error = " + mon.getGlobalError());
      }
      
      // The database is opened on every call, but its sequences are read only while the cached
      // list is still null.
      StructureDB db = new StructureDB(evalDB);
      if (validationSequences == null) {
      validationSequences = new ArrayList<Sequence>();
      
      SequenceIterator it = db.sequenceIterator();
      while (it.hasNext()) {
        try {
          validationSequences.add(it.nextSequence());
        } catch (BioException e1) {
          e1.printStackTrace();
        }
      }
      }
      
      Score score = new Score();
      Score filteredScore = new Score();
      // clone neural net so that history isn't corrupted and make it less verbose
      NeuralNet localNN = nnet.cloneNet();
      localNN.getMonitor().setExporting(false);
      localNN.removeAllListeners();
      
      NumberFormat format = NumberFormat.getNumberInstance();
      format.setMaximumFractionDigits(4);
      
      int i=0;
      Iterator it = validationSequences.iterator();
      while (it.hasNext()) {
        try { // needed so if an exception occurrs in one it won't stop all
          // Each sequence is predicted twice: without filters, then with them. `i` is incremented
          // at the first check, so `i <= 5` below selects the same first five sequences. A
          // throwable skips just that sequence.
          StructureAnnotatedSequence sequence = (StructureAnnotatedSequence)it.next();
          StructureAnnotatedSequence prediction = predict(sequence, localNN, false);
          
          double q3 = ProteusTools.q3Score(
              sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
          double sov = ProteusTools.sovScore(
              sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
          if(i++ < 5) {
            System.out.println("Without filter:  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + prediction);
          }
          score.q3 += q3;
          score.sov += sov;
          
          prediction = predict(sequence, localNN, true);
          q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
          sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
          if(i <= 5) {
            System.out.println("Filtered:  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + prediction);
          }
          filteredScore.q3 += q3;
          filteredScore.sov += sov;
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
      
      // Averages divide by `i`, the number of sequences that reached the first score check.
      System.out.print("Avg Q3: " + score.q3/i);
      System.out.println("\t SOV: " + score.sov/i);
      
      System.out.print("Filtered Q3: " + filteredScore.q3/i);
      System.out.println("\t SOV: " + filteredScore.sov/i);
      
      // An improved sum saves the model under a name with the day of the month and the month
      // appended.
      if(score.q3 > bestQ3ScoreSoFar){
        System.out.println("Best Q3 score so far! ("+(score.q3/validationSequences.size())+")");
        bestQ3ScoreSoFar = score.q3;
        Date date = new Date();
        saveNeuralNet("bestNN.model" + date.getDate() + "-" + date.getMonth());
      }
      
      if(filteredScore.q3 > bestFilteredQ3ScoreSoFar){
        System.out.println("Best Filtered Q3 score so far! ("+(filteredScore.q3/validationSequences.size())+")");
        bestFilteredQ3ScoreSoFar = filteredScore.q3;
        Date date = new Date();
        saveNeuralNet("bestFilteredNN.model" + date.getDate() + "-" + (date.getMonth()+1));
      }
      
      // Saves to `outputFile` whenever the remaining cycle count is a multiple of 25. `predict`
      // reads this file when no net is passed and none is cached.
      if(c1 % 25 == 0) {
        saveNeuralNet(outputFile);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
  
  /**
   * Flags are processed left to right. `printUsage` ends the JVM, so any flag it rejects stops the
   * run. `-pdbEval` evaluates and returns at once, so flags after it and the train/predict step
   * are skipped.
   */
  public static void main(String[] args) {
    // get instance of database
    SeqSeeDB db = SeqSeeDB.getInstance();
    
    boolean train = false;
    boolean predict = false;
    
    for(int i=0; i < args.length; i++){
      if(args[i].equals("-train")) {
        train = true;
        if(i < args.length-1) {
          try {
            numToTrainOn = Integer.parseInt(args[++i]);
          } catch (NumberFormatException e) {
            printUsage();
          }
        } else {
          printUsage();
        }
      } else if (args[i].equals("-predict")) {
        predict = true;
        if(i < args.length-1) {
          try {
            numToPredict = Integer.parseInt(args[++i]);
          } catch (NumberFormatException e) {
            printUsage();
          }
        }
      } else if (args[i].equals("-verbose") || args[i].equals("-v")){
        verbose = true;
      } else if (args[i].equals("-validate")) {
        if(i < args.length-1) {
          try {
            // `-validate` writes the same count that `-predict` sets.
            numToPredict = Integer.parseInt(args[++i]);
          } catch (NumberFormatException e) {
            printUsage();
          }
        } else {
          printUsage();
        }
      } else if (args[i].equals("-eval")) {
        if(i < args.length - 1) {
          evalDB = args[++i];
        } else {
          printUsage();
        }
      } else if (args[i].equals("-output") || args[i].equals("-o")){
        if(i < args.length - 1) {
          String arg = args[++i];
          // A value that starts with `-` is treated as a missing file name.
          if(arg.charAt(0) == '-'){
            printUsage();
          } else {
            outputFile = arg;
          }
        }
      } else if (args[i].contains("-layer")) {
        // Any argument containing `-layer` sets both hidden sizes from the next two arguments and
        // turns on training.
        train = true;
        if(i < args.length - 2) {
          try {
          LAYER2 = Integer.parseInt(args[++i]);
          LAYER3 = Integer.parseInt(args[++i]);
          } catch (NumberFormatException e) {
            printUsage();
          }
        }
      } else if (args[i].equals("-pdbEval")) {
        // evaluate the proteins in the given structure database
        Score score = new Score();
        Score filteredScore = new Score();
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(4);
        
        SingleSequencePredictor predictor = new SingleSequencePredictor();
        // With `useStoredNN` set, the model file is read once for the whole database. The first
        // call passes `doFilter` false; the second uses the one-argument `predict` inherited from
        // `Predictor`.
        predictor.useStoredNN = true;
        
        PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
        predictor.addFilter(ps2Ffilter);
        
        SimpleFilter filter = new SimpleFilter();
        predictor.addFilter(filter);
        
        // When no database path follows the flag, `printUsage` exits before `args[++i]` runs.
        if(i >= args.length - 1) {
          printUsage();
        }
        StructureDB newdb = new StructureDB(args[++i]);
        
        SequenceIterator it = newdb.sequenceIterator();
        while (it.hasNext()) {
          StructureAnnotatedSequence sequence = null;
          try {
            sequence = (StructureAnnotatedSequence)it.nextSequence();
            ScoreAnnotatedSequence prediction = predictor.predict(sequence, null, false);
            
            System.out.println("Sequence: \n"+sequence);
            double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
            double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
            score.q3 += q3;
            score.sov += sov;
            System.out.println("Prediction:  Q3: "+format.format(q3)+" SOV: "+format.format(sov) + prediction);
            
            // now try filtering
            prediction = predictor.predict(sequence);
            q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
            sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
            
            filteredScore.q3 += q3;
            filteredScore.sov += sov;
            System.out.println("\nPrediction ** filtered ** :  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + prediction);
          } catch (BioException e) {
            e.printStackTrace();
          } catch (Throwable t) {
            t.printStackTrace();
          }
          
        }
        // Averages divide by the database size, so a sequence whose prediction threw still counts
        // in the denominator.
        System.out.print("Avg Q3: " + format.format((score.q3/newdb.size())));
        System.out.println("\tSOV: " + format.format(score.sov/newdb.size()));
        
        System.out.print("Filtered Avg Q3: " + format.format((filteredScore.q3/newdb.size())));
        System.out.println("\tFiltered SOV: " + format.format(filteredScore.sov/newdb.size()));
        
        return;
      } else {
        printUsage();
      }
    }
    
    if(train){
      Predictor predictor = new SingleSequencePredictor();
      
      PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
      predictor.addFilter(ps2Ffilter);
      
      SimpleFilter filter = new SimpleFilter();
      predictor.addFilter(filter);
      
      // `db.size() - 1000` is passed as the upper bound for random selection.
      List randomSequences = db.getRandomSequences(numToTrainOn, 0, db.size() - 1000);
      predictor.train(randomSequences);
    } else if (predict) {
      // predict the specified number of sequences
      SingleSequencePredictor predictor = new SingleSequencePredictor();
      
      PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
      predictor.addFilter(ps2Ffilter);
      
      SimpleFilter filter = new SimpleFilter();
      // Keeps the loaded net cached across all prediction calls below.
      predictor.useStoredNN = true;
      predictor.addFilter(filter);
      
      // use the fixed evaluation set
      List randomSequences = db.getEvaluationSet(numToPredict);
      Score score = new Score();
      Score filteredScore = new Score();
      NumberFormat format = NumberFormat.getNumberInstance();
      format.setMaximumFractionDigits(4);
      
      Iterator it = randomSequences.iterator();
      while (it.hasNext()) {
        StructureAnnotatedSequence sequence = (StructureAnnotatedSequence)it.next();
        ScoreAnnotatedSequence prediction = predictor.predict(sequence, null, false);
        
        System.out.println("Sequence: \n"+sequence);
        double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
        double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
        score.q3 += q3;
        score.sov += sov;
        System.out.println("Prediction:  Q3: "+format.format(q3)+" SOV: "+format.format(sov) + prediction);
        
        // now try filtering
        prediction = predictor.predict(sequence);
        q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
        sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
        
        filteredScore.q3 += q3;
        filteredScore.sov += sov;
        System.out.println("\nPrediction ** filtered ** :  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + prediction);
      }
      System.out.print("Avg Q3: " + format.format((score.q3/randomSequences.size())));
      System.out.println("\tSOV: " + format.format(score.sov/randomSequences.size()));
      
      System.out.print("Filtered Avg Q3: " + format.format((filteredScore.q3/randomSequences.size())));
      System.out.println("\tFiltered SOV: " + format.format(filteredScore.sov/randomSequences.size()));
    } else {
      printUsage();
    }
  }

  /**
   * Static; set by `-eval` and opened by `cicleTerminated` to get the validation sequences.
   */
  static String evalDB;
  /**
   * Prints the usage text, then ends the whole process with status −1.
   */
  private static void printUsage(){
    System.out.println("Usage: <ProgName> (-train <# seq> | -predict <#seq>) [options]");
    System.out.println("Options: ");
    System.out.println("-train <# sequences>\t\tTrain on a number of sequences");
    System.out.println("-predict <# sequences>\t\tPredict a number of sequences");
    System.out.println("-v, -verbose");
    System.out.println("-o, -output < file>\t\t\tFile to output the training model to (if applicable)");
    System.exit(-1);
  }

  /**
   * Writes the static file name, so it changes the model path for every instance. A net already
   * cached while `useStoredNN` is set is still used until the cache is cleared.
   */
  public void setNeuralNetModel(String outputFile) {
    SingleSequencePredictor.outputFile = outputFile;
  }
}
