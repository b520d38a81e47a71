/*
 * Produces protein secondary-structure predictions by running PSIPRED, JNET and the Proteus
 * consensus predictor and taking a per-residue majority vote, and separately transfers structure
 * from PDB homologs found by BLAST onto a prediction. run(Sequence, boolean) runs PSI-BLAST, trims
 * the hits, aligns them with XAlign and passes the alignment and BLAST files to the six-argument
 * run. That run executes the predictors chosen by method, stores each result in a PredictionDB and
 * deletes the files. predict reads those stored results back, triggering the pipeline when any is
 * missing, and votes. The homolog paths search the configured PDB database: searchForHomolog
 * returns scored hits, overlayHomolog aligns a prediction with given homologs, and
 * searchAndOverlayHomolog repeats BLAST on progressively masked sequences before choosing a
 * homolog per residue. The static evaluating flag is shared by every instance; it selects the
 * PredictionDB and makes the searches skip hits named like the query.
 */
package edu.pribelia.proteus.program.transsec.test;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.MethodSettings;
import edu.pribelia.proteus.program.proteus.JNETRunner;
import edu.pribelia.proteus.program.proteus.PsipredRunner;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.program.transsec.ConsensusPredictor;
import edu.pribelia.proteus.program.transsec.ExternalEvaluator;
import edu.pribelia.proteus.program.transsec.PredictionFilter;
import edu.pribelia.proteus.program.transsec.PredictionScore;
import edu.pribelia.proteus.program.transsec.Predictor;
import edu.pribelia.proteus.program.transsec.PsiPass2Filter;
import edu.pribelia.proteus.program.transsec.TranssecRunner;
import edu.pribelia.proteus.program.transsec.UnifiedTrainingSet;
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
import edu.pribelia.proteus.util.XAlignRunner;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.program.sax.blastxml.BlastXMLParserFacade;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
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
import org.joone.engine.Monitor;
import org.joone.engine.NeuralNetEvent;
import org.joone.net.NeuralNet;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Extends Predictor so it can stand in wherever a Predictor is expected: predict does the voting,
 * train is unsupported, and cicleTerminated is the neural-network training callback.
 */
public class AveragingPredictor extends Predictor {
    private static final int LAYER2 = UnifiedTrainingSet.NUM_INPUTS + 8;

    /**
     * Built on the first runProteusSec call with a PsiPass2Filter followed by a SimpleFilter, then
     * reused for every later sequence this instance predicts.
     */
    ConsensusPredictor predictor = null;

    /**
     * Loaded from SeqSeeDB the first time cicleTerminated runs and then kept, so every training
     * cycle is scored against the same sequences.
     */
    private List validationSequences;
    /**
     * Number of sequences requested for that validation set.
     */
    private int numToValidate = 20;

    /**
     * Hold summed, not averaged, Q3 totals over the validation set; because the set does not
     * change after loading, comparing sums ranks cycles the same way as comparing averages.
     */
    private double bestFilteredQ3ScoreSoFar = 0.0d;
    private double bestQ3ScoreSoFar = 0.0d;

    private boolean verbose = false;

    private static int numToEval;

    /**
     * When false, each predict call ends by clearing the shared storedNN.
     */
    public boolean useStoredNN = false;
    /**
     * Static, so clearing it from one instance clears it for all of them.
     */
    private static volatile NeuralNet storedNN;

    /**
     * When true, runJNET and run(Sequence, boolean) point PSI-BLAST at the database named by the
     * PDB config key instead of the BlastSettings default.
     */
    public boolean testing = false;
    private PersistentProteusLogger logger = null;

    /**
     * Upper e-value bound used by the homolog-search overloads that take none.
     */
    public static final double DEFAULT_EVALUE = 1.0e-07;
    
    /**
     * Chooses which predictors the six-argument run executes; predict only votes when this is ALL
     * and returns null otherwise.
     */
    private MethodSettings method = MethodSettings.ALL;

    /**
     * Static and written through setEvaluating, so it is shared by every instance: it picks the
     * run-time PredictionDB and makes the homolog searches drop any hit whose name matches the
     * query's, ignoring case.
     */
    private static boolean evaluating = false;

    /**
     * Relative to the working directory; saveBlast copies BLAST files here and findBlast reads
     * them back.
     */
    private static final String BLAST_DIR = "blastdata";

    /**
     * Used for debug output of the aligned homolog strings in overlayHomolog.
     */
    Logger log4j = Logger.getLogger(AveragingPredictor.class);

    /**
     * Leaves method at ALL, so all three predictors run and predict votes.
     */
    public AveragingPredictor(PersistentProteusLogger logger) {
        this.logger = logger;
    }

    public AveragingPredictor(PersistentProteusLogger logger, MethodSettings method) {
        this.logger = logger;
        this.method = method;
    }

    /**
     * Run all three methods individually.
     * 
     * @param sequence
     * @param alignment
     * @param pssmFile
     * @param checkpointFile
     * @param blastOutputFileName
     * @param homologySearch
     */
    public void run(Sequence sequence, Alignment alignment, String pssmFile, String checkpointFile,
            String blastOutputFileName, boolean homologySearch) {

        // The same evaluating flag selects the DB in predict, so the results stored here are the
        // ones predict reads back.
        PredictionDB db = PredictionDBFactory.getRunTimeDB(evaluating);
        ScoreAnnotatedSequence psipredResult = null;
        ScoreAnnotatedSequence jnetResult = null;
        ScoreAnnotatedSequence proteusSecResult = null;
        // PSIPRED must run before JNET because runJNET deletes the PSSM file it is handed;
        // reversing these blocks would leave PSIPRED without its PSSM. A null result is logged as
        // a failure and nothing is stored for it.
        if (method == MethodSettings.ALL || method == MethodSettings.PSIPRED) {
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

        if (method == MethodSettings.ALL || method == MethodSettings.JNET) {
            if (logger != null) {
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
        
        // The Proteus consensus result is stored under PROTEUS, the key predict reads for both its
        // Proteus and TransSec slots.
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
        

        System.out.println("\nPSIPRED:" + psipredResult);
        System.out.println("\nJNET:" + jnetResult);
        System.out.println("\nPROTEUS:" + proteusSecResult);
        // Runs only after every selected predictor has used the BLAST files; files that runJNET
        // already removed do no harm here because File.delete just returns false.
        cleanup(pssmFile, checkpointFile, blastOutputFileName);

        if (method == MethodSettings.ALL) {
            // Any of the three results may be null here if its predictor failed; the set is
            // written to unified.ts in the working directory, replacing the previous file, and a
            // write error is only printed.
            UnifiedTrainingSet ts = new UnifiedTrainingSet();
            ts.addInstance(sequence, jnetResult, psipredResult, proteusSecResult);
            try {
                ts.writeToStream(new FileOutputStream("unified.ts"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs TranssecRunner over the query and alignment; any Throwable, errors included, is
     * printed, sent to the logger as a full stack trace, and turned into a null result.
     */
    private ScoreAnnotatedSequence runTransSec(Sequence sequence, Alignment alignment) {
        try {
            TranssecRunner runner = new TranssecRunner(sequence, alignment);
            runner.run();
            return new ScoreAnnotatedSequence(runner.getResult());
        } catch (Throwable t) {
            t.printStackTrace();
            StringWriter out = new StringWriter();
            PrintWriter writer = new PrintWriter(out);
            t.printStackTrace(writer);
            logger.error(out.toString());
            return null;
        }
    }

    /**
     * Search for homologs with evalues between 0 and 1e-07.
     * 
     * @param sequence
     * @return sequence whose homologs match given evalues
     */
    public List<ScoreAnnotatedSequence> searchForHomolog(Sequence sequence) {
        // Uses DEFAULT_EVALUE as the cutoff, no lower e-value bound and isTM false.
        return searchForHomolog(sequence, DEFAULT_EVALUE, false);
    }
    
    public List<ScoreAnnotatedSequence> searchForHomolog(Sequence sequence, boolean isTM) {
        return searchForHomolog(sequence, DEFAULT_EVALUE, isTM);
    }
    /**
     * Search for homologs with evalues between 0 and the given evalue.
     * 
     * @param sequence
     * @param evalue
     * @return array of sequences whose homologs match given evalues
     */
    public List<ScoreAnnotatedSequence> searchForHomolog(Sequence sequence, double evalue) {
        return searchForHomolog(sequence, evalue, false);
    }

    /**
     * Search for homologs with evalues up to the given search evalue.
     * 
     * @param sequence
     * @param searchEvalue
     * @param isTM
     * @return array of sequences whose homologs match given evalues
     */
    public List<ScoreAnnotatedSequence> searchForHomolog(Sequence sequence, double searchEvalue, boolean isTM) {
        // Passes -1 as the minimum e-value, which the four-argument version reads as no lower
        // bound.
        return searchForHomolog(sequence, searchEvalue, -1.0, isTM);
    }

    /**
     * Search for homologs with evalues up to the search evalue and above the
     * minimum evalue (-1 for no minimum).
     * 
     * @param sequence
     * @param searchEvalue
     * @param minEvalue
     * @param isTM
     * @return array of sequences whose homologs match given evalues
     */
    public List<ScoreAnnotatedSequence> searchForHomolog(Sequence sequence, double searchEvalue, double minEvalue, boolean isTM) {
        // The homolog list comes out in ascending e-value order; the map pairs each listed homolog
        // with its e-value for logging.
        List<ScoreAnnotatedSequence> result = new ArrayList<ScoreAnnotatedSequence>();
        HashMap<ScoreAnnotatedSequence, Double> homologEvalues = new HashMap<ScoreAnnotatedSequence, Double>();

        boolean finished = false;
        // The loop body runs once: finished is set at its end whatever BLAST returned.
        while (!finished) {
            BlastSettings settings = new BlastSettings();
            settings.setSequence(sequence);
            BlastRunner blastRunner = new BlastRunner(settings);

            // Plain BLASTP against the configured PDB database, with searchEvalue as the cutoff.
            settings.setDatabase(Config.getConfig().getStringValue("PDB"));
            settings.setBlastType(BlastSettings.BLASTTYPE.BLASTP);
            settings.setEvalue(searchEvalue);

            blastRunner.run();
            List<Sequence> homologs = blastRunner.getUnalignedResult();
            logger.logObject("homologs", homologs);
            StructureAnnotatedSequence newSequence = null;

            double smallestEvalue = Double.MAX_VALUE;
            String seqName = null;
            HashMap<Double, Sequence> evalueHomologMap = new HashMap<Double, Sequence>();

            for (Sequence seq : homologs) {
                Annotation annotation = seq.getAnnotation();
                Double homologEvalue = (Double) annotation.getProperty("e-value");
                // A hit is kept when there is no minimum (-1) or its e-value is strictly above the
                // minimum; with minEvalue 1e-30, a 1e-40 hit is dropped and a 1e-10 hit kept.
                // While evaluating, a hit carrying the query's own name is dropped as well.
                boolean addToSet = minEvalue == -1 || homologEvalue > minEvalue;
                if (evaluating && seq.getName().equalsIgnoreCase(sequence.getName())) {
                    addToSet = false;
                }
                if (addToSet) {

                    // Keyed by e-value, so when two hits share an e-value the later one replaces
                    // the earlier and only one of them survives.
                    evalueHomologMap.put(homologEvalue, seq);

                    if (homologEvalue < smallestEvalue) {
                        smallestEvalue = homologEvalue;
                        seqName = seq.getName();
                    }
                }
            }

            // Sorting the distinct e-values gives best-first order, and result keeps that order.
            Object[] evalues = evalueHomologMap.keySet().toArray();
            Arrays.sort(evalues);
            SeqSeeDB db = SeqSeeDB.getInstance();
            for (Object ev : evalues) {
                Double evalue = (Double) ev;
                String name = evalueHomologMap.get(ev).getName();
                System.out.println("Sequence: " + name + " evalue: " + evalue);
                try {
                    // The hit's name must resolve in SeqSeeDB to a structure-annotated sequence; a
                    // BioException from the lookup skips the hit.
                    newSequence = (StructureAnnotatedSequence) db.getSequence(name);
                } catch (BioException e1) {
                    e1.printStackTrace();
                    continue;
                }

                ScoreAnnotatedSequence homolog = new ScoreAnnotatedSequence(newSequence);
                try {
                    // The e-value is stored on the homolog so that the pairwise overlayHomolog can
                    // copy it onto its result.
                    homolog.getAnnotation().setProperty("e-value", evalue);
                } catch (ChangeVetoException e) {
                    e.printStackTrace();
                }

                // Use the evalue as a rough confidence score.
                if (evalue <= 1.0E-19) {
                    homolog.fillScores(9.0);
                } else if (evalue <= 1.0E-12) {
                    homolog.fillScores(8.0);
                } else if (evalue <= 1.0E-6) {
                    homolog.fillScores(7.0);
                }

                // By now the homolog carries a fill score from its e-value, checked strongest
                // first: 1e-20 gives 9, 5e-15 gives 8, 3e-10 gives 7, and an e-value above 1e-6,
                // possible when searchEvalue is larger, gets no fill.
                result.add(homolog);
                homologEvalues.put(homolog, evalue);
            }

            finished = true;
        }
        // Logged only when something was found; an empty list is still returned, not null.
        if (result.size() > 0) {
            logger.logObject("homolog_list", result);
            logger.logObject("hom_evalue", homologEvalues);
        }
        return result;
    }

    /**
     * Deletes all three BLAST files; a file that no longer exists is ignored because File.delete
     * returns false instead of throwing.
     */
    private void cleanup(String pssmFile, String checkpointFile, String blastOutputFileName) {
        // Cleanup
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

    private ScoreAnnotatedSequence runProteusSec(Sequence sequence, Alignment alignment, boolean doFilter) {
        // Do Proteus
        // run NN on entire alignment

        if (logger != null)
            logger.log("Running Proteus...");

        // The consensus predictor and its two filters are created once per instance,
        // PsiPass2Filter before SimpleFilter, and later calls reuse that same filter chain.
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
        if (logger != null)
            logger.log("Running PSIPRED...");
        // Writes the query as FASTA to a file named from the current time and thread id, hands it
        // to PsipredRunner with the PSSM and checkpoint, then deletes it.
        FastaFormat fastaWriter = new FastaFormat();
        String inputFile = getUniqueIdentifier() + ".in";
        try {
            PrintStream os = new PrintStream(inputFile);
            fastaWriter.writeSequence(sequence, os);
            os.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failure writing the input file is only printed, so PSIPRED is still run.
        PsipredRunner psipredRunner = new PsipredRunner();
        psipredRunner.querySequence = sequence;
        psipredRunner.setParams(pssmFile, checkpointFile, inputFile);
        psipredRunner.run();
        ScoreAnnotatedSequence psipredResult = psipredRunner.getPrediction();

        // Clean up
        File f = new File(inputFile);
        if (f != null) {
            f.delete();
        }

        // Checked only with assertions enabled: a PSIPRED result must exist and match the query
        // length.
        assert psipredResult != null && sequence.length() == psipredResult.length();

        return psipredResult;
    }

    private ScoreAnnotatedSequence runJNET(Sequence sequence, Alignment alignment, String pssmFile,
            String blastOutputFileName) {
        // We always need blast alignment
        BlastSettings settings = new BlastSettings();
        settings.setSequence(sequence);

        // With testing set, the search uses the configured PDB database; otherwise the
        // BlastSettings default applies.
        if (testing) {
            settings.setDatabase(Config.getConfig().getStringValue("PDB"));
        }

        settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);

        settings.setAlignmentView(BlastSettings.ALIGNMENT_VIEW.BLUNT_ENDS);
        // The raw output is left unparsed because JNET receives it by file name.
        settings.setParse(false);
        BlastRunner blastRunner = new BlastRunner(settings);
        blastRunner.run();
        
        Map<BlastRunner.OUTPUT_FILE_TYPE, String> outputFileMap = blastRunner.getOutputFileMap();
        // The parameter is overwritten with this search's own output file, so JNET never sees the
        // caller's BLAST output. This search's checkpoint and PSSM are deleted at once, and JNET
        // is given the caller's pssmFile instead.
        blastOutputFileName = outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.OUTPUT);
        File f = new File(outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.CHECKPOINT));
        f.delete();            
        f = new File(outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.PSSM));
        f.delete();

        //
        // Create alignment file
        //
            String alignmentFile = getUniqueIdentifier() + ".align";
            // The alignment file holds the query in FASTA followed by the alignment in FASTA on
            // one stream; write errors are only printed and JNET runs regardless.
            try {
                FileOutputStream os = new FileOutputStream(alignmentFile);
            
                FastaFormat fastaWriter = new FastaFormat();
                fastaWriter.writeSequence(sequence, new PrintStream(os));
                
                FastaAlignmentFormat writer = new FastaAlignmentFormat();
                writer.writeProtein(os, alignment);
                os.close();
            } catch (BioException e1) {
                e1.printStackTrace();
            } catch (IOException e) {                
                e.printStackTrace();
            }
        
            // JNET gets the query, the alignment object and the three files; the caller's PSSM
            // file is deleted after this, which is why the six-argument run calls PSIPRED first.
            JNETRunner jnetRunner = new JNETRunner();
            jnetRunner.querySequence = sequence;
            jnetRunner.alignment = alignment;
            jnetRunner.setParams(pssmFile, alignmentFile, blastOutputFileName);
        jnetRunner.run();
        ScoreAnnotatedSequence jnetResult = jnetRunner.getPrediction();

        // Clean up

        f = new File(alignmentFile);
        // An alignment file that cannot be deleted is reported on stderr without stopping the
        // method; the .hmmprof file beside it is removed only if it exists.
        if (!f.delete()) {
            System.err.println("Unable to delete " + alignmentFile);
        }
        f = new File(alignmentFile + ".hmmprof");
        if (f.exists()) {
            f.delete();
        }

        // Both the caller's PSSM and this method's own BLAST output are removed here.
        f = new File(pssmFile);
        f.delete();
        f = new File(blastOutputFileName);
        f.delete();

        // An empty JNET result passes this check; a non-empty one must match the query length.
        assert jnetResult.length() == 0 || sequence.length() == jnetResult.length();
        return jnetResult;
    }

    /**
     * Run all three methods
     * 
     * @param sequence
     */
    public void run(Sequence sequence, boolean homologySearch) {
        // Collects the PSSM, checkpoint and output paths that the six-argument run needs.
        Map<BlastRunner.OUTPUT_FILE_TYPE, String> outputFileMap = new HashMap<BlastRunner.OUTPUT_FILE_TYPE, String>();

        BlastRunner blastRunner = null;
        List<Sequence> blastSequences = new ArrayList<Sequence>();

        // Fixed at false, so PSI-BLAST always runs here and its files are always copied by
        // saveBlast.
        boolean haveStoredBlastResult = false;
        if (!haveStoredBlastResult) {
            // Run blast once, output pssm and chk files
            // TODO: pass pssm file and checkpoint files to blast rather than
            // recreating them in blastParser.

                BlastSettings settings = new BlastSettings();
                settings.setSequence(sequence);
                // Both branches use PSI-BLAST; testing only adds the configured PDB database.
                if (testing) {
                    settings.setDatabase(Config.getConfig().getStringValue("PDB"));
                    settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
                } else {
                     settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);

                }

                if (logger != null)
                    logger.log("Running PSI-BLAST...");
                blastRunner = new BlastRunner(settings);
                blastRunner.run();
                
                blastSequences = blastRunner.getUnalignedResult();
                outputFileMap = blastRunner.getOutputFileMap();
                blastRunner = null;
                
                if (logger != null) {
                    logger.logObject("blast_sequences", blastSequences);
                    logger.stepComplete(Consts.Steps.BLAST);
                }
        }

        // Filter to a reasonable number of sequences:
        blastSequences.add(sequence);
        // The query is appended first so that it can be kept, as the assertion below requires. The
        // cap is num_alignments plus 99; a config value of 50 allows 149 sequences, and a
        // non-numeric value throws NumberFormatException.
        String numAlignments = Config.getConfig().getStringValue("num_alignments");
        ProteusTools.chooseAlignments(sequence, blastSequences, Integer.valueOf(numAlignments).intValue() + 100 - 1);
        if (logger != null) {
            logger.logObject("reduced_sequences", blastSequences);
        }
        assert blastSequences.contains(sequence) : "Alignment sequences does not contain query sequence";

        if (!haveStoredBlastResult) {
            // Copies this run's BLAST files into blastdata under the query name before the
            // predictors delete them.
            saveBlast(sequence, outputFileMap);
        }

        Alignment alignment = null;
        // Only JNET and Proteus use the alignment; with PSIPRED alone it stays null and XAlign is
        // skipped.
        if (method == MethodSettings.JNET || method == MethodSettings.TRANSSEC || method == MethodSettings.ALL) {
            
            // Run XAlign
            if (logger != null) {
                logger.log("Running XAlign...");
            }

            XAlignRunner xalignRunner = new XAlignRunner(sequence, blastSequences);

            // Caching and database storage are off, so XAlign recomputes the alignment for this
            // hit set.
            xalignRunner.setUseCache(false);
            xalignRunner.setAddToDB(false);
            
            xalignRunner.run();
            
            alignment = xalignRunner.getAlignment();

            if (logger != null) {
                logger.log("XAlign completed successfully.");
                logger.stepComplete(Consts.Steps.XALIGN);
            }
            
            // Narrows the alignment with the PPSH map from the same XAlign run; the query label
            // must survive, as the assertion checks.
            alignment = ProteusTools.chooseAlignments(sequence, alignment, xalignRunner.getPPSHMap(), 30, 90);
            
            if (logger != null) {
                logger.logObject("alignment", alignment);
            }

            assert alignment.getLabels().contains(sequence.getName()) : "Alignment does not contain query sequence";
            xalignRunner = null;
            
        }
        
        // Hands the PSI-BLAST paths to the per-predictor run, which deletes them once all
        // predictors are done.
        run(sequence, alignment, outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.PSSM),
                outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.CHECKPOINT),
                outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.OUTPUT), true);
    }

    @Override
    public void train(List sequences) {
        // Training is not supported; this always throws.
        throw new RuntimeException("");
    }

    /**
     * Runs ExternalEvaluator's averaging over sequenceList.txt, using vadarEVA.db and the
     * arguments 0 and 200, all relative to the working directory.
     */
    public static void main(String[] arg) {
        ExternalEvaluator evaluator = new ExternalEvaluator("vadarEVA.db");

        evaluator.runAveraging(new File("sequenceList.txt"), 0, 200);

    }
    
    public ScoreAnnotatedSequence overlayHomolog(ScoreAnnotatedSequence predictedSequence, List<ScoreAnnotatedSequence> homologSequences) {
        // Aligns the prediction with several homologs at once and replaces the predicted structure
        // wherever a surviving homolog has known structure.
        logger.debug("Overlaying list (size = " + homologSequences.size() + ") of sequences...");

        // A single homolog goes to the pairwise version, which tries XAlign before falling back to
        // ClustalW.
        if (homologSequences.size() == 1) {
            return overlayHomolog(predictedSequence, homologSequences.get(0));
        }
        
        List<Sequence> seqList = new ArrayList<Sequence>(homologSequences.size() + 1);
        seqList.add(predictedSequence);
        seqList.addAll(homologSequences);

        // Align the query and all homologs together using ClustalW
        ClustalWRunner runner = new ClustalWRunner(predictedSequence, seqList);
        runner.setAddToDB(false);
        runner.setUseCache(false);
        runner.run();
        Alignment alignment = runner.getAlignment();

        // Start with the gapped query sequence and fill in structure from the
        // aligned homologs.
        SymbolList alignedQuery = alignment.symbolListForLabel(predictedSequence.getName());
        Symbol[] newStructure = new Symbol[alignedQuery.length()];
        PredictionScore[] newScore = new PredictionScore[alignedQuery.length()];
        
        List<GappedStructureAnnotatedSequence> alignedHomologues = new ArrayList<GappedStructureAnnotatedSequence>();
        // The query row is named QUERY here, and its predicted structure is spread over the gapped
        // columns.
        final GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(new SimpleSequence(alignedQuery, "", "QUERY",
                null));
        gappedQuery.createGappedStructure(predictedSequence.getStructureAnnotation());

        for (ScoreAnnotatedSequence homologSequence : homologSequences) {
            SymbolList homolog = alignment.symbolListForLabel(homologSequence.getName());
            assert alignedQuery.length() == homolog.length() : "Aligned query does not match aligned homolog";
            
            final GappedStructureAnnotatedSequence gappedHomolog = new GappedStructureAnnotatedSequence(new SimpleSequence(homolog, "",
                    homologSequence.getName(), homologSequence.getAnnotation()));
            gappedHomolog.createGappedStructure(homologSequence.getStructureAnnotation());
            alignedHomologues.add(gappedHomolog);                        
        }
        // The copy is logged as the full set before overlapping homologs are removed from the
        // original list.
        final List<GappedStructureAnnotatedSequence> alignedHomologuesClone = new ArrayList<GappedStructureAnnotatedSequence>();
        alignedHomologuesClone.addAll(alignedHomologues);
        
        logger.logObject("aligned_homolog_list", alignedHomologues);
        logger.logObject("all_aligned_homolog_list", alignedHomologuesClone);
        logger.logObject("alignedQuery", gappedQuery);
        logger.logObject("alignedHomolog", alignedHomologues.get(0));
        
        // For each pair i < j, homolog j is removed when homolog i overlaps it under the argument
        // 20, so earlier homologs win; a homolog already marked for removal still removes later
        // ones.
        List<Sequence> removals = new ArrayList<Sequence>();
        for (int i=0; i<homologSequences.size(); i++) {
            GappedStructureAnnotatedSequence homologSequence = alignedHomologues.get(i); 
            for (int j=i+1; j < homologSequences.size(); j++) {
                GappedStructureAnnotatedSequence comparedHomoSequence = alignedHomologues.get(j);
                if (homologSequence.overlaps(comparedHomoSequence, 20)) {
                     removals.add(comparedHomoSequence);
                }
            }
        }
        for (Sequence s : removals) {
            alignedHomologues.remove(s);
        }
        logger.debug("AlignedHomologs has " + alignedHomologues.size() + " sequences.");
        
        // Loop over aligned homologs and fill in structure and score
        for (GappedStructureAnnotatedSequence gappedHomolog : alignedHomologues) {
            log4j.debug(gappedHomolog.seqString());
            Symbol gapSymbol = gappedHomolog.getStructureAnnotation().getAlphabet().getGapSymbol();
            String homologString = gappedHomolog.getStructureAnnotation().seqString();
            String queryString = gappedQuery.getStructureAnnotation().seqString();
            // Homologs are applied in list order, so at a column covered by several, the last
            // one's structure wins. The score stored there is always the first input homolog's
            // score at position 1. The query's structure is used only where no homolog has set a
            // score, and a column empty in both stays null.
            for (int i=0; i<gappedHomolog.length() && i<gappedQuery.length(); i++) {
                // Homolog structure takes precedence; otherwise fall back to
                // the query structure where nothing has been filled in yet.
                Symbol homologSymbol = gappedHomolog.getStructureAnnotation().symbolAt(i+1);
                Symbol querySymbol = gappedQuery.getStructureAnnotation().symbolAt(i+1);
                // A column counts as homolog structure only if its symbol is not the alphabet gap
                // and the structure string has no '-' there.
                if (!homologSymbol.equals(AlphabetManager.getGapSymbol()) && homologString.charAt(i) != '-' ) {
                    newStructure[i] = homologSymbol;
                    newScore[i] = homologSequences.get(0).getScore(1);
                } else if (!querySymbol.equals(gapSymbol) && queryString.charAt(i) != '-' ) {
                    if (newScore[i] == null) {
                        newStructure[i] = querySymbol;        
                    }                    
                }
            }
        }
        
        ScoreAnnotatedSequence result = null;
        // The gapped result carries the prediction's name; createUngappedStructure receives it
        // with predictedSequence, and the loop below indexes the returned sequence by the query's
        // residue positions.
        result = new ScoreAnnotatedSequence(new SimpleSequence(alignedQuery, "", predictedSequence.getName(), null));
        result.setStructureAnnotation(new SimpleSymbolList(newStructure, newStructure.length, new StructureTools().getStructure()));
        result.setScores(newScore);
        result = GappedStructureAnnotatedSequence.createUngappedStructure(predictedSequence, result);
        
        // Set any holes in the prediction to Proteus prediction
        for (int i=1; i<=result.length(); i++) {
            // A residue with no score, or a score whose maximum is 0, takes the original
            // prediction's score at the same position; its structure symbol is not changed here.
            if (result.getScore(i) == null || result.getScore(i).getMax() == 0) {
                result.setScore(i, predictedSequence.getScore(i));
            }
        }
        // Filtering runs after the holes are filled, so it sees the complete score array.
        SimpleFilter filter = new SimpleFilter();
        result = filter.filter(result);
        
        // Annotation, such as an e-value set by searchForHomolog, comes from the first homolog
        // left after overlap removal.
        if (alignedHomologues.size() > 0) {
            Annotation annotation = alignedHomologues.get(0).getAnnotation();
            for (Object key : annotation.keys()) {
                try {
                    result.getAnnotation().setProperty(key, annotation.getProperty(key));
                } catch (ChangeVetoException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    
    /**
     * Repeatedly blast the sequence against the PDB, blocking out regions already
     * aligned, and overlay the structure of the best matching homologs on to the
     * predicted sequence.
     * @param sequence
     * @param searchEvalue
     * @param minEvalue
     * @param isTM
     * @return filled in query sequence, or null if no homologs were found
     */
    public ScoreAnnotatedSequence searchAndOverlayHomolog(final ScoreAnnotatedSequence sequence, 
                                                          double searchEvalue,
                                                          double minEvalue, 
                                                          boolean isTM) {
        // Accumulates the hits from every BLAST round; the entry named QUERY among them is the
        // aligned query that later steps look for.
        List<GappedSequence> homologs = new ArrayList<GappedSequence>();
        Sequence blastedSequence = sequence;
        // Each round BLASTs the current sequence. The hits are kept, and the regions they cover
        // are masked with X before the next round, so later rounds find homologs for the rest of
        // the query. The loop ends at the first round with no hits, and the branch below works on
        // everything gathered so far.
        while (true) {
            BlastSettings settings = new BlastSettings();
            settings.setSequence(blastedSequence);
            BlastRunner blastRunner = new BlastRunner(settings);
            settings.setDatabase(Config.getConfig().getStringValue("PDB"));
            settings.setBlastType(BlastSettings.BLASTTYPE.OWN_BLASTPARSER_BLASTP);
            settings.setEvalue(searchEvalue);
            blastRunner.run();

            final List<GappedSequence> blastSequences = blastRunner.getAlignedResult();
            if (blastSequences.size() == 0) { 
                logger.logObject("homologs", homologs);
                // No hits in any round means there is nothing to overlay.
                if (homologs.size() == 0) {
                    System.out.println("No homologs found.");
                    return null;
                }
                
                double smallestEvalue = Double.MAX_VALUE;
                String seqName = null;
                HashMap<Double, List<GappedSequence>> evalueHomologMap = new HashMap<Double, List<GappedSequence>>();
                GappedSequence alignedQuery = null;
                for (GappedSequence seq : homologs) {
                    Annotation annotation = seq.getAnnotation();
                    Double homologEvalue = (Double) annotation.getProperty("e-value");
                    // A hit needs an e-value, and that e-value must be above minEvalue unless the
                    // minimum is -1; while evaluating, a hit named like the query is also dropped.
                    boolean addToSet = homologEvalue != null && (minEvalue == -1 || homologEvalue > minEvalue);
                    // The first QUERY entry, from the first round, becomes the aligned query that
                    // every column index below refers to.
                    if (seq.getName().equals("QUERY") && alignedQuery == null) {
                        alignedQuery = seq;
                    }
                    
                    if (evaluating && seq.getName().equalsIgnoreCase(sequence.getName())) {
                        addToSet = false;
                    }
                    if (addToSet) {

                        // Unlike searchForHomolog, hits with equal e-values are grouped in a list,
                        // so none of them is lost.
                        if (!evalueHomologMap.containsKey(homologEvalue)) {
                            evalueHomologMap.put(homologEvalue, new ArrayList<GappedSequence>());
                        }
                        evalueHomologMap.get(homologEvalue).add(seq);

                        if (homologEvalue < smallestEvalue) {
                            smallestEvalue = homologEvalue;
                            seqName = seq.getName();
                        }
                        System.out.println(seq.getName() + ": " + seq.seqString());

                    }
                }
                assert alignedQuery != null : "CAN'T FIND ALIGNED QUERY";
                System.out.println(alignedQuery.getName() + ": " + alignedQuery.seqString());

                // Ascending e-values put the strongest hits first in alignedSequences, and that
                // order decides ties in the column vote.
                Object[] evalues = evalueHomologMap.keySet().toArray();
                Arrays.sort(evalues);
                SeqSeeDB db = SeqSeeDB.getInstance();

                List<GappedStructureAnnotatedSequence> alignedSequences = new ArrayList<GappedStructureAnnotatedSequence>();
                HashMap<GappedStructureAnnotatedSequence, Double> homologEvalues = new HashMap<GappedStructureAnnotatedSequence, Double>();
                for (Object ev : evalues) {
                    Double evalue = (Double) ev;
                    for (final GappedSequence gappedSequence : evalueHomologMap.get(ev)) {
                    String name = gappedSequence.getName();
                    System.out.println("Sequence: " + name + " evalue: " + evalue);
                    StructureAnnotatedSequence newSequence = null;
                    try {
                        newSequence = (StructureAnnotatedSequence) db.getSequence(name);
                    } catch (BioException e1) {
                        e1.printStackTrace();
                        continue;
                    }

                    GappedStructureAnnotatedSequence homolog = new GappedStructureAnnotatedSequence(gappedSequence);
                    // The structure loaded from SeqSeeDB is laid onto the hit's gapped alignment
                    // string; a hit whose name fails to load was skipped above.
                    homolog.createGappedStructureToIncompleteSequence(newSequence);
                    System.out.println(homolog);
                    try {
                        homolog.getAnnotation().setProperty("e-value", evalue);
                    } catch (ChangeVetoException e) {
                        e.printStackTrace();
                    }

                    alignedSequences.add(homolog);
                    homologEvalues.put(homolog, evalue);
                    }
                }
                logger.logObject("hom_evalue", homologEvalues);
                // Null when none of the hits could be loaded.
                if (alignedSequences.size() == 0) {
                    System.out.println("No homologs found.");
                    return null;
                }
                
                // The query's own structure is spread over the first-round aligned query's gaps
                // and serves as the fallback for each column.
                final GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(alignedQuery);
                gappedQuery.createGappedStructure(sequence.getStructureAnnotation());

                List<GappedStructureAnnotatedSequence> alignedHomologuesClone = new ArrayList<GappedStructureAnnotatedSequence>();
                alignedHomologuesClone.addAll(alignedSequences);
                logger.logObject("all_aligned_homolog_list", alignedHomologuesClone);
                logger.logObject("alignedQuery", gappedQuery);
                
                Symbol[] newStructure = new Symbol[alignedQuery.length()];
                PredictionScore[] newScore = new PredictionScore[alignedQuery.length()];
                // With WINDOW 7, MIDDLERES is 3, so column r is judged on columns r-3 to r+3.
                final int WINDOW = 7;
                final int MIDDLERES = (WINDOW-1)/2;
                // For each residue, pick the homolog with the most identical residues
                // in a window around it and take its structure state; otherwise keep
                // the query's state.
                String gappedQueryString = gappedQuery.seqString();
                boolean[] alignmentUsed = new boolean[alignedSequences.size()];
                for (int resIndex = 0; resIndex<gappedQuery.length(); resIndex++) {
                    int[] scores = new int[alignedSequences.size()];
                    
                    // Count matches within [WINDOW] residues around [resIndex] for each homolog.
                    // Don't count if (1) amino acids don't match or (2) homolog has no structure
                    for (int seqIndex=0; seqIndex<alignedSequences.size(); seqIndex++) {
                        GappedStructureAnnotatedSequence gappedHomolog = alignedSequences.get(seqIndex);
                        String gappedHomologString = gappedHomolog.seqString();                   
                        // Columns below 0 or at or beyond sequence.length() are skipped. A column
                        // counts when the two characters are equal, gap characters included, and
                        // only while the homolog has neither '-' nor '~' at r itself, so a homolog
                        // gapped at r scores 0 there.
                        for (int i = resIndex - MIDDLERES; i < resIndex - MIDDLERES + WINDOW; i++) {
                            if (i >= 0 && i < sequence.length()) {
                                char homologRes = gappedHomologString.charAt(i);
                                char queryRes = gappedQueryString.charAt(i);
                                if (homologRes == queryRes && gappedHomologString.charAt(resIndex) != '-' && gappedHomologString.charAt(resIndex) != '~') {
                                    scores[seqIndex]++;
                                }                            
                            }
                        }
                    }
                    int topScore = -1;
                    int topScoreIndex = -1;
                    // Strict > keeps the first of tied homologs, which is the one with the smaller
                    // e-value.
                    for (int seqIndex=0; seqIndex<scores.length; seqIndex++) {
                        if (scores[seqIndex] > topScore) {
                            topScore = scores[seqIndex];
                            topScoreIndex = seqIndex; 
                            
                        }
                    }
                    // At least 2 matching columns are needed: 4 or more give confidence 0.9, 3
                    // give 0.8 and 2 give 0.7. With 1 or 0, the query's own structure is used and
                    // no score is set, leaving a hole that is filled later.
                    if (topScoreIndex != -1 && topScore >= 2) {
                        Symbol homologSymbol = alignedSequences.get(topScoreIndex).getStructureAnnotation().symbolAt(resIndex+1);
                        newStructure[resIndex] = homologSymbol;                    
                        // Marks the homolog as used so it survives the pruning below.
                        alignmentUsed[topScoreIndex] = true;
                        if (topScore >= 4) {
                            newScore[resIndex] = new PredictionScore(homologSymbol, 0.9d);
                        } else if (topScore >= 3) {
                            newScore[resIndex] = new PredictionScore(homologSymbol, 0.8d);
                        } else if (topScore >= 2) {
                            newScore[resIndex] = new PredictionScore(homologSymbol, 0.7d);
                        } 
                    } else {
                        // default to gapped query
                        Symbol querySymbol = gappedQuery.getStructureAnnotation().symbolAt(resIndex+1);
                        newStructure[resIndex] = querySymbol;
                    }                    
                }
                
                // Homologs never chosen for any column are dropped; if none remain, the method
                // returns null.
                List<Sequence> removals = new ArrayList<Sequence>();
                for (int i=0; i<alignedSequences.size(); i++) {
                    GappedStructureAnnotatedSequence homologSequence = alignedSequences.get(i);
                    if (!alignmentUsed[i]) {
                        removals.add(homologSequence);
                    }
                }
                for (Sequence s : removals) {
                    alignedSequences.remove(s);
                }
                logger.logObject("aligned_homolog_list", alignedSequences);
                logger.debug("AlignedHomologs has " + alignedSequences.size() + " sequences.");
                if (alignedSequences.size() == 0) {
                    System.out.println("No homologs found.");
                    return null;
                }
                
                ScoreAnnotatedSequence result = null;
                // Unlike overlayHomolog, the result takes the name of the first remaining homolog,
                // the lowest-e-value one that won a column.
                result = new ScoreAnnotatedSequence(new SimpleSequence(alignedQuery, "", alignedSequences.get(0).getName(), null));
                result.setStructureAnnotation(new SimpleSymbolList(newStructure, newStructure.length, new StructureTools().getStructure()));
                result.setScores(newScore);
                result = GappedStructureAnnotatedSequence.createUngappedStructure(sequence, result);

                // Set any holes in the prediction to Proteus prediction
                for (int i=1; i<=result.length(); i++) {
                    // Same hole rule as overlayHomolog: an unscored or zero-maximum residue takes
                    // the input prediction's score.
                    if (result.getScore(i) == null || result.getScore(i).getMax() == 0) {
                        result.setScore(i, sequence.getScore(i));
                    }
                }
                SimpleFilter filter = new SimpleFilter();
                result = filter.filter(result);
                
                if (alignedSequences.size() > 0) {
                    Annotation annotation = alignedSequences.get(0).getAnnotation();
                    for (Object key : annotation.keys()) {
                        try {
                            result.getAnnotation().setProperty(key, annotation.getProperty(key));
                        } catch (ChangeVetoException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The chosen homolog's name is also recorded under the homolog annotation key.
                try {
                    result.getAnnotation().setProperty("homolog", alignedSequences.get(0).getName());
                } catch (ChangeVetoException e) {
                    e.printStackTrace();
                }
                return result;
            } else {
                homologs.addAll(blastSequences);
                blastedSequence = blockOutAlignedRegions(blastedSequence, homologs);
            }
        }                   
    }

    private Sequence blockOutAlignedRegions(Sequence blastedSequence, List<GappedSequence> homologs) {
        // Masks query residues already covered by any hit: where a non-QUERY row is not a gap and
        // the query row is not '-', the query character becomes X.
        char[] seqString = null;
        List<String> homologStrings = new ArrayList<String>(homologs.size());
        for (GappedSequence homolog : homologs) {
            // Because homologs spans all rounds, seqString ends up as the last QUERY entry, the
            // most recent round's aligned query.
            if (!homolog.getName().equals("QUERY")) {
                homologStrings.add(homolog.seqString());
            } else {
                seqString = homolog.seqString().toCharArray();
            }
        }
        assert seqString != null;
        for (int i=0; i<seqString.length; i++) {
            for (String homolog : homologStrings) {
                // For example, if ProteusTools.isGap holds for '-', a query row AC-DE with one hit
                // row -CGD- becomes AX-XE.
                if (!ProteusTools.isGap(homolog.charAt(i)) && seqString[i] != '-') {
                    seqString[i] = 'X';
                }
            }            
        }
        try {
            // The masked string, gap characters included, becomes a new protein sequence with the
            // old name; if it holds an illegal symbol, the exception is printed and the sequence
            // passed in is returned unchanged.
            blastedSequence = ProteinTools.createProteinSequence(new String(seqString), blastedSequence.getName());
        } catch (IllegalSymbolException e) {
            e.printStackTrace();
        }
        return blastedSequence;
    }

    /**
     * Overlay previously stored homolog on to the predicted sequence, filling in where there
     * are gaps. This is not an average. 
     * @param predictedSequence
     * @param homologSequence
     * @return filled in query sequence
     */
    public ScoreAnnotatedSequence overlayHomolog(ScoreAnnotatedSequence predictedSequence, ScoreAnnotatedSequence homologSequence) {

        // Aligns the prediction with one homolog and uses the homolog's structure wherever it has
        // any.
        List<Sequence> seqList = new ArrayList<Sequence>(2);
        seqList.add(predictedSequence);
        seqList.add(homologSequence);

        Alignment alignment;
        // XAlign runs first; only a ProcessNotCompleteException sends the pair to ClustalW.
        try {
            XAlignRunner runner = new XAlignRunner(predictedSequence, seqList);
            runner.setAddToDB(false);
            runner.setUseCache(false);
            runner.run();
            alignment = runner.getAlignment();
        } catch (ProcessNotCompleteException e) {
            // Fall back to ClustalW when XAlign fails
            ClustalWRunner runner = new ClustalWRunner(predictedSequence, seqList);
            runner.setAddToDB(false);
            runner.setUseCache(false);
            runner.run();
            alignment = runner.getAlignment();
        }

        SymbolList alignedQuery = alignment.symbolListForLabel(predictedSequence.getName());
        SymbolList homolog = alignment.symbolListForLabel(homologSequence.getName());

        assert alignedQuery.length() == homolog.length() : "Aligned query does not match aligned homolog";

        Symbol[] newStructure = new Symbol[alignedQuery.length()];
        PredictionScore[] newScore = new PredictionScore[alignedQuery.length()];

        final GappedStructureAnnotatedSequence gappedHomolog = new GappedStructureAnnotatedSequence(new SimpleSequence(homolog, "",
                homologSequence.getName(), null));
        gappedHomolog.createGappedStructure(homologSequence.getStructureAnnotation());

        final GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(new SimpleSequence(alignedQuery, "", "QUERY",
                null));
        gappedQuery.createGappedStructure(predictedSequence.getStructureAnnotation());

        List<GappedStructureAnnotatedSequence> alignedHomologues = new ArrayList<GappedStructureAnnotatedSequence>();
        alignedHomologues.add(gappedHomolog);
        logger.logObject("aligned_homolog_list", alignedHomologues);
        logger.logObject("alignedQuery", gappedQuery);
        logger.logObject("alignedHomolog", gappedHomolog);

        // The fill rule matches the list version: homolog structure wins, the homolog's position-1
        // score is copied to every such column, and the query's structure fills the rest.
        Symbol gapSymbol = gappedHomolog.getStructureAnnotation().getAlphabet().getGapSymbol();
        String homologString = gappedHomolog.getStructureAnnotation().seqString();
        String queryString = gappedQuery.getStructureAnnotation().seqString();
        for (int i=0; i<gappedHomolog.length() && i<gappedQuery.length(); i++) {
          
            Symbol homologSymbol = gappedHomolog.getStructureAnnotation().symbolAt(i+1);
            Symbol querySymbol = gappedQuery.getStructureAnnotation().symbolAt(i+1);
            if (!homologSymbol.equals(AlphabetManager.getGapSymbol()) && homologString.charAt(i) != '-' ) {
                newStructure[i] = homologSymbol;
                newScore[i] = homologSequence.getScore(1);
            } else if (!querySymbol.equals(gapSymbol) && queryString.charAt(i) != '-' ) {
                if (newScore[i] == null) {
                    newStructure[i] = querySymbol;        
                }                    
            }
            
        }
        
        ScoreAnnotatedSequence result = new ScoreAnnotatedSequence(new SimpleSequence(alignedQuery, "", predictedSequence.getName(), null));
        result.setStructureAnnotation(new SimpleSymbolList(newStructure, newStructure.length, new StructureTools().getStructure()));
        result.setScores(newScore);
        result = GappedStructureAnnotatedSequence.createUngappedStructure(predictedSequence, result);
        
        // Set any holes in the prediction to Proteus prediction
        for (int i=1; i<=result.length(); i++) {
            // Unscored or zero-maximum residues take the prediction's own score, with the
            // structure left as overlaid.
            if (result.getScore(i) == null || result.getScore(i).getMax() == 0) {
                result.setScore(i, predictedSequence.getScore(i));
            }
        }
        SimpleFilter filter = new SimpleFilter();
        result = filter.filter(result);

        // The homolog's e-value, as set by searchForHomolog, is carried onto the result.
        try {
            result.getAnnotation().setProperty("e-value", homologSequence.getAnnotation().getProperty("e-value"));
        } catch (ChangeVetoException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Prints the usage text and ends the JVM with status -1.
     */
    private static void printUsage() {
        System.out.println("Usage: <ProgName> (-train <# seq> | -eval <#seq> | -load <#seq> [#startAt]) [options]");
        System.out.println("Options: ");
        System.out.println("-train <# sequences>\t\tTrain on a number of sequences");
        System.out.println("-eval <# sequences>\t\tEvaluate a number of sequences");
        System.out.println("-load <# sequences> [ID# to start at]");
        System.out.println("-ext <# Name of sequence database>");
        System.exit(-1);

    }

    /**
     * A sequence is required; this no-argument form always throws.
     */
    public void run() {
        throw new IllegalArgumentException("Must pass a sequence - use other overloaded method");
    }

    @Override
    public ScoreAnnotatedSequence predict(Sequence sequence, NeuralNet localNNet, boolean doFilter) {
        // Only this assertion rejects a network; the vote below does not use localNNet.
        assert localNNet == null;

        ScoreAnnotatedSequence result;
    
        // The TransSec slot reads the PROTEUS key, the same entry as proteusSecResult, so both
        // stay null or non-null together.
        PredictionDB db = PredictionDBFactory.getRunTimeDB(evaluating);
        ScoreAnnotatedSequence jnetResult = db.get(sequence, "JNET");
        ScoreAnnotatedSequence psipredResult = db.get(sequence, "PSIPRED");
        ScoreAnnotatedSequence proteusSecResult = db.get(sequence, "PROTEUS");
        ScoreAnnotatedSequence transsecResult = db.get(sequence, "PROTEUS");

        // Any missing entry triggers the full pipeline: PSI-BLAST, XAlign and the predictors
        // chosen by method.
        if (!db.contains(sequence) || jnetResult == null || psipredResult == null || proteusSecResult == null) {
            run(sequence, false);
        }
        // With any method other than ALL, the pipeline still runs but no vote is returned.
        if (method != MethodSettings.ALL) {
            return null;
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

        // If anything is still missing after the first run, the whole pipeline runs once more
        // before the fallbacks apply.
        if (jnetResult == null || psipredResult == null || transsecResult == null) {
            // Current result not stored in database. re-run averaging to generate
            // and store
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
            
        // Missing TransSec or JNET results are replaced by the PSIPRED one; there is no fallback
        // for PSIPRED itself.
        if (transsecResult == null) {
            transsecResult = psipredResult;
            System.err.println("TransSec Failed");
            logger.logObject("transsec", transsecResult);
        }
        if (jnetResult == null) {
            jnetResult = psipredResult;
            System.err.println("JNET Failed");
        }
        result = null;

        Symbol[] symbolList = new Symbol[sequence.length()];
        // If an IllegalSymbolException occurs, the trace is printed and the voted structure is not
        // applied.
        try {
            result = new ScoreAnnotatedSequence(sequence);
            // Structure strings are upper-cased so that lowercase state letters still count as
            // votes.
            String jnet = jnetResult.getStructureAnnotation().seqString().toUpperCase();
            String transSec = transsecResult.getStructureAnnotation().seqString().toUpperCase();
            String psirped = psipredResult.getStructureAnnotation().seqString().toUpperCase();
            

            for (int index = 0; index < sequence.length(); index++) {
                // Slot 0 is never incremented; slots 1, 2 and 3 count votes for H, E and C, and
                // any other letter casts no vote.
                int[] outputArr = new int[4];

                // JNET
                switch (jnet.charAt(index)) {
                    case 'H':
                        outputArr[1]++;
                        break;
                    case 'E':
                        outputArr[2]++;
                        break;
                    case 'C':
                        outputArr[3]++;
                        break;
                }
                // PSIPRED
                switch (psirped.charAt(index)) {
                    case 'H':
                        outputArr[1]++;
                        break;
                    case 'E':
                        outputArr[2]++;
                        break;
                    case 'C':
                        outputArr[3]++;
                        break;
                }

                // TransSec
                switch (transSec.charAt(index)) {
                    case 'H':
                        outputArr[1]++;
                        break;
                    case 'E':
                        outputArr[2]++;
                        break;
                    case 'C':
                        outputArr[3]++;
                        break;
                }

                double max = -1;
                int maxIndex = -1;
                // Strict > picks the lowest slot among ties, so H beats E and E beats C. JNET H,
                // PSIPRED E and Proteus E give [0,1,2,0] and therefore E; H, E and C give H. With
                // no H, E or C votes at all, slot 0 is chosen.
                for (int j = 0; j < outputArr.length; j++) {
                    if (outputArr[j] > max) {
                        max = outputArr[j];
                        maxIndex = j;
                    }
                }
                Symbol symbol = ProteusTools.convertIntToStructure(maxIndex);
                symbolList[index] = symbol;
            }
            SimpleSymbolList structure = new SimpleSymbolList(symbolList, symbolList.length, new StructureTools().getStructure());
            result.setStructureAnnotation(structure);
        } catch (IllegalSymbolException e) {
            e.printStackTrace();
        }

        if (verbose)
            System.out.println("Finished");

        // Runs the inherited filters in order; when none are configured, a SimpleFilter is used.
        if (doFilter) {
            for (PredictionFilter filter : filters) {
                result = filter.filter(result);
            }
            if (filters.size() == 0) {
                result = new SimpleFilter().filter(result);
            }
        }

        // Unless useStoredNN is set, the shared static network is cleared for every instance.
        if (!useStoredNN) {
            storedNN = null;
            localNNet = null;
        }

        return result;
    }

    /**
     * Concatenates milliseconds and thread id without a separator; two calls from one thread in
     * the same millisecond return the same string.
     */
    protected String getUniqueIdentifier() {
        return String.valueOf(System.currentTimeMillis()) + String.valueOf(Thread.currentThread().getId());
    }

    /**
     * Called after each training cycle. It prints the error, scores a clone of the current network
     * on the validation set with and without filtering, and saves the network whenever either
     * total beats its best.
     */
    @Override
    public void cicleTerminated(NeuralNetEvent e) {
        super.cicleTerminated(e);
        Monitor mon = (Monitor) e.getSource();
        System.out.println("Training Error = " + mon.getGlobalError());

        SeqSeeDB db = SeqSeeDB.getInstance();

        if (validationSequences == null) {
            // Get evaluation sequences
            validationSequences = db.getEvaluationSet2(numToValidate, 1000, 6000, 77);
        }
        Score score = new Score();
        Score filteredScore = new Score();

        // The clone has exporting off and its listeners removed before it is used for scoring.
        NeuralNet localNN = nnet.cloneNet();
        localNN.getMonitor().setExporting(false);
        localNN.removeAllListeners();

        NumberFormat format = java.text.NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(4);

        int i = 0;

        for (Iterator it = validationSequences.iterator(); it.hasNext();) {
            StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) it.next();

            // Each sequence is predicted twice, unfiltered and then filtered; only the first five
            // of each are printed.
            StructureAnnotatedSequence prediction = predict(sequence, localNN, false);
            double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
            double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());

            if (i < 5) {
                System.out.println("Without filter:  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + prediction);
            }
            score.q3 += q3;
            score.sov += sov;
            prediction = predict(sequence, localNN, true);
            q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
            sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), prediction.getStructureAnnotation());
            if (i++ < 5) {
                System.out.println("Filtered:  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + prediction);
            }

            filteredScore.q3 += q3;
            filteredScore.sov += sov;
        }

        System.out.print("Avg Q3: " + score.q3 / validationSequences.size());
        System.out.println("\t SOV: " + score.sov / validationSequences.size());

        System.out.print("Filtered Q3: " + filteredScore.q3 / validationSequences.size());
        System.out.println("\t SOV: " + filteredScore.sov / validationSequences.size());

        // Totals, not averages, are compared. A new best saves the network under a name ending in
        // the day of the month, a hyphen and the month numbered 1 to 12.
        if (score.q3 > bestQ3ScoreSoFar) {
            System.out.println("Best Q3 score so far! (" + score.q3 / validationSequences.size() + ")");
            bestQ3ScoreSoFar = score.q3;
            Date date = new Date();
            saveNeuralNet("bestFinalNN.model" + date.getDate() + "-" + (date.getMonth() + 1));
        }

        if (filteredScore.q3 > bestFilteredQ3ScoreSoFar) {
            System.out.println("Best Filtered Q3 score so far! (" + filteredScore.q3 / validationSequences.size() + ")");
            bestFilteredQ3ScoreSoFar = filteredScore.q3;
            Date date = new Date();
            saveNeuralNet("bestFinalFilteredNN.model" + date.getDate() + "-" + (date.getMonth() + 1));
        }

    }

    public void setLogger(PersistentProteusLogger logger) {
        this.logger = logger;
    }

    private void saveBlast(Sequence sequence, Map<BlastRunner.OUTPUT_FILE_TYPE, String> outputFileMap) {

        // Copies each file to blastdata/ followed by the query name and the original extension.
        // The greedy regex keeps the text from the last dot, so tmp123.chk becomes
        // blastdata/seq.chk for a query named seq; a path without a dot is not rewritten.
        String seqName = sequence.getName();
        File dir = new File(BLAST_DIR);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // An IOException on any copy is printed and skips the copies after it.
        try {

            String oldFile = outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.PSSM);
            File f = new File(oldFile);
            String pathname = oldFile.replaceFirst(".*(\\..*)", BLAST_DIR + "/" + seqName + "$1");
            FileUtils.copyFile(f, new File(pathname));

            // Only the frequency file is optional; a null path for the other three throws
            // NullPointerException, which is not caught here.
            oldFile = outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.FREQUENCY);
            if (oldFile != null) {
                f = new File(oldFile);
                pathname = oldFile.replaceFirst(".*(\\..*)", BLAST_DIR + "/" + seqName + "$1");
                FileUtils.copyFile(f, new File(pathname));
            }

            oldFile = outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.OUTPUT);
            f = new File(oldFile);
            pathname = oldFile.replaceFirst(".*(\\..*)", BLAST_DIR + "/" + seqName + "$1");
            FileUtils.copyFile(f, new File(pathname));

            oldFile = outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.CHECKPOINT);
            f = new File(oldFile);
            pathname = oldFile.replaceFirst(".*(\\..*)", BLAST_DIR + "/" + seqName + "$1");
            FileUtils.copyFile(f, new File(pathname));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean findBlast(String seqName, Map<BlastRunner.OUTPUT_FILE_TYPE, String> outputFileMap, List<Sequence> blastSequences) {
        // Looks for a cached BLAST result in blastdata. If one is usable, it copies the result
        // into the working directory under fresh names, fills outputFileMap and blastSequences,
        // and returns true; exceptions are printed and the search moves to the next file.
        File dir = new File(BLAST_DIR);
        if (!dir.exists()) {
            return false;
        }
        File[] files = dir.listFiles();
        for (File f : files) {
            // A file matches when its name up to the first dot equals seqName or shares its first
            // four characters, ignoring case; names shorter than four characters match only
            // exactly.
            String fname = f.getName().replaceFirst("\\..*", "");
            if (fname.equals(seqName) || (fname.regionMatches(true, 0, seqName, 0, 4))) {
                try {
                    // One identifier per matching file, so the copied .pos, .chk and .out files
                    // share a base name.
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
                    // Only a file with a cached .out can succeed; parsing it appends that result's
                    // hits to blastSequences.
                    if (out.exists()) {
                        String newFile = uniqueIdentifier + ".out";
                        FileUtils.copyFile(out, new File(newFile));
                        outputFileMap.put(BlastRunner.OUTPUT_FILE_TYPE.OUTPUT, newFile);

                        Reader fileReader;
                        fileReader = new FileReader(out);

                        BlastParser parser = new BlastParser();
                        XMLReader oParser = new BlastXMLParserFacade();
                        parser.parseBlastResult(oParser, fileReader, blastSequences);
                        // If PSIPRED is among the methods and both .pos and .chk exist, success
                        // also needs runMakeMat on the copied checkpoint's base name, directory
                        // stripped. If that fails, the search moves on, keeping the entries
                        // already put in outputFileMap; if either file is missing, the .out alone
                        // is enough.
                        if (method == MethodSettings.ALL || method == MethodSettings.PSIPRED) {
                            if (pssm.exists() && chk.exists()) {
                                String chkptFile = outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.CHECKPOINT);
                                String blastfileName = outputFileMap.get(BlastRunner.OUTPUT_FILE_TYPE.OUTPUT);
                                fname = chkptFile.substring(0, chkptFile.indexOf('.'));
                                fname = fname.replaceFirst(".*/(.*$)", "$1");

                                PsipredRunner psipredRunner = new PsipredRunner();
                                psipredRunner.setParams(pssm.getAbsolutePath(), chk.getAbsolutePath(), blastfileName);
                                if (psipredRunner.runMakeMat(fname, chk)) {

                                    return true;
                                }
                            } else {
                                return true;
                            }
                        } else {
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

        // No cached file produced a usable result.
        return false;
    }

    /**
     * Writes the static flag, so it changes the DB choice and self-hit filtering for every
     * instance.
     */
    public void setEvaluating(boolean b) {
        AveragingPredictor.evaluating = b;

    }

    /**
     * Uses DEFAULT_EVALUE as the cutoff and -1 for no minimum e-value.
     */
    public ScoreAnnotatedSequence searchAndOverlayHomolog(ScoreAnnotatedSequence sequence, boolean isTM) {
        return searchAndOverlayHomolog(sequence, DEFAULT_EVALUE, -1, isTM);
    }

}
