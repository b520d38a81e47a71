/*
 * Predicts protein secondary structure by running PSI-BLAST on a sequence and feeding the
 * alignment and output files to PSIPRED, JNET and a consensus Proteus predictor, then merging the
 * three stored predictions with a three-layer JOONE neural network. run(Sequence, boolean) builds
 * the alignment and BLAST files and hands them to run(Sequence, Alignment, ...), which runs the
 * predictors chosen by the MethodSettings field, records them under "PSIPRED", "JNET" and
 * "PROTEUS" and deletes the files. train() and predict() read those records back and turn them
 * into network inputs through UnifiedTrainingSet, and during training cicleTerminated scores a
 * validation set and saves the best network. searchForHomolog and overlayHomolog let structure
 * from PDB homologues replace predicted structure at aligned positions, and main() dispatches the
 * command-line modes. The static fields evaluating and storedNN are shared by every instance.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.MethodSettings;
import edu.pribelia.proteus.program.proteus.JNETRunner;
import edu.pribelia.proteus.program.proteus.PsipredRunner;
import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.BlastParser;
import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.ClustalWRunner;
import edu.pribelia.proteus.util.Consts;
import edu.pribelia.proteus.util.FileUtils;
import edu.pribelia.proteus.util.ProcessNotCompleteException;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.Score;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.SimpleFilter;
import edu.pribelia.proteus.util.StructureDB;
import edu.pribelia.proteus.util.XAlignRunner;
import edu.pribelia.proteus.util.db.DBType;
import edu.pribelia.proteus.util.db.PredictionDB;
import edu.pribelia.proteus.util.db.PredictionDBFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.program.sax.blastxml.BlastXMLParserFacade;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleGappedSequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.FastaAlignmentFormat;
import org.biojava.bio.seq.io.FastaFormat;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.AlphabetManager;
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
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Members used here but not declared in this class (nnet, filters, addFilter, restoreNeuralNet,
 * saveNeuralNet and the inherited cicleTerminated) come from Predictor; this class is also
 * registered as the training listener of the network it builds.
 */
public class MainPredictor extends Predictor {
   
   /**
    * The hidden layer has eight more neurons than the training set's input count, so it grows with
    * the inputs UnifiedTrainingSet defines.
    */
   private static final int LAYER2 = UnifiedTrainingSet.NUM_INPUTS + 8;
   
   /**
    * The consensus predictor is built on first use in runProteusSec and reused by every later call
    * on the same instance, so its filters are added only once.
    */
   ConsensusPredictor predictor = null;
   /**
    * Filled once, on the first training cycle, and then reused so that every cycle is scored
    * against the same sequences.
    */
   private List validationSequences;
   /**
    * Number of validation sequences requested when validationSequences is first filled.
    */
   private int numToValidate = 20;
   /**
    * Holds the best sum of filtered Q3 scores seen so far, not an average; sums compare the same
    * way because the validation set keeps its size across cycles.
    */
   private double bestFilteredQ3ScoreSoFar = 0;
   /**
    * Holds the best sum of unfiltered Q3 scores seen so far; a higher sum in a later cycle
    * triggers a save of the network.
    */
   private double bestQ3ScoreSoFar = 0;
   private boolean verbose = false;
   /**
    * Set by the -eval option and used as the divisor for the average scores printed at the end of
    * evaluation.
    */
   private static int numToEval;
   /**
    * When true, predict() keeps the restored network in storedNN and reuses it; when false, the
    * cache is cleared after each prediction, so the next call restores the model again.
    */
   public boolean useStoredNN = false;
   /**
    * Shared across instances and threads; volatile so that a network restored by one thread is
    * visible to the others without locking.
    */
   private static volatile NeuralNet storedNN;
   /**
    * When true, PSI-BLAST searches the configured PDB database and its output files are copied
    * into BLAST_DIR by saveBlast.
    */
   public boolean testing = false;
   private PersistentProteusLogger logger = null;
   /**
    * Default BLAST e-value cutoff for homologue searches; with it, every hit lands in one of the
    * score bands applied in searchForHomolog.
    */
   public static final double DEFAULT_EVALUE = 1.0E-7;
   /**
    * Selects which predictors run() executes and whether predict() combines them; the default runs
    * all three and the network.
    */
   private MethodSettings method = MethodSettings.ALL;
   /**
    * Static, so it applies to every instance: it picks the run-time prediction database and, in
    * searchForHomolog, drops hits that share the query's name.
    */
   private static boolean evaluating = false;
   /**
    * Relative path, so saved BLAST files go under the process's working directory.
    */
   private static final String BLAST_DIR = "blastdata";

   public MainPredictor(PersistentProteusLogger logger) {
      this.logger = logger;
   }
   
   public MainPredictor(PersistentProteusLogger logger, MethodSettings method) {
      this.logger = logger;
      this.method = method;
   }

   /**
    * @param sequence
    * @param alignment
    * @param pssmFile
    * @param checkpointFile
    * @param blastOutputFileName
    * @param homologySearch
    */
   public void run(Sequence sequence, Alignment alignment, String pssmFile, String checkpointFile, String blastOutputFileName, boolean homologySearch) {
      // Predictions are stored in whichever database the evaluating flag selects, and predict()
      // and train() later read them back by the keys used below.
      PredictionDB db = PredictionDBFactory.getRunTimeDB(evaluating);
      
      ScoreAnnotatedSequence psipredResult = null;
      ScoreAnnotatedSequence jnetResult = null;
      ScoreAnnotatedSequence proteusSecResult = null;
      // PSIPRED must run before JNET, because runJNET deletes the PSSM and BLAST output files that
      // PSIPRED also reads.
      if (method == MethodSettings.ALL || method == MethodSettings.PSIPRED_JNET || method == MethodSettings.PSIPRED) {
         psipredResult = runPSIPRED(sequence, pssmFile, checkpointFile);
         if (psipredResult != null) {
            db.add(sequence, "PSIPRED", psipredResult);
            if (logger != null) {
               logger.logObject("psipred", psipredResult);
               logger.stepComplete(Consts.Steps.PSIPRED);
            }
         } else {
            if (logger != null) {
               logger.error("PSIPRED failed");
            }
         }
      }
      
      // On failure the result stays null, and the null is still passed to the training instance
      // built at the end of this method.
      if (method == MethodSettings.ALL || method == MethodSettings.PSIPRED_JNET || method == MethodSettings.JNET) {
         if (logger != null){
            logger.log("Running JNET...");
         }
         jnetResult = runJNET(sequence, alignment, pssmFile, blastOutputFileName);
         if (jnetResult != null) {
            db.add(sequence, "JNET", jnetResult);
            if (logger != null) {
               logger.logObject("jnet", jnetResult);
               logger.stepComplete(Consts.Steps.JNET);
            }
         } else {
            if (logger != null) {
               logger.error("JNET failed");
            }
         }
      }
      // Proteus uses only the sequence and the alignment, not the BLAST files, so deleting them
      // during JNET does not affect it.
      if (method == MethodSettings.ALL || method == MethodSettings.TRANSSEC) {
         proteusSecResult = runProteusSec(sequence, alignment);   
         if (proteusSecResult != null) {
            db.add(sequence, "PROTEUS", proteusSecResult);
            if (logger != null) {
               logger.logObject("proteus", proteusSecResult);
               logger.stepComplete(Consts.Steps.PROTEUS);
            }
         } else {
            if (logger != null) {
               logger.error("Proteus failed");
            }
         }
      }
      // Printing is gated separately from running, so with TRANSSEC alone nothing is printed even
      // though the Proteus result is stored.
      if (method == MethodSettings.ALL || method == MethodSettings.PSIPRED || method == MethodSettings.PSIPRED_JNET) {
         System.out.println("\nPSIPRED:" + psipredResult);
      }
      if (method == MethodSettings.ALL || method == MethodSettings.JNET) {
         System.out.println("\nJNET:" + jnetResult);
      }
      if (method == MethodSettings.ALL) {
         System.out.println("\nPROTEUS:" + proteusSecResult);
      }
      
      // Proteus does not run in this mode, so the PSIPRED result fills the third input slot;
      // predict() does the same so that the inputs keep one layout.
      if (method == MethodSettings.PSIPRED_JNET) {
         proteusSecResult = psipredResult;
      }
      
      // Deleting is done after every predictor has finished; files already removed by runJNET
      // cause no error, because File.delete just returns false.
      cleanup(pssmFile, checkpointFile, blastOutputFileName);
      if (method == MethodSettings.ALL || method == MethodSettings.PSIPRED_JNET) {
         // build a training instance from the results
         UnifiedTrainingSet ts = new UnifiedTrainingSet();
         // Converts the three predictions into one instance in the same way train() and predict()
         // do.
         ts.addInstance(sequence, jnetResult, psipredResult, proteusSecResult);
      }
   }
   
   /**
    * Wraps TranssecRunner so that any Throwable, including errors, becomes a null result instead
    * of ending the whole prediction run.
    */
   private ScoreAnnotatedSequence runTransSec(Sequence sequence, Alignment alignment) {
      try {
         TranssecRunner runner = new TranssecRunner(sequence, alignment);
         runner.run();
         
         return new ScoreAnnotatedSequence(runner.getResult());
      } catch (Throwable t) {
         t.printStackTrace();
         
         // Captures the stack trace as text so it can be sent to the persistent logger as well as
         // the console; logger must be non-null here.
         StringWriter out = new StringWriter();
         PrintWriter writer = new PrintWriter(out);
         t.printStackTrace(writer);
         
         logger.error(out.toString());
         
         return null;
      }
   }

   /**
    * 
    * @param sequence
    * @return a list of ScoreAnnotatedSequence each representing a different homologue
    */
   public List<ScoreAnnotatedSequence> searchForHomolog(Sequence sequence) {
      // Uses the default e-value cutoff and treats the sequence as not transmembrane.
      return searchForHomolog(sequence, DEFAULT_EVALUE, false);
   }
   
   /**
    * 
    * @param sequence
    * @param isTM whether or not the sequence is transmembrane
    * @return a list of ScoreAnnotatedSequence each representing a different homologue Defaults to a search e-value of 1.0E-7
    */
   public List<ScoreAnnotatedSequence> searchForHomolog(Sequence sequence, boolean isTM) {
      // The isTM flag is only passed through; the full overload does not read it.
      return searchForHomolog(sequence, DEFAULT_EVALUE, isTM);
   }
   
   /**
    * 
    * @param sequence
    * @param evalue
    * @return a list of ScoreAnnotatedSequence each representing a different homologue Defaults to an isTM flag of false
    */
   public List<ScoreAnnotatedSequence> searchForHomolog(Sequence sequence, double evalue) {
      // Explicit cutoff, with isTM false.
      return searchForHomolog(sequence, evalue, false);
   }
   
   /**
    * 
    * @param sequence
    * @param searchEvalue
    * @param isTM whether or not the sequence is transmembrane
    * @return a list of ScoreAnnotatedSequence each representing a different homologue
    */
   public List<ScoreAnnotatedSequence> searchForHomolog(Sequence sequence, double searchEvalue, boolean isTM) {
      // A minEvalue of -1 turns off the lower bound, so every hit under the cutoff is kept.
      return searchForHomolog(sequence, searchEvalue, -1, isTM);
   }

   /**
    * Runs BLASTP of the sequence against the database named by the "PDB" config value, groups the
    * kept hits by e-value, and returns their structure-annotated SeqSeeDB entries in ascending
    * e-value order, each with a uniform score chosen by its e-value band. The loop body executes
    * once, since finished is set at the end of the first pass. logger must be set, because it is
    * used without a null check.
    */
   public List<ScoreAnnotatedSequence> searchForHomolog(Sequence sequence, double searchEvalue, double minEvalue, boolean isTM) {
      List<ScoreAnnotatedSequence> result = new ArrayList<ScoreAnnotatedSequence>();
      HashMap<ScoreAnnotatedSequence, Double> homologEvalues = new HashMap<ScoreAnnotatedSequence, Double>();
      boolean finished = false;
      while (!finished) {
         BlastSettings settings = new BlastSettings();
         settings.setSequence(sequence);
         BlastRunner blastRunner = new BlastRunner(settings);
         // setup new settings
         settings.setDatabase(Config.getConfig().getStringValue("PDB"));
         settings.setBlastType(BlastSettings.BLASTTYPE.BLASTP);
         settings.setEvalue(searchEvalue);
         blastRunner.run();
         List<Sequence> homologs = blastRunner.getUnalignedResult();
         // The raw hit list is logged before filtering, and the temporary BLAST files are removed
         // right after the results are read.
         logger.logObject("homologs", homologs);
         blastRunner.cleanupTempFiles();
         StructureAnnotatedSequence newSequence = null;
         double smallestEvalue = Double.MAX_VALUE;
         String seqName = null;
         HashMap<Double, List<Sequence>> evalueHomologMap = new HashMap<Double, List<Sequence>>();
         for (Sequence seq : homologs) {
            Annotation annotation = seq.getAnnotation();
            Double homologEvalue = (Double) annotation.getProperty("e-value");
            // Hits are kept only when their e-value is strictly greater than minEvalue; for
            // example, with minEvalue 1.0E-50 a hit at 0.0 is dropped, while -1 keeps all hits.
            boolean addToSet = (minEvalue == -1) || (homologEvalue.doubleValue() > minEvalue);
            // During evaluation the query itself is usually in the searched database, so a hit
            // with the query's name (case-insensitive) is excluded to stop it predicting itself.
            if (evaluating && seq.getName().equalsIgnoreCase(sequence.getName())) {
               addToSet = false;
            }
            if (addToSet) {
               // The map is keyed by e-value; hits with equal e-values share a list in BLAST
               // order.
               if (!evalueHomologMap.containsKey(homologEvalue)) {
                  evalueHomologMap.put(homologEvalue, new ArrayList<Sequence>());
               }
               evalueHomologMap.get(homologEvalue).add(seq);
               if (homologEvalue < smallestEvalue) {
                  smallestEvalue = homologEvalue;
                  seqName = seq.getName();
               }
            }
         }
         // sort the result and put in list in a sorted order
         Object[] evalues = evalueHomologMap.keySet().toArray();
         // Sorting the Double keys puts the lowest e-value first, so result starts with the
         // strongest homologue; overlayHomolog relies on this to take its annotation from the
         // first entry.
         Arrays.sort(evalues);
         SeqSeeDB db = SeqSeeDB.getInstance();
         for (Object ev : evalues) {
            Double evalue = (Double) ev;
            for (Sequence hit : evalueHomologMap.get(ev)) {
            String name = hit.getName();
            try {
               // Hits missing from SeqSeeDB raise BioException and are skipped; the cast assumes
               // the entries are structure-annotated.
               newSequence = (StructureAnnotatedSequence) db.getSequence(name);
            } catch (BioException e) {
               e.printStackTrace();
               continue;
            }
            ScoreAnnotatedSequence homolog = new ScoreAnnotatedSequence(newSequence);
            try {
               ((Annotation) homolog.getAnnotation()).setProperty("e-value", evalue);
            } catch (ChangeVetoException e) {
               e.printStackTrace();
            }
            // Score bands: at or below 1.0E-19 gives 9, at or below 1.0E-12 gives 8, and at or
            // below 1.0E-6 gives 7; hits above 1.0E-6 keep unfilled scores. For example, 3.0E-15
            // is above 1.0E-19 but at or below 1.0E-12, so it gets 8.
            if (evalue <= 1.0E-19) {
               homolog.fillScores(9.0);
            } else if (evalue <= 1.0E-12) {
               homolog.fillScores(8.0);
            } else if (evalue <= 1.0E-6) {
               homolog.fillScores(7.0);
            }
            result.add(homolog);
            // Keyed by the homologue object itself, only for logging alongside the list.
            homologEvalues.put(homolog, evalue);
            }
         }
         finished = true;
      }

      // Nothing is logged for an empty search; the caller then gets an empty list, not null.
      if (result.size() > 0) {
         logger.logObject("homolog_list", result);
         logger.logObject("hom_evalue", homologEvalues);
      }

      return result;
   }

   /**
    * Each path must be non-null, since new File(null) throws; run() passes values straight from
    * the BLAST output map.
    */
   private void cleanup(String pssmFile, String checkpointFile, String blastOutputFileName) {
      File f = new File(pssmFile);
      f.delete();   
      f = new File(checkpointFile);
      f.delete();
      f = new File(blastOutputFileName);
      f.delete();
   }

   private ScoreAnnotatedSequence runProteusSec(Sequence sequence, Alignment alignment) {
      return runProteusSec(sequence, alignment, true);
   }
   
   /**
    * Filters run in the order they are added: PsiPass2Filter first, then SimpleFilter.
    */
   private ScoreAnnotatedSequence runProteusSec(Sequence sequence, Alignment alignment, boolean doFilter) {
      if (logger != null) {
         logger.log("Running Proteus...");
      }
      if (predictor == null) {
         predictor = new ConsensusPredictor();
         PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
         predictor.addFilter(ps2Ffilter);
         SimpleFilter filter = new SimpleFilter();
         predictor.addFilter(filter);
      }
      ScoreAnnotatedSequence prediction = predictor.predict(sequence, alignment);
      return prediction;
   }

   private ScoreAnnotatedSequence runPSIPRED(Sequence sequence, String pssmFile, String checkpointFile) {
      if (logger != null) {
         logger.log("Running PSIPRED...");
      }
      // write the query to a uniquely named FASTA input file
      FastaFormat fastaWriter = new FastaFormat();
      // The file name combines the current milliseconds and the thread id, so concurrent runs on
      // different threads write to different files.
      String inputFile = getUniqueIdentifier() + ".in";
      PrintStream os = null;
      try {
         // If writing fails, the error is printed, the input file is removed and no prediction is made.
         os = new PrintStream(inputFile);
         fastaWriter.writeSequence(sequence, os);
         os.close();
         // PrintStream swallows IOExceptions, so checkError is the only way to learn that writing
         // the FASTA file failed; without it PSIPRED would read a truncated input.
         if (os.checkError()) {
            throw new IOException("Unable to write " + inputFile);
         }
      } catch (IOException e) {
         e.printStackTrace();
         if (os != null) {
            os.close();
         }
         new File(inputFile).delete();
         return null;
      }

      // PsipredRunner reads the PSSM and checkpoint from PSI-BLAST plus the FASTA input;
      // querySequence must be set before run().
      PsipredRunner psipredRunner = new PsipredRunner();
      psipredRunner.querySequence = sequence;
      psipredRunner.setParams(pssmFile, checkpointFile, inputFile);
      psipredRunner.run();
      ScoreAnnotatedSequence psipredResult = psipredRunner.getPrediction();

      File f = new File(inputFile);
      if (f != null) {
         f.delete();
      }
      // Checked only when assertions are enabled: the prediction must exist and cover every
      // residue of the query.
      assert (psipredResult != null && sequence.length() == psipredResult.length());

      return psipredResult;
   }

   private ScoreAnnotatedSequence runJNET(Sequence sequence, Alignment alignment, String pssmFile, String blastOutputFileName) {
      // The query is written first, then every aligned sequence, so JNET sees the query as the
      // first FASTA record.
      String alignmentFile = getUniqueIdentifier() + ".align";
      // write the query sequence followed by the aligned sequences as FASTA
      FileOutputStream os = null;
      try {
         os = new FileOutputStream(alignmentFile);

         FastaFormat fastaWriter = new FastaFormat();
         fastaWriter.writeSequence(sequence, new PrintStream(os));
         FastaAlignmentFormat writer = new FastaAlignmentFormat();
         // The alignment is written to the raw file stream after the query's PrintStream, so both
         // end up in one file; the second close in finally is harmless for a stream that is
         // already closed.
         writer.writeProtein(os, alignment);
         os.close();
      } catch (BioException e) {
         // Write errors are only printed; JNET still runs on whatever reached the file.
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         if (os != null) {
            try {
               os.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      JNETRunner jnetRunner = new JNETRunner();
      jnetRunner.querySequence = sequence;
      jnetRunner.alignment = alignment;
      // JNET receives the PSSM, the alignment file and the raw BLAST output.
      jnetRunner.setParams(pssmFile, alignmentFile, blastOutputFileName);
      jnetRunner.run();
      ScoreAnnotatedSequence jnetResult = jnetRunner.getPrediction();

      // A failed deletion of the alignment file is reported on stderr but does not stop the
      // prediction.
      File f = new File(alignmentFile);
      if (!f.delete()) {
         System.err.println("Unable to delete " + alignmentFile);
      }
      // Removes a profile file named after the alignment file if one was left beside it.
      f = new File(alignmentFile + ".hmmprof");
      if (f.exists()) {
         f.delete();
      }  
      // The PSSM and BLAST output are deleted here, so any step after JNET in run() cannot use
      // them; cleanup() later tries again harmlessly.
      f = new File(pssmFile);
      f.delete();
      f = new File(blastOutputFileName);
      f.delete();

      // An empty prediction is accepted; otherwise it must match the query length. This is checked
      // only with assertions enabled.
      assert (jnetResult.length() == 0 || sequence.length() == jnetResult.length());
      return jnetResult;
   }

   /**
    * Runs PSI-BLAST for the sequence, builds the alignment from the chosen hits, and passes the
    * alignment and the BLAST output file paths to the full run().
    */
   public void run(Sequence sequence, boolean homologySearch) {
      Map<BlastRunner.OUTPUT_FILE_TYPE, String> outputFileMap = new HashMap<BlastRunner.OUTPUT_FILE_TYPE, String>();
      List<Sequence> blastSequences = new ArrayList<Sequence>();

      Alignment alignment = null;
      boolean haveStoredBlastResult = false;
      if (!haveStoredBlastResult) {
         BlastSettings settings = new BlastSettings();
         settings.setSequence(sequence);
         // In testing mode the search is limited to the configured PDB database; otherwise
         // BlastSettings keeps its default database.
         if (testing) {
            settings.setDatabase(Config.getConfig().getStringValue("PDB"));
            settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
         } else {
            settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
         }
         // Blunt-ended alignment view is requested for the aligned hits that become the Alignment
         // below.
         settings.setAlignmentView(BlastSettings.ALIGNMENT_VIEW.BLUNT_ENDS);

         if (logger != null) {
            logger.log("Running PSI-BLAST...");
         }
         BlastRunner blastRunner = new BlastRunner(settings);
         blastRunner.run();
         blastSequences = blastRunner.getUnalignedResult();
         List<GappedSequence> alignedResult = blastRunner.getAlignedResult();
         
         // The same aligned list is checked and aligned right after this call, so chooseAlignments
         // must work on it in place.
         ProteusTools.chooseAlignments(sequence, alignedResult, 50);
         // When nothing aligns, the alignment holds a copy of the query named "QUERY" plus the
         // query itself; if the copy cannot be built from the residue string, only the query row
         // remains.
         if (alignedResult.size() == 0) {
            // in case psi-blast finds nothing, align the query sequence alone...
            try {
               Sequence s = ProteinTools.createProteinSequence(sequence.seqString(), "QUERY");
               alignedResult.add(new SimpleGappedSequence(s));
            } catch (IllegalSymbolException e) {
               e.printStackTrace();
            }
            alignedResult.add(new SimpleGappedSequence(sequence));
         }
         alignment = ProteusTools.createAlignment(alignedResult);
         // get the output
         outputFileMap = blastRunner.getOutputFileMap();

         if (logger != null) {
            logger.logObject("alignment", alignment);
            logger.logObject("blast_sequences", blastSequences);
            logger.stepComplete(Consts.Steps.BLAST);
         }
      }
      
      // The query is added to the unaligned hits before reduction; for example, a num_alignments
      // value of 500 gives chooseAlignments a limit of 599.
      blastSequences.add(sequence);
      String numAlignments = Config.getConfig().getStringValue("num_alignments");
      ProteusTools.chooseAlignments(sequence, blastSequences, (Integer.valueOf(numAlignments).intValue() + 100) - 1);
      if (logger != null) {
         logger.logObject("reduced_sequences", blastSequences);
      }
      // Checked only with assertions enabled: reduction must keep the query among the sequences.
      assert blastSequences.contains(sequence) : "Alignment sequences does not contain query sequence";

      if (testing && !haveStoredBlastResult) {
         saveBlast(sequence, outputFileMap);
      }

      // The last argument is always true here; the PSSM, checkpoint and raw output paths come from
      // the BLAST map.
      run(sequence, alignment, (String) outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.PSSM), (String) outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.CHECKPOINT),
         (String) outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.OUTPUT), true);
   }

   /**
    * Deletes every listed path; the extra "exists" message separates a file that could not be
    * removed from one that was never there.
    */
   private void cleanup(Collection<String> outputFileMap) {
      for (String s : outputFileMap) {
         File f = new File(s);
         if (!f.delete()) {
            if (f.exists()) {
               System.out.print(f + " exists...");
            }
            System.err.println("MainPredictor.cleanup(): Error deleting " + f);
         }
      }
   }

   /**
    * Makes sure every training sequence has stored JNET, PSIPRED and PROTEUS predictions, running
    * the pipeline where any is missing, then builds a three-layer network over the resulting
    * instances and starts JOONE training with this object as the cycle listener.
    */
   @Override
   public void train(List sequences) {
      PredictionDB db = PredictionDBFactory.getDB();
      // run() stores its predictions in the run-time DB, which is this SQL one only when evaluating
      evaluating = true;

      UnifiedTrainingSet ts = new UnifiedTrainingSet();
      Iterator it = sequences.iterator();
      while (it.hasNext()) {
         StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) it.next();
         // see if we've already got a record of a particular protein prediction
         if (!db.contains(sequence)) {
            run(sequence, false);
         }
         ScoreAnnotatedSequence jnetResult = db.get(sequence, "JNET");
         ScoreAnnotatedSequence psipredResult = db.get(sequence, "PSIPRED");
         ScoreAnnotatedSequence proteusSecResult = db.get(sequence, "PROTEUS");
         
         // One retry when any prediction is missing; if a predictor fails again, its null is still
         // passed to addInstance.
         if (jnetResult == null || psipredResult == null || proteusSecResult == null) {
            run(sequence, false);
            jnetResult = db.get(sequence, "JNET");
            psipredResult = db.get(sequence, "PSIPRED");
            proteusSecResult = db.get(sequence, "PROTEUS");
         }

         ts.addInstance(sequence, jnetResult, psipredResult, proteusSecResult);
      }

      // Linear input layer sized to the instance inputs, sigmoid hidden layer of LAYER2 neurons,
      // and sigmoid output layer sized to the outputs.
      LinearLayer input = new LinearLayer();
      input.setRows(ts.getNumInputs());
      SigmoidLayer hidden = new SigmoidLayer();
      hidden.setRows(LAYER2);
      SigmoidLayer output = new SigmoidLayer();
      output.setRows(ts.getNumOutputs());

      // Full synapses connect every neuron of one layer to every neuron of the next.
      FullSynapse synapse_IH = new FullSynapse();
      input.addOutputSynapse(synapse_IH);
      hidden.addInputSynapse(synapse_IH);

      FullSynapse synapse_HO = new FullSynapse();
      hidden.addOutputSynapse(synapse_HO);
      output.addInputSynapse(synapse_HO);

      int numInstances = ts.numInstances();

      // Inputs and targets come from the same in-memory array: columns 1 to N are inputs, and the
      // desired outputs follow them. For example, with 60 inputs and 4 outputs the selectors are
      // "1-60" and "61-64".
      MemoryInputSynapse inputStream = new MemoryInputSynapse();
      inputStream.setInputArray(ts.getInputArray());
      inputStream.setAdvancedColumnSelector("1-" + ts.getNumInputs());
      input.addInputSynapse(inputStream);

      // The teaching synapse compares the output layer with the desired columns and sends the
      // error back during learning.
      TeachingSynapse trainer = new TeachingSynapse();

      // desired outputs are the columns following the inputs
      MemoryInputSynapse samples = new MemoryInputSynapse();
      samples.setInputArray(ts.getInputArray());
      trainer.setDesired(samples);
      samples
            .setAdvancedColumnSelector(String.valueOf(ts.getNumInputs() + 1) + "-" + String.valueOf(ts.getNumInputs() + ts.getNumOutputs()));
      output.addOutputSynapse(trainer);

      // Replaces any earlier network held in nnet; cicleTerminated clones this field to score the
      // network.
      nnet = new NeuralNet();
      nnet.addLayer(input, 0);
      nnet.addLayer(hidden, 1);
      nnet.addLayer(output, 2);
      nnet.setTeacher(trainer);

      Monitor monitor = nnet.getMonitor();

      // Learning rate 0.005, momentum 0.9, 500 passes over all instances. No patterns are held
      // back for JOONE validation, because validation is done by hand in cicleTerminated.
      monitor.setLearningRate(0.005);
      monitor.setMomentum(0.9);
      monitor.setTrainingPatterns(numInstances);
      monitor.setValidationPatterns(0);
      monitor.setTotCicles(500);
      monitor.setLearning(true);
      monitor.addNeuralNetListener(this);

      System.out.println("Num instances = " + numInstances);
      // Sums each output column over all instances to show how many targets fall in each class
      // before training starts.
      PredictionScore instanceDistribution = new PredictionScore();
      Iterator it1 = ts.getOutputInstanceIterator();
      while (it1.hasNext()) {
         double outputInstance[] = (double[]) it1.next();

         // output columns: 0 = gap, 1 = helix, 2 = strand, 3 = coil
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

      // Layers must be started before the monitor's Go begins the training cycles.
      nnet.start();
      nnet.getMonitor().Go();
   }

   /**
    * Each option reads the values after it by advancing i. Number-format errors are ignored,
    * except after -eval, where usage is printed and the program exits. -ext, -cleanjnet and -jnet
    * do their work and return at once.
    */
   public static void main(String[] arg) {
      boolean train = false;
      boolean eval = false;
      int numToLoad = -1;
      int numToTrainOn = -1;
      int numToStartAt = -1;

      for (int i = 0; i < arg.length; ++i) {
         // -load N [start]: the optional start value is read only when another argument follows; a
         // non-numeric one is consumed and ignored.
         if (arg[i].equals("-load")) {
            try {
               numToLoad = Integer.parseInt(arg[++i]);
            } catch (NumberFormatException e) {}
            if (i < arg.length - 1) {
               try {
                  numToStartAt = Integer.parseInt(arg[++i]);
               } catch (NumberFormatException e) {}
            }
         } else if (arg[i].equals("-train")) {
            try {
               train = true;
               numToTrainOn = Integer.parseInt(arg[++i]);
            } catch (NumberFormatException e) {}
         } else if (arg[i].equals("-eval")) {
            try {
               eval = true;
               numToEval = Integer.parseInt(arg[++i]);
            } catch (NumberFormatException e) {
               printUsage();
            }
            if (i < arg.length - 1) {
               try {
                  numToStartAt = Integer.parseInt(arg[++i]);
               } catch (NumberFormatException e) {}
            }
         } else if (arg[i].equals("-ext") || arg[i].equals("-external")) {
            evaluating = true;
            String filename = null;
            String listFile = null;
            String start = null;
            String end = null;

            if (arg.length == 2) {
               filename = arg[++i];
               externalEval(filename);
            } else if (arg.length == 3) {
               filename = arg[++i];
               listFile = arg[++i];
               externalEval(filename, listFile);
            } else if (arg.length == 4) {
               filename = arg[++i];
               start = arg[++i];
               end = arg[++i];
               externalEval(filename, start, end);
            } else {
               filename = arg[++i];
               listFile = arg[++i];
               start = arg[++i];
               end = arg[++i];
               externalEval(filename, listFile, start, end);
            }
            return;
         } else if (arg[i].equals("-cleanjnet")) {
            StructureDB db = new StructureDB(arg[++i]);
            int start = Integer.parseInt(arg[++i]);
            int end = Integer.parseInt(arg[++i]);
            PredictionDB predictionDB = PredictionDBFactory.getDB(DBType.DB4O);
            for (int j = start; j < end; ++j) {
               try {
                  StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) db.getSequence(j);
                  predictionDB.remove(sequence, "JNET");
                  if (j % 10 == 0) {
                     System.out.println("Record: " + j);
                  }
               } catch (BioException e) {
                  e.printStackTrace();
               }
            }
            return;
         } else if (arg[i].equals("-jnet")) {
            evaluating = true;
            String filename = arg[++i];
            int start = Integer.parseInt(arg[++i]);
            int end = Integer.parseInt(arg[++i]);
            jnetEval(filename, start, end);
            return;
         }
      }

      SeqSeeDB db = SeqSeeDB.getInstance();
      PersistentProteusLogger logger = new PersistentProteusLogger();

      // Filters are added here so that the filtered scores computed by cicleTerminated during
      // training use PsiPass2Filter followed by SimpleFilter.
      if (train) {
         Predictor predictor = new MainPredictor(logger);

         // add the PSIPASS2 filter
         PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
         predictor.addFilter(ps2Ffilter);
         SimpleFilter filter = new SimpleFilter();
         predictor.addFilter(filter);

         List randomSequences = db.getEvaluationSet2(numToTrainOn, 1, 6000, 87);
         predictor.train(randomSequences);
      } else if (numToLoad > 0) {
         // preload predictions for a range of sequences
         MainPredictor mainPredictor = new MainPredictor(logger);
         try {
            // Without a start value, loading begins at sequence id 4000 and runs the pipeline for
            // numToLoad consecutive ids; a BioException stops the remaining loads.
            if (numToStartAt == -1) {
               numToStartAt = 4000;
            }
            for (int i = 0; i < numToLoad; ++i) {
               mainPredictor.run((StructureAnnotatedSequence) db.getSequence(numToStartAt + i), false);
            }
         } catch (BioException e) {
            e.printStackTrace();
         }
      } else if (eval) {
         // useStoredNN makes the model load from disk once for the whole evaluation loop instead
         // of once per sequence.
         MainPredictor mainPredictor = new MainPredictor(logger);
         mainPredictor.useStoredNN = true;
         Score score = new Score();
         Score jnet = new Score();
         Score psipred = new Score();
         Score proteus = new Score();
         PredictionDB predictionDB = PredictionDBFactory.getDB(DBType.DB4O);

         NumberFormat format = NumberFormat.getNumberInstance();
         format.setMaximumFractionDigits(4);
         List<StructureAnnotatedSequence> randomSequences = db.getEvaluationSet2(numToEval, 11, 6000, 37);
         for (StructureAnnotatedSequence sequence : randomSequences) {
            // The combined prediction is scored against the known structure next to each
            // predictor's stored result, using Q3 and SOV, and the sums are averaged at the end.
            ScoreAnnotatedSequence finalSequence = mainPredictor.predict(sequence);
            ScoreAnnotatedSequence jnetSequence = predictionDB.get(sequence, "JNET");
            ScoreAnnotatedSequence psipredSequence = predictionDB.get(sequence, "PSIPRED");
            ScoreAnnotatedSequence proteusSequence = predictionDB.get(sequence, "PROTEUS");

            double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), jnetSequence.getStructureAnnotation());
            double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), jnetSequence.getStructureAnnotation());
            jnet.q3 += q3;
            jnet.sov += sov;

            System.out.println("JNET:\tQ3:" + format.format(q3) + "\tSOV: " + format.format(sov));

            q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), psipredSequence.getStructureAnnotation());
            sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), psipredSequence.getStructureAnnotation());
            psipred.q3 += q3;
            psipred.sov += sov;

            System.out.println("PSIPRED:\tQ3: " + format.format(q3) + "\tSOV: " + format.format(sov));

            q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), proteusSequence.getStructureAnnotation());
            sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), proteusSequence.getStructureAnnotation());
            proteus.q3 += q3;
            proteus.sov += sov;

            System.out.println("PROTEUS:\tQ3: " + format.format(q3) + "\tSOV: " + format.format(sov));

            q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), finalSequence.getStructureAnnotation());
            sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), finalSequence.getStructureAnnotation());
            score.q3 += q3;
            score.sov += sov;

            System.out.println("FINAL:\tQ3: " + format.format(q3) + "\tSOV: " + format.format(sov));
         }
         // Averages are divided by the requested count numToEval.
         System.out.println("JNET:\tQ3:" + format.format(jnet.q3 / numToEval) + "\tSOV: " + format.format(jnet.sov / numToEval));
         System.out.println("PSIPRED:\tQ3: " + format.format(psipred.q3 / numToEval) + "\tSOV: " + format.format(psipred.sov / numToEval));
         System.out.println("PROTEUS:\tQ3: " + format.format(proteus.q3 / numToEval) + "\tSOV: " + format.format(proteus.sov / numToEval));
         System.out.println("FINAL:\tQ3: " + format.format(score.q3 / numToEval) + "\tSOV: " + format.format(score.sov / numToEval));
      } else {
         // run it once
         System.out.println("Running on test sequence...");

         // With no mode option, the full pipeline runs once on a fixed SeqSeeDB entry.
         MainPredictor mainPredictor = new MainPredictor(logger);
         try {
            mainPredictor.run((StructureAnnotatedSequence) db.getSequence("1D3YB"), true);
         } catch (BioException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * The list file must exist, otherwise IllegalArgumentException; start and end must parse as
    * integers or NumberFormatException ends the run.
    */
   private static void externalEval(String filename, String listFile, String start, String end) {
      ExternalEvaluator evaluator = new ExternalEvaluator(filename);
      File f = new File(listFile);
      if (f.exists()) {
         evaluator.run(f, Integer.parseInt(start), Integer.parseInt(end));
      } else {
         throw new IllegalArgumentException("File " + listFile + " does not exist");
      }
   }

   private static void externalEval(String filename, String listFile) {
      ExternalEvaluator evaluator = new ExternalEvaluator(filename);
      File f = new File(listFile);
      if (f.exists()) {
         evaluator.run(f);
      } else {
         throw new IllegalArgumentException("File " + listFile + " does not exist");
      }
   }
   
   /**
    * Range-only form: no list file, just the start and end indices parsed from text.
    */
   private static void externalEval(String filename, String start, String end) {
      ExternalEvaluator evaluator = new ExternalEvaluator(filename);
      evaluator.run(Integer.parseInt(start), Integer.parseInt(end));
   }
   
   /**
    * Recomputes JNET predictions for records in [start, end); a negative start becomes 0 and a
    * negative end becomes db.size(). Under the JNET method, predict() runs the pipeline to store
    * the result and then returns null, so only the stored prediction matters.
    */
   private static void jnetEval(String filename, int start, int end) {
      StructureDB db = new StructureDB(filename);
      if (start < 0) {
         start = 0;
      }
      if (end < 0) {
         end = db.size();
      }
      MainPredictor mainPredictor = new MainPredictor(new PersistentProteusLogger(), MethodSettings.JNET);
      mainPredictor.useStoredNN = true;
      PredictionDB predictionDB = PredictionDBFactory.getDB(DBType.DB4O);
      for (int i = start; i < end; ++i) {
         try {
            StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) db.getSequence(i);
            // Sequences shorter than 3 or longer than 1000 residues are skipped and reported.
            if (sequence.length() < 3 || sequence.length() > 1000) {
               System.out.println("Skipping " + sequence.getName() + " length: " + sequence.length());
               continue;
            }
            System.out.println(sequence.getName());
            // Any stored JNET prediction is removed first, so the prediction database does not
            // keep it.
            if (predictionDB.contains(sequence, "JNET")) {
               predictionDB.remove(sequence, "JNET");
            }
            mainPredictor.predict(sequence);
            System.out.println("Record: " + i);
         } catch (BioException e) {
            // Exceptions are caught per record, so one failing sequence does not stop the rest of
            // the range.
            e.printStackTrace();
         } catch (Exception e) {
            e.printStackTrace();
            
         }
      }      
   }


   /**
    * Whole-database form with no range or list.
    */
   private static void externalEval(String filename) {
      ExternalEvaluator evaluator = new ExternalEvaluator(filename);
      evaluator.run();
   }

   /**
    * Multiple-homologue overlay: aligns the predicted query with all homologues using ClustalW,
    * drops homologues that overlap an earlier one, copies each remaining homologue's structure and
    * score into the aligned columns it covers, and fills other columns from the query's own
    * prediction. The result is mapped back to query coordinates, missing scores are restored, and
    * the result is filtered. At least one homologue is required, since alignedHomologues.get(0) is
    * read below.
    */
   public ScoreAnnotatedSequence overlayHomolog(ScoreAnnotatedSequence predictedSequence,
         List<ScoreAnnotatedSequence> homologSequences) {
      logger.debug("Overlaying list (size = " + homologSequences.size() + ") of sequences...");

      // A single homologue goes to the pairwise overlay, which tries XAlign before ClustalW.
      if (homologSequences.size() == 1) {
         return overlayHomolog(predictedSequence, (ScoreAnnotatedSequence) homologSequences.get(0));
      }
      List<Sequence> seqList = new ArrayList<Sequence>(homologSequences.size()+1);
      seqList.add(predictedSequence);
      seqList.addAll(homologSequences);
      // Cache and database writes are turned off, so each overlay aligns afresh and stores
      // nothing.
      ClustalWRunner runner = new ClustalWRunner(predictedSequence, seqList);
      runner.setAddToDB(false);
      runner.setUseCache(false);
      runner.run();
      Alignment alignment = runner.getAlignment();
      // Rows are found by sequence name, so the query and every homologue must have distinct names
      // that match the alignment labels.
      SymbolList alignedQuery = alignment.symbolListForLabel(predictedSequence.getName());
      // Entries stay null where no homologue or query symbol is copied in; these are filled later
      // from the prediction or by the ungapping step.
      Symbol[] newStructure = new Symbol[alignedQuery.length()];
      PredictionScore[] newScore = new PredictionScore[alignedQuery.length()];

      //Create a list of alignments from the set
      List<GappedStructureAnnotatedSequence> alignedHomologues = new ArrayList<GappedStructureAnnotatedSequence>();
      GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(new SimpleSequence(
            alignedQuery, "", "QUERY", null));
      gappedQuery.createGappedStructure(predictedSequence.getStructureAnnotation());
      // Each homologue's structure annotation is spread over its aligned row, so structure symbols
      // line up with the query's columns.
      for (ScoreAnnotatedSequence homologSequence : homologSequences) {
         SymbolList homolog = alignment.symbolListForLabel(homologSequence.getName());
         assert alignedQuery.length() == homolog.length() :
                "Aligned query does not match aligned homolog";
         GappedStructureAnnotatedSequence gappedHomolog = new GappedStructureAnnotatedSequence(new SimpleSequence(
               homolog, "", homologSequence.getName(), homologSequence.getAnnotation()));
         gappedHomolog.createGappedStructure(homologSequence.getStructureAnnotation());
         alignedHomologues.add(gappedHomolog);

      }
      //keep an unfiltered copy of the aligned homologues for logging
      List<GappedStructureAnnotatedSequence> alignedHomologuesClone = new ArrayList<GappedStructureAnnotatedSequence>();
      // The copy keeps the original order after removals, so indexOf in it gives the homologue's
      // index in homologSequences for the score lookup below.
      alignedHomologuesClone.addAll(alignedHomologues);

      // logging
      logger.logObject("aligned_homolog_list", alignedHomologues);
      logger.logObject("all_aligned_homolog_list", alignedHomologuesClone);
      logger.logObject("alignedQuery", gappedQuery);
      logger.logObject("alignedHomolog", alignedHomologues.get(0));

      //removal list for homologues overlapping an earlier one
      List<Sequence> removals = new ArrayList<Sequence>();
      // Only later homologues are marked, so the first one is never removed. For example, with A,
      // B and C where both A and B overlap C, C is marked twice and only A and B remain.
      for (int i = 0; i < homologSequences.size(); i++) {
         GappedStructureAnnotatedSequence homologSequence = alignedHomologues.get(i);
         for (int j = i + 1; j < homologSequences.size(); j++) {
            GappedStructureAnnotatedSequence comparedHomoSequence = alignedHomologues.get(j);
            if (homologSequence.overlaps(comparedHomoSequence, 20)) {
               //Remove the comparison list
               removals.add(comparedHomoSequence);
            }
         }
      }
      //now remove all sequences who have been marked as inferiors to one another
      for (Sequence s : removals) {
         alignedHomologues.remove(s);
      }
      logger.debug("AlignedHomologs has " + alignedHomologues.size() + " sequences.");
      for (GappedStructureAnnotatedSequence gappedHomolog : alignedHomologues) {
         Symbol gapSymbol = gappedHomolog.getStructureAnnotation().getAlphabet().getGapSymbol();
         String homologString = gappedHomolog.getStructureAnnotation().seqString();
         String queryString = gappedQuery.getStructureAnnotation().seqString();
         // The loop index is 0-based for charAt, while symbolAt is 1-based, hence i + 1.
         for (int i = 0; i < gappedHomolog.length() && i < gappedQuery.length(); ++i) {
            Symbol homologSymbol = gappedHomolog.getStructureAnnotation().symbolAt(i + 1);
            // copy from queryStructure wherever there is a gap
            Symbol querySymbol = gappedQuery.getStructureAnnotation().symbolAt(i + 1);
            // A column counts as covered only if the homologue's symbol is neither the gap symbol
            // nor shown as '-'; later homologues overwrite earlier ones at the same column.
            if (!homologSymbol.equals(AlphabetManager.getGapSymbol())
                  && homologString.charAt(i) != '-') {
               // copy from homologue
               newStructure[i] = homologSymbol;
               // The homologue's score at its first position is used for every column it covers.
               newScore[i] = homologSequences.get(alignedHomologuesClone.indexOf(gappedHomolog)).getScore(1);
            } else if (!querySymbol.equals(gapSymbol) && queryString.charAt(i) != '-'
                  && newScore[i] == null) {
               newStructure[i] = querySymbol;
            }
         }
      }

      ScoreAnnotatedSequence result = null;
      // The result first has the gapped query's length; createUngappedStructure then maps it back
      // onto predictedSequence's positions.
      result = new ScoreAnnotatedSequence(new SimpleSequence(alignedQuery, "", predictedSequence
            .getName(), null));
      result.setStructureAnnotation(new SimpleSymbolList(newStructure,
            newStructure.length, new StructureTools().getStructure()));
      result.setScores(newScore);
      result = GappedStructureAnnotatedSequence.createUngappedStructure(predictedSequence, result);
      // Positions whose score is null or all zero take the original prediction's score, so columns
      // not covered by a homologue keep the predicted confidence.
      for (int i = 1; i <= result.length(); i++) {
         if (result.getScore(i) == null || result.getScore(i).getMax() == 0.0) {
            result.setScore(i, predictedSequence.getScore(i));
         }
      }

      // also filter out bits that don't seem natural...
      SimpleFilter filter = new SimpleFilter();
      result = filter.filter(result);

      // copy over the annotation (e.g. the e-value) of the first remaining homologue
      if (alignedHomologues.size() > 0) {
         Annotation annotation = ((GappedStructureAnnotatedSequence) alignedHomologues.get(0)).getAnnotation();
         for (Object which : annotation.keys()) {
            try {
               result.getAnnotation().setProperty(which, annotation.getProperty(which));
            } catch (ChangeVetoException e) {
               e.printStackTrace();
            }
         }
      }
      return result;
   }
   
   /**
    * Pairwise overlay: aligns the predicted query with one homologue, using XAlign and falling
    * back to ClustalW only on ProcessNotCompleteException, then copies the homologue's structure
    * and score wherever its aligned row has a symbol and the query's prediction elsewhere, before
    * ungapping, restoring scores, filtering and copying the e-value.
    */
   public ScoreAnnotatedSequence overlayHomolog(ScoreAnnotatedSequence predictedSequence,
         ScoreAnnotatedSequence homologSequence) {
      List<Sequence> seqList = new ArrayList<Sequence>(2);
      seqList.add(predictedSequence);
      seqList.add(homologSequence);
      Alignment alignment;
      try {
         XAlignRunner runner = new XAlignRunner(predictedSequence, seqList);
         runner.setAddToDB(false);
         runner.setUseCache(false);
         runner.run();
         alignment = runner.getAlignment();
      } catch (ProcessNotCompleteException e) {
         ClustalWRunner runner = new ClustalWRunner(predictedSequence, seqList);
         runner.setAddToDB(false);
         runner.setUseCache(false);
         runner.run();
         alignment = runner.getAlignment();

      }
      // Both rows are looked up by name, so the query and homologue names must differ and match
      // the alignment labels.
      SymbolList alignedQuery = alignment.symbolListForLabel(predictedSequence.getName());
      SymbolList homolog = alignment.symbolListForLabel(homologSequence.getName());
      assert alignedQuery.length() == homolog.length() : 
         "Aligned query does not match aligned homolog";
      
      Symbol[] newStructure = new Symbol[alignedQuery.length()];
      PredictionScore[] newScore = new PredictionScore[alignedQuery.length()];

      GappedStructureAnnotatedSequence gappedHomolog = new GappedStructureAnnotatedSequence(
            new SimpleSequence(homolog, "", homologSequence.getName(), null));
      gappedHomolog.createGappedStructure(homologSequence.getStructureAnnotation());
      GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(
            new SimpleSequence(alignedQuery, "", "QUERY", null));
      gappedQuery.createGappedStructure(predictedSequence.getStructureAnnotation());

      //Create a list of alignments from the set
      List<GappedStructureAnnotatedSequence> alignedHomologues = new ArrayList<GappedStructureAnnotatedSequence>();
      alignedHomologues.add(gappedHomolog);
      logger.logObject("aligned_homolog_list", alignedHomologues);
      logger.logObject("alignedQuery", gappedQuery);
      logger.logObject("alignedHomolog", gappedHomolog);

      // The same column rules as the multi-homologue version apply, with only one homologue, so
      // nothing overwrites it.
      Symbol gapSymbol = gappedHomolog.getStructureAnnotation().getAlphabet().getGapSymbol();
      String homologString = gappedHomolog.getStructureAnnotation().seqString();
      String queryString = gappedQuery.getStructureAnnotation().seqString();
      for (int i = 0; i < gappedHomolog.length() && i < gappedQuery.length(); ++i) {
         Symbol homologSymbol = gappedHomolog.getStructureAnnotation().symbolAt(i + 1);
         // copy from queryStructure wherever there is a gap
         Symbol querySymbol = gappedQuery.getStructureAnnotation().symbolAt(i + 1);
         if (!homologSymbol.equals(AlphabetManager.getGapSymbol())
               && homologString.charAt(i) != '-') {
            // copy from homologue
            newStructure[i] = homologSymbol;
            // The homologue's first-position score applies to every column it covers; with
            // fillScores from searchForHomolog this is its e-value band score.
            newScore[i] = homologSequence.getScore(1);
         } else if (!querySymbol.equals(gapSymbol) && queryString.charAt(i) != '-'
               && newScore[i] == null) {
            newStructure[i] = querySymbol;
         }
      }

      // finally turn all that back into a valid predictedSequence
      ScoreAnnotatedSequence result = new ScoreAnnotatedSequence(new SimpleSequence(alignedQuery,
            "", predictedSequence.getName(), null));
      result.setStructureAnnotation(new SimpleSymbolList(newStructure,
            newStructure.length, new StructureTools().getStructure()));
      result.setScores(newScore);
      // Back in query coordinates, any position left with a null or all-zero score takes the
      // prediction's own score before filtering.
      result = GappedStructureAnnotatedSequence.createUngappedStructure(predictedSequence, result);
      for (int i = 1; i <= result.length(); i++) {
         if (result.getScore(i) == null || result.getScore(i).getMax() == 0.0) {
            result.setScore(i, predictedSequence.getScore(i));
         }
      }

      // also filter out bits that don't seem natural...
      SimpleFilter filter = new SimpleFilter();
      result = filter.filter(result);
      try {
         // Only the e-value is copied here, unlike the multi-homologue version, which copies every
         // key.
         result.getAnnotation().setProperty("e-value", homologSequence.getAnnotation().getProperty("e-value"));
      } catch (ChangeVetoException e) {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Prints usage and ends the process with status -1.
    */
   private static void printUsage() {
      System.out
            .println("Usage: <ProgName> (-train <# seq> | -eval <#seq> | -load <#seq> [#startAt]) [options]");
      System.out.println("Options: ");
      System.out.println("-train <# sequences>\t\tTrain on a number of sequences");
      System.out.println("-eval <# sequences>\t\tEvaluate a number of sequences");
      System.out.println("-load <# sequences> [ID# to start at]");
      System.out.println("-ext <# Name of sequence database>");
      System.exit(-1);
   }

   /**
    * The no-argument form is rejected; a sequence must be passed to one of the overloaded run
    * methods.
    */
   public void run() {
      throw new IllegalArgumentException("Must pass a sequence - use other overloaded method");
   }

   /**
    * Ensures stored predictions exist for the sequence, retrying the pipeline when some are
    * missing, then runs each residue's instance through the network to set per-position coil,
    * helix and strand scores and the highest-scoring structure symbol, and applies the filters if
    * asked. Methods other than ALL and PSIPRED_JNET return null once the pipeline has run.
    */
   @Override
   public ScoreAnnotatedSequence predict(Sequence sequence, NeuralNet localNNet, boolean doFilter) {
      PredictionDB db = PredictionDBFactory.getRunTimeDB(evaluating);
      // run if predictions are not present
      Config config = Config.getConfig();
      // When useCache is false the pipeline runs on every call, even if predictions are already
      // stored.
      if (!config.getBooleanValue("useCache") || !db.contains(sequence)) {
         run(sequence, false);
      }

      ScoreAnnotatedSequence jnetResult = db.get(sequence, "JNET");
      ScoreAnnotatedSequence psipredResult = db.get(sequence, "PSIPRED");
      ScoreAnnotatedSequence proteusSecResult = db.get(sequence, "PROTEUS");
      ScoreAnnotatedSequence transsecResult = db.get(sequence, "PROTEUS"); 

      // JNET, PSIPRED and TRANSSEC settings end here, so callers such as jnetEval use this call
      // only for storing predictions.
      if (method != MethodSettings.ALL && method != MethodSettings.PSIPRED_JNET) {
         return null;
      }

      // PROTEUS is not required under PSIPRED_JNET, since PSIPRED fills its slot below.
      if (jnetResult == null || psipredResult == null 
            || (method != MethodSettings.PSIPRED_JNET && proteusSecResult == null)) {
         run(sequence, false);
      }
      if (jnetResult == null) {
         jnetResult = db.get(sequence, "JNET");
      }
      if (psipredResult == null) {
         psipredResult = db.get(sequence, "PSIPRED");
      }
      if (proteusSecResult == null) {
         proteusSecResult = db.get(sequence, "PROTEUS");
      }
      if (transsecResult == null) {
         transsecResult = db.get(sequence, "PROTEUS");
      }
      
      // This matches run(), so the network sees PSIPRED twice under this method.
      if (method == MethodSettings.PSIPRED_JNET) {
         transsecResult = psipredResult;
         proteusSecResult = psipredResult;
      }
      
      // A second retry, after which any missing input stays null.
      if (jnetResult == null || psipredResult == null || transsecResult == null) {
         run(sequence, false);
         if (jnetResult == null) {
            jnetResult = db.get(sequence, "JNET");
         }
         if (psipredResult == null) {
            psipredResult = db.get(sequence, "PSIPRED");
         }
         if (proteusSecResult == null) {
            proteusSecResult = db.get(sequence, "PROTEUS");
         }
         if (transsecResult == null) {
            transsecResult = db.get(sequence, "PROTEUS");
         }
      }
      // If no PROTEUS record appears even after retries, the PSIPRED result takes its place;
      // logger must be set here.
      if (transsecResult == null) {
         transsecResult = psipredResult;
         System.err.println("TransSec Failed");
         logger.logObject("transsec", transsecResult);
      }

      // An explicit network wins, as in cicleTerminated, which passes a clone; otherwise the
      // cached one is used when useStoredNN is set, or the model named by the "finalModel" config
      // value is restored and cached.
      if (localNNet == null) {
         if (useStoredNN && storedNN != null) {
            localNNet = storedNN;
         } else {
            Config cnfg = Config.getConfig();
            String netModel = cnfg.getStringValue("finalModel");
            localNNet = restoreNeuralNet(netModel);
            storedNN = localNNet;
         }
      }
      ScoreAnnotatedSequence result = null;
      if (localNNet != null) {
         // Existing input and output synapses, such as the training memory input and teacher, are
         // replaced by direct synapses, so patterns can be pushed and read one at a time. Training
         // scores a clone, so nnet is not rewired.
         Layer input = localNNet.getInputLayer();
         input.removeAllInputs();
         DirectSynapse memInp = new DirectSynapse();
         input.addInputSynapse(memInp);

         Layer output = localNNet.getOutputLayer();
         output.removeAllOutputs();
         DirectSynapse memOut = new DirectSynapse();
         output.addOutputSynapse(memOut);

         // Learning is turned off so that patterns only run forward and the weights stay fixed.
         localNNet.getMonitor().setLearning(false);
         localNNet.start();

         UnifiedTrainingSet set = new UnifiedTrainingSet();
         set.addInstance(sequence, jnetResult, psipredResult, proteusSecResult);
         // One slot per instance; instance k's output is written to result position k, so
         // instances are taken as residues in order.
         Symbol[] symbolList = new Symbol[set.numInstances()];
         try {
            result = new ScoreAnnotatedSequence(sequence);
            int index = 1;
            Iterator it = set.getInputInstanceIterator();
            while (it.hasNext()) {
               Pattern iPattern = new Pattern((double[]) it.next());
               // A count of 1 marks a normal pattern; fwdGet waits until the output for that
               // pattern is available.
               iPattern.setCount(1);
               memInp.fwdPut(iPattern);
               Pattern pattern = (Pattern) memOut.fwdGet();
               if (verbose) {
                  System.out.print("Output #" + index + " = ");
               }
               
               // Sigmoid outputs lie between 0 and 1, so a starting max of -1 lets the first
               // column win until a larger one appears. For example, outputs 0.1, 0.7, 0.15, 0.2
               // give index 1, which is helix.
               double max = -1.0;
               int maxIndex = -1;
               double[] outputArr = pattern.getArray();
               NumberFormat formatter = DecimalFormat.getInstance();
               formatter.setMaximumFractionDigits(3);
               for (int j = 0; j < outputArr.length; ++j) {
                  if (outputArr[j] > max) {
                     max = outputArr[j];
                     maxIndex = j;
                  }
                  if (verbose) {
                     System.out.print(" " + formatter.format(outputArr[j]));
                  }
               }
               // coil, helix and strand scores
               result.setScore(index, outputArr[3], outputArr[1], outputArr[2]);
               Symbol symbol = ProteusTools.convertIntToStructure(maxIndex);
               symbolList[index - 1] = symbol;
               if (verbose) {
                  System.out.println(" Structure = " + symbol.getName());
               }
               ++index;
            }

            SimpleSymbolList structure = new SimpleSymbolList(symbolList, symbolList.length, new StructureTools().getStructure());
            result.setStructureAnnotation(structure);

            // A pattern with count -1 tells the JOONE layers to stop; the matching fwdGet takes
            // the stop signal off the output.
            Pattern stop = new Pattern(new double[set.getInputInstanceSize()]);
            stop.setCount(-1);
            memInp.fwdPut(stop);
            memOut.fwdGet();
         } catch (IllegalSymbolException e) {
            e.printStackTrace();
         }
         if (verbose) {
            System.out.println("Finished");
         }
         
         // Filters run in the order they were added; if none were added, a SimpleFilter is
         // applied.
         if (doFilter) {
            // do filtering
            for (PredictionFilter filter: filters) {
               result = filter.filter(result);
            }
            if (filters.size() == 0) {
               // by default do a simple filter
               result = new SimpleFilter().filter(result);
            }
         }
         // Without useStoredNN the cache is cleared, so every call restores the model again.
         if (!useStoredNN) {
            storedNN = null;
            localNNet = null;
         }
      } else {
         // Reached only when restoring the model gave null.
         throw new IllegalStateException("Cannot read in neural net!");
      }
      return result;
   }
   
   /**
    * Concatenates current milliseconds and the thread id; for example, millis 12345 and thread id
    * 7 give "123457". Callers add an extension to form temporary file names.
    */
   protected String getUniqueIdentifier() {
      return String.valueOf(System.currentTimeMillis()) + String.valueOf(Thread.currentThread().getId());
   }

   /**
    * After each training cycle, clones the network and scores it on a fixed validation set, both
    * unfiltered and filtered, and saves the network whenever either Q3 sum beats its best so far.
    * Validation may run the prediction pipeline for sequences with no stored predictions.
    */
   @Override
   public void cicleTerminated(NeuralNetEvent e) {
      super.cicleTerminated(e);
      
      Monitor mon = (Monitor) e.getSource();
      System.out.println("Training Error = " + mon.getGlobalError());

      SeqSeeDB db = SeqSeeDB.getInstance();
      if (validationSequences == null) {
         // Drawn only on the first cycle, with different selection arguments from the training
         // set.
         validationSequences = db.getEvaluationSet2(numToValidate, 1000, 6000, 77);
      }

      // evaluate the performance of our predictor
      Score score = new Score();
      Score filteredScore = new Score();
      // Exporting and listeners are removed from the clone, so scoring it does not call back into
      // this method or disturb the training network.
      NeuralNet localNN = nnet.cloneNet();
      localNN.getMonitor().setExporting(false);
      localNN.removeAllListeners();
      NumberFormat format = NumberFormat.getNumberInstance();
      format.setMaximumFractionDigits(4);
      int i = 0;
      Iterator it = validationSequences.iterator();
      
      while (it.hasNext()) {
         StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) it.next();
         StructureAnnotatedSequence prediction = predict(sequence, localNN, false);

         double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
         double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
         // Only the first five sequences are printed, in both modes; i is advanced after the
         // filtered print.
         if (i < 5) {
            System.out.println("Without filter:  Q3: " + format.format(q3) + " SOV: "
               + format.format(sov) + prediction);
         }
         score.q3 += q3;
         score.sov += sov;

         prediction = predict(sequence, localNN, true);

         q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
         sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
         if (i++ < 5) {
            System.out.println("Filtered:  Q3: " + format.format(q3) + " SOV: "
                  + format.format(sov) + prediction);
         }
         filteredScore.q3 += q3;
         filteredScore.sov += sov;
      }

      System.out.print("Avg Q3: " + score.q3 / validationSequences.size());
      System.out.println("\t SOV: " + score.sov / validationSequences.size());

      System.out.print("Filtered Q3: " + filteredScore.q3 / validationSequences.size());
      System.out.println("\t SOV: " + filteredScore.sov / validationSequences.size());

      // Sums are compared rather than averages, which gives the same ordering because the set size
      // is fixed.
      if (score.q3 > bestQ3ScoreSoFar) {
         System.out.println("Best Q3 score so far! (" + score.q3 / validationSequences.size() + ")");
         bestQ3ScoreSoFar = score.q3;
         Date date = new Date();
         // The file name carries the day of the month and a month number counted from 1, because
         // Date.getMonth counts from 0; a later save on the same day overwrites the earlier file.
         saveNeuralNet("bestFinalNN.model" + date.getDate() + "-" + (date.getMonth()+1));
      }
      if (filteredScore.q3 > bestFilteredQ3ScoreSoFar) {
         System.out.println("Best Filtered Q3 score so far! (" + filteredScore.q3 / validationSequences.size() + ")");
         bestFilteredQ3ScoreSoFar = filteredScore.q3;
         Date date = new Date();
         saveNeuralNet("bestFinalFilteredNN.model" + date.getDate() + "-" + (date.getMonth()+1));
      }
   }
   
   /**
    * searchForHomolog, overlayHomolog, runTransSec and the predict fallback call the logger
    * without a null check, so a logger must be set before they are used.
    */
   public void setLogger(PersistentProteusLogger logger) {
      this.logger = logger;
   }
   
   /**
    * Copy the blast output files into the blast directory, named after the sequence,
    * for later rerun.
    * @param sequence
    * @param outputFileMap
    */
   private void saveBlast(Sequence sequence, Map<BlastRunner.OUTPUT_FILE_TYPE, String> outputFileMap) {
      // Replaces everything before the last dot with BLAST_DIR and the sequence name; for example,
      // "tmp/98765.chk" for sequence "1ABC" becomes "blastdata/1ABC.chk". mkdir creates only one
      // directory level.
      String seqName = sequence.getName();
      File dir = new File(BLAST_DIR);
      if (!dir.exists()) {
         dir.mkdir();
      }
      try {
         String oldFile = (String)outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.PSSM);
         File f = new File(oldFile);
         String pathname = oldFile.replaceFirst(".*(\\..*)", BLAST_DIR + "/" + seqName + "$1");
         FileUtils.copyFile(f, new File(pathname));
         // The frequency file is optional; the PSSM, output and checkpoint paths must be present
         // in the map.
         oldFile = (String)outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.FREQUENCY);
         if (oldFile != null) {
            f = new File(oldFile);
            pathname = oldFile.replaceFirst(".*(\\..*)", BLAST_DIR + "/" + seqName + "$1");
            FileUtils.copyFile(f, new File(pathname));
         }
         oldFile = (String)outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.OUTPUT);
         f = new File(oldFile);
         pathname = oldFile.replaceFirst(".*(\\..*)", BLAST_DIR + "/" + seqName + "$1");
         FileUtils.copyFile(f, new File(pathname));
         
         oldFile = (String)outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.CHECKPOINT);
         f = new File(oldFile);
         pathname = oldFile.replaceFirst(".*(\\..*)", BLAST_DIR + "/" + seqName + "$1");
         FileUtils.copyFile(f, new File(pathname));         
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   /**
    * Restore the blast output files and put them in a unique tmp location.
    * @param seqName
    * @param outputFileMap
    * @param blastSequences
    * @return true if stored blast results were restored
    */
   private boolean findBlast(String seqName, Map<BlastRunner.OUTPUT_FILE_TYPE, String> outputFileMap, List<Sequence> blastSequences) {
      File dir = new File(BLAST_DIR);
      if (!dir.exists()) {
         return false;
      }
      File[] files = dir.listFiles();
      for (File f: files) {
         String fname = f.getName().replaceFirst("\\..*", "");
         if (fname.equals(seqName) || fname.regionMatches(true, 0, seqName, 0, 4)) {
            try {
               String uniqueIdentifier = getUniqueIdentifier();
               File pssm = new File(BLAST_DIR + "/" + fname + ".pos");
               if (pssm.exists()) {
                  String newFile = uniqueIdentifier + ".pos";
                  FileUtils.copyFile(pssm, new File(newFile));
                  outputFileMap.put(BlastRunner.OUTPUT_FILE_TYPE.PSSM, newFile);
               }
               File chk = new File(BLAST_DIR + "/" + fname + ".chk");
               if (chk.exists()) {
                  String newFile = uniqueIdentifier + ".chk";
                  FileUtils.copyFile(chk, new File(newFile));
                  outputFileMap.put(BlastRunner.OUTPUT_FILE_TYPE.CHECKPOINT, newFile);
               }
               File out = new File(BLAST_DIR + "/" + fname + ".out");
               if (out.exists()) {
                  String newFile = uniqueIdentifier + ".out";
                  FileUtils.copyFile(out, new File(newFile));
                  outputFileMap.put(BlastRunner.OUTPUT_FILE_TYPE.OUTPUT, newFile);
                  Reader fileReader = new FileReader(out);
                  BlastParser parser = new BlastParser();
                  XMLReader oParser = new BlastXMLParserFacade();
                  // The saved output is parsed as BLAST XML, adding its hits to blastSequences.
                  parser.parseBlastResult(oParser, fileReader, blastSequences);
                  // done here unless PSIPRED needs the pssm and checkpoint files
                  if ((this.method != MethodSettings.ALL
                     && this.method != MethodSettings.PSIPRED
                     && this.method != MethodSettings.PSIPRED_JNET)
                     || !pssm.exists() || !chk.exists()) {
                     // True right away when PSIPRED is not needed by the method or either matrix
                     // file is missing; otherwise the matrix must be rebuilt from the checkpoint
                     // first.
                     return true;
                  }
                  // skip if unable to generate the mat file from the chk file from blast
                  String chkptFile = (String)outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.CHECKPOINT);
                  String blastfileName = (String)outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.OUTPUT);
                  // Strips the first extension and then any directory part, so "123457.chk"
                  // becomes "123457".
                  fname = chkptFile.substring(0, chkptFile.indexOf('.'));
                  fname = fname.replaceFirst(".*/(.*)$", "$1");
                  PsipredRunner psipredRunner = new PsipredRunner();
                  psipredRunner.setParams(pssm.getAbsolutePath(), chk.getAbsolutePath(),
                        blastfileName);
                  // If making the matrix fails, the loop moves on; each saved file of the same
                  // sequence matches again, so the copying and parsing are repeated for each.
                  if (psipredRunner.runMakeMat(fname, chk)) {
                     return true;
                  }
               }
            } catch (FileNotFoundException e) {
               e.printStackTrace();
            } catch (IllegalSymbolException e) {
               e.printStackTrace();
            } catch (BioException e) {
               e.printStackTrace();
            } catch (IOException e) {
               e.printStackTrace();
            } catch (ChangeVetoException e) {
               e.printStackTrace();
            } catch (SAXException e) {
               e.printStackTrace();
            }
         }
      }
      return false;
   }
   
   /**
    * Sets the static flag, so it changes the database choice and homologue filtering for every
    * instance.
    */
   public void setEvaluating(boolean b) {
      evaluating = b;
   }
}
