/*
 * Runs one protein's structure prediction pipeline on a thread, and also drives it from the
 * command line. run() predicts signal peptide and transmembrane regions, searches a transmembrane
 * protein BLAST database for homologs, and runs TMBHunt when needed. It then builds either an
 * all-coil annotation or a MainPredictor prediction, overlays a homolog with HomologCombiner, and
 * can model the structure with Homodeller. Each step stores its results in the shared
 * PersistentProteusLogger under string keys such as "final", "final_w_hom" and "TM_HOMOLOGS", and
 * later steps and completion listeners read them back. Listeners fire only after logger.finish(),
 * so they read a finished log.
 */
package edu.pribelia.proteus.program;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.hmmpfam.HMMPFamRunner;
import edu.pribelia.proteus.program.homodeller.HomodellerImpl;
import edu.pribelia.proteus.program.tmbhunt.TMBHuntRunner;
import edu.pribelia.proteus.program.tmhmm.TMHMMRunner;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.program.transsec.HomologCombiner;
import edu.pribelia.proteus.program.transsec.MainPredictor;
import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.CompletionListener;
import edu.pribelia.proteus.util.Consts;
import edu.pribelia.proteus.util.EmailUtils;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.StructureDB;
import edu.pribelia.proteus.util.XAlignDB;
import edu.pribelia.proteus.util.db.DBType;
import edu.pribelia.proteus.util.db.PredictionDB;
import edu.pribelia.proteus.util.db.PredictionDBFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.FastaFormat;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.seq.io.SequenceBuilder;
import org.biojava.bio.seq.io.SequenceBuilderFactory;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.io.PDBFileParser;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * Extends Thread so a caller can start() a prediction in the background; runFromCommandLine
 * instead calls run() directly, so its sequences are predicted one after another on the calling
 * thread.
 */
public class ProteusImpl extends Thread {
	/**
	 * E-value threshold handed to BlastSettings for the homolog search against the transmembrane
	 * protein database in findTransmembraneRegion.
	 */
	private final double DEFAULT_EVALUATION_EVALUE = 1e-7;
	private static Alphabet proteinAlphabet = ProteinTools.getAlphabet();
	/**
	 * Holds every intermediate and final result under a string key; setSettings also stores the
	 * settings here under "settings".
	 */
	public PersistentProteusLogger logger = new PersistentProteusLogger();

	private static final String VERSION = "1.1";
	private static final String FILE_FLAG = "file";
	private static final String OUTPUT_FILE_FLAG = "output";
	private static final String ONLY_TM_FLAG = "only_tm";
	private static final String METHOD_FLAG = "method";

	private ProteusSettings settings;
	/**
	 * Set only by the listener that run() registers, from "final_w_hom" or else "final"; it stays
	 * null until run() has fired its listeners, or if neither key was logged.
	 */
	private ScoreAnnotatedSequence result;
	private Date startTime, endTime;

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * Called in insertion order, so listeners added before run() fire before the one run() adds,
	 * and getResult() is still unset inside them.
	 */
	ArrayList<CompletionListener> completionListeners = new ArrayList<CompletionListener>();

	public ProteusImpl(ProteusSettings settings) {
		setSettings(settings);
	}

	/**
	 * If the file does not exist, readFastaFile prints an error and returns null, so the settings
	 * then hold a null sequence rather than an exception being thrown.
	 */
	public ProteusImpl(String fastaFile) throws BioException, IOException {
		setSettings(new ProteusSettings());
		settings.setSequence(readFastaFile(fastaFile));
	}

	/**
	 * Reads the first protein record of a FASTA file with BioJava's FASTA parser; if that parser
	 * throws IOException, the file is re-read as plain text, and sequence text after the next '>'
	 * line is ignored.
	 */
	private static Sequence readFastaFile(String fastaFile)
			throws BioException, IOException {
		File f = new File(fastaFile);
		if (!f.exists()) {
			System.err.println("File " + fastaFile + " does not exist.");
			return null;
		}

		BufferedReader reader = new BufferedReader(new FileReader(f));
		// One protein tokenization serves both the BioJava parser and the plain-text path below.
		SymbolTokenization tokenizer = proteinAlphabet
				.getTokenization("token");

		try {
			FastaFormat fastaFormat = new FastaFormat();
			SequenceBuilderFactory factory = SeqIOTools
					.getFastaBuilderFactory();
			SequenceBuilder parser = factory.makeSequenceBuilder();

			fastaFormat.readSequence(reader, tokenizer, parser);
			reader.close();
			return parser.makeSequence();
		} catch (IOException e) {
			// take the first line as the name
			reader.close();
			reader = new BufferedReader(new FileReader(fastaFile));
			StringBuilder buffer = new StringBuilder();

			// skip leading blank lines
			String line = reader.readLine();
			// Whitespace is removed from the first line read only; the loop below then skips lines
			// that are exactly empty.
			if (line != null)
				line = line.replaceAll("\\s+", "");
			// The loop body is empty; the condition itself reads the next line until a non-empty
			// line or end of file.
			while (line != null && line.equals("") && (line = reader.readLine()) != null)
				;
			// Default header, giving the name "SEQ" after the leading '>' is cut off when the file
			// has no header line.
			String header = ">SEQ";

			// if this is a comment line
			if (line != null && line.startsWith(">")) {
				header = line;
			}
			// otherwise just append
			else if (line != null) {
				buffer.append(line);
			}

			// keep reading until we hit the end of the body or a new fasta
			// sequence
			while ((line = reader.readLine()) != null && !line.contains(">")) {
				buffer.append(line);
			}
			reader.close();

			// The joined body is passed through ProteusTools.cleanSequence before tokenizing, so
			// the protein tokenizer receives the cleaned text.
			String seqStr = ProteusTools.cleanSequence(buffer.toString());
			SimpleSymbolList newList = new SimpleSymbolList(tokenizer, seqStr);

			// substring(1) drops the '>', e.g. ">sp1 test" gives the name "sp1 test".
			return new SimpleSequence(newList, "", header.substring(1), null);
		}
	}

	/**
	 * The reader is closed in the finally block even when parsing throws.
	 */
	private static Structure readPDBFile(String pdbFile) throws IOException {
		PDBFileParser pdbReader = new PDBFileParser();

		BufferedReader reader = new BufferedReader(new FileReader(pdbFile));
		try {
			return pdbReader.parsePDBFile(reader);
		} finally {
			reader.close();
		}
	}

	public ProteusImpl(String fastaFile, String pdbFile) throws BioException,
			IOException {
		setSettings(new ProteusSettings());
		settings.setSequence(readFastaFile(fastaFile));
		// Only the File is stored; nothing here parses the PDB file.
		settings.setStructure(new File(pdbFile));
	}

	public ProteusImpl(Sequence sequence) {
		setSettings(new ProteusSettings());
		settings.setSequence(sequence);
	}

	/**
	 * Unlike the other constructors this assigns the field directly, so no "settings" entry is
	 * logged.
	 */
	public ProteusImpl(Sequence sequence, File PDBFile) {
		this.settings = new ProteusSettings();
		this.settings.setSequence(sequence);
		this.settings.setStructure(PDBFile);
	}

	@Override
	public void run() {
		this.setStartTime(new Date());
		// now get the best result
		this.addCompletionListener(new CompletionListener() {
			public void onComplete(boolean successful, String message) {
				PersistentProteusLogger logger = getLogger();

				// Prefers the homolog-overlaid prediction and falls back to the plain "final"
				// prediction when the overlay step failed or was not run.
				result = (ScoreAnnotatedSequence) logger
						.getLogObject("final_w_hom");
				if (result == null) {
					result = (ScoreAnnotatedSequence) logger
							.getLogObject("final");
				}
			}
		});

		String message = "";
		boolean successful = false;
		try {
			if (settings.isRunSecondaryStructure()) {
				// Both runners log the error and return null on any exception, so either value may
				// be null from here on.
				StructureAnnotatedSequence signalPeptide = runHMMER();
				StructureAnnotatedSequence tm = runTMHMM();

				logger.logObject("SIGNAL_PEPTIDE", signalPeptide);
				logger.logObject("TRANSMEMBRANE", tm);

				// Null means either no transmembrane hit was found or the hit was dropped for
				// overlapping a signal peptide.
				StructureAnnotatedSequence transmembraneHomolog = findTransmembraneRegion(signalPeptide);
				boolean isTM = (transmembraneHomolog != null);
				// These keys and values are what HomologCombiner receives; any value may be null.
				Map<String, StructureAnnotatedSequence> sequenceMap = new HashMap<String, StructureAnnotatedSequence>(
						3);
				sequenceMap.put("SIGNAL_PEPTIDE", signalPeptide);
				sequenceMap.put("TRANSMEMBRANE", tm);
				sequenceMap.put("TRANSMEMBRANE_HOMOLOG", transmembraneHomolog);

				logger.logObject("is_TM", isTM);
				logger.stepComplete(Consts.Steps.TM_SEARCH);

				logger.logObject("is_TM", isTM);
				logger.stepComplete(Consts.Steps.TM_SEARCH); 

				// test if protein is bbtm.
				boolean isProteinbbtm = false;
				// TMBHunt runs when either the TM homolog or the TMHMM result is missing; both
				// branches log "is_BBTM", so the key is set whenever this block runs.
				if (transmembraneHomolog == null || tm == null) {
					// only run TMBHunt if no transmembrane region was found
					// yet.
					isProteinbbtm = runTMBHunt();
					logger.logObject("is_BBTM", isProteinbbtm);
				} else {
					logger.logObject("is_BBTM", isProteinbbtm);
				}

				ScoreAnnotatedSequence sequenceToOverlay;
				// In TM-only mode the predictor is skipped and every residue is annotated as coil,
				// but the homolog overlay below is still applied.
				if (settings.isRunOnlyTM()) {
					sequenceToOverlay = runOnlyTM();
				} else {
					sequenceToOverlay = runSecondaryStructure();
				}
				// A failure in the overlay is printed and does not fail the run; "final_w_hom"
				// then stays unset and the listener falls back to "final".
				try {
					HomologCombiner homologCombiner = HomologCombiner
							.getInstance();
					homologCombiner.setLogger(logger);
					ScoreAnnotatedSequence final_homology = homologCombiner
							.searchAndOverlayHomolog(sequenceToOverlay,
									sequenceMap);

					logger.debug("Combined result:\n " + final_homology);
					logger.logObject("final_w_hom", final_homology);
					logger.stepComplete(Consts.Steps.HOMOLOG);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Runs after the secondary structure block so that it can use the homolog lists that
			// block logged.
			if (settings.isRunHomodeller()) {
				runHomodeller();
			}

			// runHomodeller catches its own errors, so only a Throwable from the steps above
			// leaves successful false.
			successful = true;
			logger.log("Prediction complete.");
		} catch (Throwable t) {
			// Catching Throwable also covers assertion errors raised while assertions are enabled;
			// the message may be null when the Throwable has none.
			t.printStackTrace();
			message = t.getMessage();
		}

		// Finishing the log and recording the end time come before the listeners, so the listeners
		// see a completed logger.
		logger.finish();
		this.setEndTime(new Date());

		fireCompletionListeners(successful, message);
	}

	@SuppressWarnings("deprecation")
	private ScoreAnnotatedSequence runOnlyTM() {
		ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence(
				this.settings.getSequence());
		Symbol[] coilStructure = new Symbol[sequence.length()];
		StructureTools structure = new StructureTools();
		Arrays.fill(coilStructure, structure.getC());
		SymbolList symbolList = new SimpleSymbolList(coilStructure,
				sequence.length(), structure.getStructure());
		sequence.setStructureAnnotation(symbolList);

		return sequence;
	}

	/**
	 * Runs MainPredictor for the chosen method, logs the per-method predictions looked up in the
	 * XML prediction store, and returns the prediction that the chosen method asks to be overlaid.
	 */
	private ScoreAnnotatedSequence runSecondaryStructure() {
		// create a new predictor
		MainPredictor mainPredictor = new MainPredictor(logger,
				settings.getMethod());

		// use old stored NN
		mainPredictor.useStoredNN = true;

		mainPredictor.testing = settings.isTesting();
		mainPredictor.setEvaluating(settings.isEvaluating());

		// interface to the prediction database
		PredictionDB predictionDB = PredictionDBFactory.getDB(DBType.XML);

		// create the predictions
		ScoreAnnotatedSequence finalSequence = mainPredictor.predict(settings
				.getSequence());
		// A clone is logged, not the object that may be passed on to the homolog overlay.
		// Null for the single-method settings (PSIPRED, JNET, TRANSSEC): no final prediction.
		if (finalSequence != null) {
			logger.logObject("final", finalSequence.clone());
		}
		if (settings.getMethod() == MethodSettings.ALL
				|| settings.getMethod() == MethodSettings.PSIPRED_JNET) {
			assert (finalSequence != null) : "Final prediction is null";
		}

		// Looked up after predict() returns; the values are logged under lower-case keys that the
		// command-line listener reads back for single-method runs.
		ScoreAnnotatedSequence jnetSequence = predictionDB.get(
				settings.getSequence(), "JNET");
		logger.logObject("jnet", jnetSequence);

		ScoreAnnotatedSequence psipredSequence = predictionDB.get(
				settings.getSequence(), "PSIPRED");
		logger.logObject("psipred", psipredSequence);

		ScoreAnnotatedSequence proteusSequence = predictionDB.get(
				settings.getSequence(), "PROTEUS");
		logger.logObject("proteus", proteusSequence);

		logger.log("Searching for homolog...");

		// An alignment already present in the log is reused; otherwise it is fetched from XAlignDB
		// and logged for later steps.
		Alignment alignment = (Alignment) logger.getLogObject("alignment");
		if (alignment == null) {
			XAlignDB db = XAlignDB.getInstance();
			alignment = db.get(settings.getSequence());
			logger.logObject("alignment", alignment);
		}

		ScoreAnnotatedSequence sequenceToOverlay;
		// PSIPRED, JNET and TRANSSEC return their stored single-method prediction; ALL,
		// PSIPRED_JNET and any other value return the MainPredictor result. For example, "-method
		// jnet" leads to jnetSequence.
		switch (settings.getMethod()) {
		case PSIPRED:
			sequenceToOverlay = psipredSequence;
			break;
		case JNET:
			sequenceToOverlay = jnetSequence;
			break;
		case TRANSSEC:
			sequenceToOverlay = proteusSequence;
			break;
		default:
			sequenceToOverlay = finalSequence;
		}
		return sequenceToOverlay;
	}

	private StructureAnnotatedSequence runTMHMM() {
		TMHMMRunner runner = new TMHMMRunner(settings.getSequence());
		try {
			return runner.runTMHMM();
		} catch (Exception e) {
			logger.error(e.getMessage());
			return null;
		}
	}

	private StructureAnnotatedSequence runHMMER() {
		HMMPFamRunner runner = new HMMPFamRunner(settings.getSequence(),
				settings.getOrganism());
		try {
			return runner.runHMMPFam();
		} catch (Exception e) {
			logger.error(e.getMessage());
			return null;
		}
	}

	/**
	 * A failure counts as "not beta-barrel", because false is returned after the error is logged.
	 */
	private boolean runTMBHunt() {
		TMBHuntRunner runner = new TMBHuntRunner(settings.getSequence());
		try {
			return runner.runTMBHuntRunner();
		} catch (Exception e) {
			logger.error(e.getMessage());
			return false;
		}
	}

	/**
	 * Chooses the template in this order: an explicit template ID, then a given structure file,
	 * then the first logged homolog. That homolog comes from "all_aligned_homolog_list", or else
	 * from "TM_HOMOLOGS", and is used only if secondary structure ran. If secondary structure is
	 * off, the sequence alone is modelled.
	 */
	private void runHomodeller() {
		// try instantiating Homodeller
		try {
			HomodellerImpl homodeller = new HomodellerImpl();

			HomodellerImpl.Result result = null;
			if (settings.getTemplateID() != null
					&& settings.getTemplateID().length() > 0) {
				result = homodeller.run(settings.getSequence(),
						settings.getTemplateID());
			} else if (settings.getStructure() != null) {
				result = homodeller.run(settings.getSequence(),
						settings.getStructure());
			} else {
				@SuppressWarnings("unchecked")
				List<Sequence> homologs = (List<Sequence>) logger
						.getLogObject("all_aligned_homolog_list");
				@SuppressWarnings("unchecked")
				List<GappedStructureAnnotatedSequence> alignedTMSequences = (List<GappedStructureAnnotatedSequence>) logger
						.getLogObject("TM_HOMOLOGS");

				// if there are some homologs that we can use...
				if (settings.isRunSecondaryStructure()
						&& ((homologs != null && homologs.size() > 0) || (alignedTMSequences != null && alignedTMSequences
								.size() > 0))) {

					Sequence homolog = null;
					if (homologs != null && homologs.size() > 0) {
						homolog = homologs.get(0);
					} else if (alignedTMSequences != null
							&& alignedTMSequences.size() > 0) {
						homolog = alignedTMSequences.get(0);
					}

					assert (homolog != null) : "Homolog is null?";

					result = homodeller.run(settings.getSequence(),
							homolog.getName());
				} else if (!settings.isRunSecondaryStructure()) {
					result = homodeller.run(settings.getSequence());
				}
			}

			// Marked complete and logged even when no template applied and result is null, e.g.
			// secondary structure ran but found no homologs.
			logger.stepComplete(Consts.Steps.HOMODELLER);
			logger.logObject("homodeller_results", result);
			// Minimization needs a model; its failures are logged here and never reach the outer
			// catch.
			if (result != null && settings.isRunEnergyMinimization()) {
				logger.log("Running energy minimization..");
				try {
					Structure minimizedStructure = HomodellerImpl
							.runEnergyMinimization(result.model);
					logger.stepComplete(Consts.Steps.ENERGY_MINIMIZATION);
					logger.logObject("MINIMIZED_STRUCTURE",
							minimizedStructure);
				} catch (Throwable e) {
					logger.error("Minimization failed");
					logger.error(e.toString());
				}
			}
		}

		// catch any errors
		catch (Throwable e) {
			// The configured address serves as both sender and recipient, and the message carries
			// this run's settings ID.
			String returnEmail = Config.getConfig().getStringValue("email");
			logger.logObject("HOMODELLER_ERROR", e.getMessage());
			e.printStackTrace();
			EmailUtils.sendMessage(returnEmail, returnEmail,
					"Homodeller error",
					"Check the server log, there was an error with Homodeller "
							+ ". \nID = " + this.getID() + "\n"
							+ e.getMessage());
		}

	}

	/**
	 * Use BLAST to get aligned TM protein Sequence objects, then use
	 * StructureDB to get aligned TM structure objects
	 * 
	 * @param signalPeptide
	 *            the signal peptide prediction, may be null
	 * @return the ungapped query annotated with the homologous transmembrane
	 *         structure, or null if no usable transmembrane homolog was found
	 *         in the TMP DB
	 */
	public StructureAnnotatedSequence findTransmembraneRegion(
			StructureAnnotatedSequence signalPeptide) {
		// Create a config object and blast settings
		Config config = Config.getConfig();
		BlastSettings blastSettings = new BlastSettings();

		// Initialize settings with the query sequence
		blastSettings.setSequence(settings.getSequence());
		// Searches the database named by the "blast.TMPDB" key with blastp and the package's own
		// BLAST output parser.
		blastSettings.setDatabase(config.getStringValue("blast.TMPDB"));
		blastSettings
				.setBlastType(BlastSettings.BLASTTYPE.OWN_BLASTPARSER_BLASTP);
		blastSettings.setEvalue(DEFAULT_EVALUATION_EVALUE);

		// Initialize the BlastRunner!
		BlastRunner runner = new BlastRunner(blastSettings);

		// Run!
		runner.run();

		// Get results
		List<GappedSequence> homologs = runner.getAlignedResult();

		// If there are no transmembrane homologs, return null
		if (homologs.size() == 0) {
			return null;
		}
		logger.log("Sequence is transmembrane");

		// Gives the query aligned to the best hit's transmembrane annotation; after ungapping, the
		// annotation has one symbol per query residue.
		GappedStructureAnnotatedSequence alignedHomolog = createStructurallyAlignedHomologs(homologs);
		StructureAnnotatedSequence ungappedSequence = alignedHomolog
				.getUngappedSequence();

		ungappedSequence.getStructureAnnotation().seqString().indexOf('t');

		// Zero-based index of the first 's' in the signal peptide annotation, or -1 when there is
		// none or no prediction was made.
		int SPstart = signalPeptide == null ? -1 : signalPeptide
				.getStructureAnnotation().seqString().indexOf('s');

		// BioJava subStr is 1-based and inclusive, so this searches residues 60 to the end; the
		// index is relative to residue 60, and it is -1 for sequences shorter than 60 or when no
		// 't' is found there.
		int TMstartAfter60 = ungappedSequence.length() < 60 ? -1
				: ungappedSequence.getStructureAnnotation()
						.subStr(60, ungappedSequence.length()).indexOf('t');

		// Zero-based index of the last 't' within residues 1 to 60, or -1 if none.
		int TM60 = ungappedSequence.getStructureAnnotation()
				.subStr(1, Math.min(60, ungappedSequence.length()))
				.lastIndexOf('t');

		// The homolog is dropped when a signal peptide exists, every transmembrane residue in the
		// first 60 lies before it, and none follows residue 60. For example, SPstart 0 with no 't'
		// at all gives TM60 -1 < 0 and TMstartAfter60 -1, so null is returned; a 't' at residue
		// 200 keeps the homolog.
		if (SPstart > -1 && TM60 < SPstart && TMstartAfter60 < 0) {
			logger.debug("Removing TM homolog because of overlap with signal peptide");
			return null;
		}
		return ungappedSequence;
	}

	private int findFirstInstanceOf(String pattern, SymbolList sequence) {
		Pattern p = Pattern.compile(".*(" + pattern + ").*",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = p.matcher(sequence.seqString());
		if (matcher.matches()) {
			return matcher.start(1);
		}
		return -1;
	}

	/**
	 * Each non-query hit is looked up by name in the transmembrane structure database. Hits that
	 * are found are mapped onto their gapped row and collected, and the hit with the lowest
	 * "e-value" becomes the best homolog. The query row is then given the best homolog's gapped
	 * structure.
	 */
	private GappedStructureAnnotatedSequence createStructurallyAlignedHomologs(
			List<GappedSequence> homologs) {
		assert (homologs.size() > 0) : "Why are you calling me with 0 homologs?";
		GappedSequence alignedQuery = null;
		Config config = Config.getConfig();

		// Use those transmembrane homologs to get test the TM structures.
		// connection to TMP structure database
		String tmpdb = config.getStringValue("TMPDB");
		StructureDB db = new StructureDB(tmpdb);

		// Iterate through each transmembrane homolog and retrieve the TM
		// structure for that protein from the database
		List<GappedStructureAnnotatedSequence> alignedSequences = new ArrayList<GappedStructureAnnotatedSequence>();

		// Starting at MAX_VALUE lets the first annotated hit win; for hits with e-values 1e-20
		// then 3e-30, the second is chosen.
		Double bestEvalue = Double.MAX_VALUE;
		GappedStructureAnnotatedSequence bestHomolog = null;
		for (GappedSequence seq : homologs) {
			String name = seq.getName();

			// find the transmembrane homolog
			if (!name.equals("QUERY")
					&& !settings.getSequence().getName().equals(name)) {
				GappedStructureAnnotatedSequence homolog = new GappedStructureAnnotatedSequence(
						seq);
				StructureAnnotatedSequence newSequence = null;
				try {
					newSequence = (StructureAnnotatedSequence) db
							.getSequence(name);

				} catch (IllegalIDException e) {
					e.printStackTrace();
				}
				if (newSequence != null) {
					homolog.createGappedStructureToIncompleteSequence(newSequence);
					alignedSequences.add(homolog);
				}

				// choose the best homolog based on their E-values
				if (bestHomolog == null) {
					bestHomolog = homolog;
				}

				Annotation annotation = seq.getAnnotation();
				if (annotation != null) {
					Double evalue = (Double) annotation.getProperty("e-value");
					if (evalue < bestEvalue) {
						bestEvalue = evalue;
						bestHomolog = homolog;
					}
				}
			} else {
				alignedQuery = seq;
			}
		}
		assert (alignedSequences.size() > 0) : "Aligned sequences doesn't have > 0 sequences";
		if (bestHomolog == null) {
			logger.error("Did not choose a best TM homolog");
			return null;
		}

		logger.log("Using TM homolog " + bestHomolog.getName());
		GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(
				alignedQuery);

		gappedQuery.createGappedStructure(bestHomolog
				.getStructureAnnotation());

		// "TM_HOMOLOGS" is one of the template sources that runHomodeller reads later.
		logger.logObject("TM_HOMOLOGS", alignedSequences);
		logger.logObject("TM_HOMOLOG", bestHomolog);
		logger.logObject("ALIGNED_TM_HOMOLOG", gappedQuery);
		return gappedQuery;
	}

	public static void main(String[] args) throws BioException, IOException,
			JSAPException {
		JSAPResult options = parseCommandLine(args);
		// A null result means usage was already printed, so main just returns.
		if (options != null) {
			runFromCommandLine(options);
		}
	}

	/**
	 * Returns null after printing usage when help was requested, parsing failed, the input file is
	 * missing, the method is not one of the four long names, or the output file cannot be opened.
	 * As a result, getMethod's one-letter and digit forms cannot pass this path.
	 */
	public static JSAPResult parseCommandLine(String[] args)
			throws JSAPException {
		String METHOD_MSG = "Use this option to limit Proteus to using certain methods.  Valid options are: \n"
				+ "- psipred\n- jnet\n- fast = PSIPRED + JNET + CONSENSUS\n- all = PSIPRED + JNET + TRANSEC + CONSENSUS\n"
				+ "e.g. '-method psipred' = run PSIPRED\n"
				+ "Not including this option will run all methods, as well as the consensus (original Proteus)\n";
		SimpleJSAP options = new SimpleJSAP(
				"Proteus",
				"Comprehensive Secondary Structure Predictions, Local Version "
						+ VERSION,
				new Parameter[] {
						new FlaggedOption(OUTPUT_FILE_FLAG, JSAP.STRING_PARSER,
								JSAP.NO_DEFAULT, false, 'o', OUTPUT_FILE_FLAG,
								"The output file for the predictions."),
						new FlaggedOption(METHOD_FLAG, JSAP.STRING_PARSER,
								JSAP.NO_DEFAULT, false, 'm', METHOD_FLAG,
								METHOD_MSG),
						new Switch(ONLY_TM_FLAG,
								't',
								"only-tm",
								"If you only want to run transmembrane predictions"),
						new UnflaggedOption(
								FILE_FLAG,
								JSAP.STRING_PARSER,
								JSAP.NO_DEFAULT,
								true,
								false,
								"The name of the FASTA file containing the query sequence(s).") });

		JSAPResult config = options.parse(args);
		// SimpleJSAP sets this when it has already printed help or parse errors.
		if (options.messagePrinted()) {
			printUsage(options);
			return null;
		}

		// check the file is accessible
		if (!new File(config.getString(FILE_FLAG)).exists()) {
			System.err.println("Input file does not exist\n");
			printUsage(options);
			return null;
		}

		// check the method is correct
		if (config.contains(METHOD_FLAG)) {
			String s = config.getString(METHOD_FLAG);
			if (!(s.equals("psipred") || s.equals("jnet") || s.equals("fast") || s
					.equals("all"))) {
				System.err.println("Invalid '" + METHOD_FLAG + "' option \n");
				printUsage(options);
				return null;
			}
		}

		// check the output file
		if (config.contains(OUTPUT_FILE_FLAG)) {
			try {
				// Opening the stream tests writability and creates or truncates the file as a side
				// effect.
				new FileOutputStream(config.getString(OUTPUT_FILE_FLAG));
			} catch (FileNotFoundException e) {
				System.err.println("The file '" + config.getString(OUTPUT_FILE_FLAG) + "' is not writable");
				printUsage(options);
				return null;
			}
		}

		return config;
	}

	private static void printUsage(SimpleJSAP options) {
		System.err.println("Usage: ");
		System.err.println("  " + options.getUsage());
		System.err.println();
		System.err.println(options.getHelp());
	}

	/**
	 * Reads every FASTA record and predicts each one in input order with run() on this thread. One
	 * settings object is shared by all runs, and the collected predictions are written to the
	 * output file at the end.
	 */
	public static void runFromCommandLine(JSAPResult options)
			throws IOException, BioException {
		List<Sequence> sequences = ProteusTools.parseFasta(new File(options
				.getString(FILE_FLAG)));
		final List<ScoreAnnotatedSequence> predictions = new ArrayList<ScoreAnnotatedSequence>();

		// create the settings
		ProteusSettings settings = new ProteusSettings();
		settings.setMethod(getMethod(options));
		settings.setRunOnlyTM(options.getBoolean(ONLY_TM_FLAG, false));

		// Because run() returns before the next setSequence, changing the shared settings does not
		// affect a finished prediction.
		for (Sequence sequence : sequences) {
			settings.setSequence(sequence);

			// begin prediction
			final ProteusImpl proteus = new ProteusImpl(settings);
			proteus.addCompletionListener(new CompletionListener() {
				public void onComplete(boolean successful, String message) {
					PersistentProteusLogger logger = proteus.getLogger();
					ScoreAnnotatedSequence sequence = (ScoreAnnotatedSequence) logger
							.getLogObject("final_w_hom");
					if (sequence == null) {
						sequence = (ScoreAnnotatedSequence) logger
								.getLogObject("final");
					}

					// Single-method runs replace the combined result with that method's own logged
					// prediction.
					switch (settings.getMethod()) {
					case PSIPRED:
						sequence = (ScoreAnnotatedSequence) logger
								.getLogObject("psipred");
						break;
					case JNET:
						sequence = (ScoreAnnotatedSequence) logger
								.getLogObject("jnet");
						break;
					case TRANSSEC:
						sequence = (ScoreAnnotatedSequence) logger
								.getLogObject("transsec");
						break;
					default:
						break;
					}
					System.out.println("Final sequence with homology:");
					System.out.println(sequence);

					predictions.add(sequence);
				}
			});
			proteus.run();
		}

		// write predictions if they specified an output file
		if (options.contains(OUTPUT_FILE_FLAG)) {
			File outputFile = new File(options.getString(OUTPUT_FILE_FLAG));
			StructureDB output = new StructureDB();
			for (ScoreAnnotatedSequence sequence : predictions) {
				if (sequence != null) {
					try {
						output.addSequence(sequence);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			PrintStream outputStream = new PrintStream(outputFile);
			output.writeDB(outputStream);
			outputStream.close();
		}
	}

	/**
	 * Create the method settings from option specified on the command line
	 * 
	 * @param config
	 *            the parsed command line
	 * @return the selected method, ALL if none or an unknown one was given
	 */
	public static MethodSettings getMethod(JSAPResult config) {
		String method = config.getString(METHOD_FLAG);
		// Maps the long, one-letter and digit forms, e.g. "j", "jnet" or "2" to JNET, and "3" to
		// PSIPRED_JNET; "all" falls through to ALL.
		if (method != null) {
			if (method.equals("p") || method.equals("psipred")
					|| method.equals("1")) {
				return MethodSettings.PSIPRED;
			} else if (method.equals("j") || method.equals("jnet")
					|| method.equals("2")) {
				return MethodSettings.JNET;
			} else if (method.equals("f") || method.equals("fast")
					|| method.equals("3")) {
				return MethodSettings.PSIPRED_JNET;
			}
		}
		return MethodSettings.ALL;
	}

	/**
	 * @return the logger - don't do anything with this until the thread is
	 *         complete
	 */
	public PersistentProteusLogger getLogger() {
		return logger;
	}

	public void addCompletionListener(CompletionListener eventListener) {
		completionListeners.add(eventListener);
	}

	/**
	 * Each listener is isolated by its own catch, so one that throws does not stop those after it.
	 */
	public void fireCompletionListeners(boolean successful, String message) {
		for (CompletionListener it : completionListeners) {
			try {
				it.onComplete(successful, message);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public String getID() {
		return this.settings.getID();
	}

	public ProteusSettings getSettings() {
		return settings;
	}

	/**
	 * Also stores the settings in the logger under "settings".
	 */
	public void setSettings(ProteusSettings settings) {
		this.settings = settings;
		logger.logObject("settings", settings);
	}

	public ScoreAnnotatedSequence getResult() {
		return result;
	}
}
