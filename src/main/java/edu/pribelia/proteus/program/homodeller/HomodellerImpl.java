package edu.pribelia.proteus.program.homodeller;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import edu.pribelia.proteus.biojava.PDBFileParser;
import edu.pribelia.proteus.program.minimization.EnergyMinimizer;
import edu.pribelia.proteus.program.minimization.GAFolderRunner;
import edu.pribelia.proteus.program.minimization.PepmakeRunner;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.AlignmentProgramRunner;
import edu.pribelia.proteus.util.ClustalWRunner;
import edu.pribelia.proteus.util.PDBFileLoader;
import edu.pribelia.proteus.util.ProteusChainImpl;
import edu.pribelia.proteus.util.ProteusStructureImpl;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.StreamHandler;
import edu.pribelia.proteus.util.XAlignRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * Homodeller: A program that runs the external program homodeller, takes its output, and constructs a homology model
 * by replacing the amino acid residues of the template with that of the query sequence, and inserting new residues
 * where homodeller added a gap.  Optionally an energy minimization program is run on the structure.
 */
public class HomodellerImpl {

	private static Logger logger = Logger.getLogger(HomodellerImpl.class);

	private static final String VERSION = "0.7";
	private static final String OUTPUT_FILE_FLAG = "OUTPUT";
	private static final String FILE_FLAG = "FILE";
	private static final String QUERY_ID = "QUERY_ID";
	private static final String TEMPLATE_ID = "TEMPLATE_ID";
	private static final String ENERGY_MINIMIZATION_FLAG = "ENERGY_MINIMIZATION_FLAG";

	/**
	 * This runs the entire program, given the input parameters specified on the command line. Just run
	 * HomodellerImpl with the argument -h to get the documentation.
	 *
	 * @param args The command-line arguments
	 * @throws org.biojava.bio.BioException if something goes wrong with the alignment step
	 * @throws java.io.IOException          if the files can't be read
	 */
	public static void main(String args[]) throws JSAPException, BioException, IOException {
		JSAPResult options = parseCommandLine(args);

		// parseCommandLine returns null after printing usage or a validation error, and nothing
		// runs in that case.
		if (options != null) {
			runFromCommandLine(options);
		}
	}

	/**
	 * Try to get a PDB file and turn it into a PDBStructure object.
	 *
	 * @param templateID The 4 or 5 character pdb ID
	 * @return The structure
	 */
	public static Structure readTemplateStructure(String templateID) {
		return readTemplateStructure(templateID, true);
	}

	public static Structure readTemplateStructure(String templateID, boolean stripHetAtoms) {
		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");

		String pathname = config.getStringValue("pdb_dir");

		InputStream in = PDBFileLoader.getPDBFile(templateID, new File[]{new File(pathname)});

		try {
			return readTemplateStructure(in, templateID, stripHetAtoms);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


	}

	public static Structure readTemplateStructure(InputStream in, String templateID) {
		return readTemplateStructure(in, templateID, true);
	}

	public static Structure readTemplateStructure(InputStream in, String templateID, boolean stripHetAtoms) {
		PDBFileParser pdbReader = new PDBFileParser();

		Structure template;
		try {
			template = pdbReader.parsePDBFile(in);
		} catch (IOException e) {
			logger.error("The PDB file could not be read");
			e.printStackTrace();
			// Callers get null, not an exception, when parsing fails.
			return null;
		}

		// The given ID is used only when the parsed file carries no PDB code.
		if (template.getPDBCode() == null) {
			template.setPDBCode(templateID);
		}
		logger.debug("Found template: " + templateID);
		// Chain reduction comes first so that het atoms are stripped from the chain that is kept,
		// which is then chain 0.
		template = removeExtraChainsFromTemplate(template, templateID);
		if (stripHetAtoms) {
			HomodellerUtils.removeHetatoms(template.getChain(0));
		}
		return template;
	}

	/**
	 * Generate a Homology model of the input query sequence
	 *
	 * @param sequence The query sequence
	 * @return the model
	 */
	public Result run(Sequence sequence) {
		return run(sequence.seqString());
	}

	/**
	 * Generate a Homology model of the input query sequence
	 *
	 * @param sequence The query sequence
	 * @return the model
	 */
	public Result run(String sequence) {
		File outputFile = runHomodellerProgram(sequence);
		if (outputFile == null) {
			logger.error("Homodeller output file was null");
			return null;
		}

		List<HomodellerOutputResult> resultList;
		try {
			resultList = readInfoFile(outputFile);
		} catch (IOException e) {
			logger.error("Can't read homodeller's output file");
			return null;
		}
		HomodellerOutputResult outputResult = getBestTemplate(resultList);
		Structure template = readTemplateStructure(outputResult.templatePDBID);
		if (template == null) {
			logger.error("Template structure is null");
			return null;
		}

		// Homodeller's alignment is used only when the template's chain 0 sequence equals its
		// ungapped database sequence. Otherwise the query is realigned against the same template
		// with ClustalW or XAlign.
		if (!template.getChain(0).getSequence().equals(outputResult.databaseSeq.getSourceSymbolList().seqString())) {
			logger.info("Template sequence does not match aligned sequence, doing own alignment...");
			return run(sequence, outputResult.templatePDBID);
		}

		Result result = run(outputResult.templatePDBID, template, outputResult.querySeq, outputResult.databaseSeq);

		// Checked only when assertions are enabled. It compares the ungapped query, ignoring case.
		assert outputResult.querySeq.getSourceSymbolList().seqString().equalsIgnoreCase(sequence)
				: "Homodeller's query sequence doesn't match the input sequence";

		return result;
	}

	/**
	 * Every candidate is loaded with het atoms kept, because the calcium check below looks at
	 * non-amino-acid groups. An empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	private HomodellerOutputResult getBestTemplate(List<HomodellerOutputResult> resultList) {
		for (HomodellerOutputResult r : resultList) {
			Structure template = readTemplateStructure(r.templatePDBID, false);
			if (template == null) {
				continue;
			}
			Chain chain = template.getChain(0);


			String technique = (String) template.getHeader().get("technique");

			if (technique.contains("NMR")) {
				r.technique = HomodellerOutputResult.TECHNIQUE.NMR;
			} else if (technique.contains("X-RAY")) {
				r.technique = HomodellerOutputResult.TECHNIQUE.XRAY;
			} else {
				r.technique = HomodellerOutputResult.TECHNIQUE.NONE;
			}

			// check for Calcium
			List<Group> groups = chain.getGroups();
			for (Group g : groups) {
				if (g instanceof AminoAcid) {
					continue;
				}
				String pdbCode = g.getPDBCode();
				// Only non-amino-acid groups reach this point, so "CA" is a group code here, not
				// an alpha-carbon atom name.
				if (pdbCode.equals("CA")) {
					r.hasLigand = true;
					break;
				}
			}

			r.sequenceSimilarity = HomodellerUtils.getSequenceSimilarity(r.databaseSeq.seqString(), r.querySeq.seqString());


		}

		// The order comes from HomodellerOutputResult.compareTo, and index 0 is the preferred
		// template.
		Collections.sort(resultList);
		return resultList.get(0);
	}


	private Result run(String templateID, Structure template, GappedSequence querySeq, GappedSequence databaseSeq) {

		LoopInserter loopInserter = new LoopInserter(template, querySeq, databaseSeq);
		logger.debug("QUERY: " + querySeq.seqString());
		logger.debug("DATAB: " + databaseSeq.seqString());

		Structure completeStructure = loopInserter.run();

		return new Result(completeStructure, template, querySeq, databaseSeq, templateID);
	}

	/**
	 * Generate a homology model, by constructing an amino-acid alignment between the input
	 * query sequence and the specified template.
	 *
	 * @param sequence   the query sequence
	 * @param templateID The template PDB ID
	 * @return the model
	 */
	public Result run(String sequence, String templateID) {
		Sequence querySeq;
		try {
			querySeq = ProteinTools.createProteinSequence(sequence, "QUERY");
		} catch (IllegalSymbolException e) {
			logger.error("Incorrect input query sequence ", e);
			return null;
		}

		assert querySeq.seqString().equalsIgnoreCase(sequence)
				: "Homodeller's query sequence doesn't match the input sequence";

		Structure template = readTemplateStructure(templateID);
		if (template == null) {
			return null;
		}

		return run(querySeq, template, templateID);
	}

	/**
	 * Generate a homology model from a given input query sequence and template structure
	 *
	 * @param sequence The query sequence
	 * @param template the template structure
	 * @return the model
	 */
	public Result run(Sequence sequence, Structure template) {
		if (template == null) {
			return null;
		}

		return run(sequence, template, template.getName());
	}

	private Result run(Sequence querySeq, Structure template, String templateID) {
		// find the sequence of the template in the Structure object

		String templateSeqStr = template.getChain(0).getSequence();
		Sequence templateSequence;
		try {
			templateSequence = ProteinTools.createProteinSequence(templateSeqStr, template.getPDBCode());
		} catch (IllegalSymbolException e) {
			logger.error("Incorrect template sequence", e);
			return null;
		}
		Alignment alignment = getAlignment(querySeq, templateSequence);


		GappedSequence gappedQuery;
		// Prefers the label "QUERY", which run(String, String) gives the query. Otherwise the
		// query is looked up by the sequence's own name.
		if(alignment.getLabels().contains("QUERY")) {
			gappedQuery = (GappedSequence) alignment.symbolListForLabel("QUERY");	
		} else {
			gappedQuery = (GappedSequence) alignment.symbolListForLabel(querySeq.getName());
		}
		// The template is found by its PDB code, the name given to templateSequence above. See the
		// note in getAlignment about chain names.
		GappedSequence gappedTemplate = (GappedSequence) alignment.symbolListForLabel(template.getPDBCode());


		Result result = run(templateID, template, gappedQuery, gappedTemplate);

		return result;
	}

	private Alignment getAlignment(Sequence querySeq, Sequence templateSequence) {
		// TODO: Use the keyword "TEMPLATE" instead of the template pdb name, because
		// it can mess up the replacement of amino acids if the protein has multiple chains,
		// and one chain has the same name as the chain specified in the PDB name.  For example
		// 1IRKB is the B chain of 1IRK.
		List<Sequence> sequences = new ArrayList<Sequence>(2);
		sequences.add(0, querySeq);
		sequences.add(1, templateSequence);

		AlignmentProgramRunner runner;
		Alignment alignment;
		// Try to align using clustalw
		try {
			// Any exception from ClustalW, including runtime ones, falls back to XAlign. XAlign
			// failures propagate to the caller.
			runner = new ClustalWRunner(querySeq, sequences);
			runner.run();

			alignment = runner.getAlignment();

		} catch (Exception e) {
			// if that fails, try to align with xalign
			runner = new XAlignRunner(querySeq, sequences);
			runner.run();
			alignment = runner.getAlignment();
		}

		assert alignment != null;
		return alignment;
	}

	private File runHomodellerProgram(String sequence) {

		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
		String homodellerPath = config.getStringValue("homodeller");
		File homodeller = new File(homodellerPath);
		File dir = homodeller.getParentFile().getAbsoluteFile();

		File tempFile;
		try {
			// Homodeller writes its result next to the input as "<input path>.out" (see the return
			// below). Only the input file is scheduled for deletion.
			tempFile = File.createTempFile("homodeller_input", ".in");
			tempFile.deleteOnExit();

			PrintWriter w = new PrintWriter(tempFile);
			// Breaks the sequence after every run of 50 word characters. For example, 120 residues
			// become lines of 50, 50 and 20.
			w.println(sequence.replaceAll("(\\w{50})", "$1\n"));
			w.close();

		} catch (IOException e) {
			logger.error("Cannot write temp file", e);
			return null;
		}


		// now run the commandline.
		try {
			// exec(String) splits the command on whitespace, so neither the configured path nor
			// the temp path may contain spaces.
			String command = homodellerPath + " " + tempFile.getPath();
			// Runs with the executable's own directory as the working directory.
			Process proc = Runtime.getRuntime().exec(command, null, dir);


			// We have to pull off the output and error streams of the program since it may block
			// if the buffers fills up.
			StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR", System.err);
			StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT", System.out);
			// start the threads
			errorReader.start();
			outputReader.start();

			// wait for the program to finish, and then check the exit code
			int exitVal = proc.waitFor();
			if (exitVal != 0) {
				System.err.println("Homodeller failed ");
				return null;
			} else {
				// Waits until stdout is fully drained before the result file is used. Stderr is
				// not waited for.
				while (!outputReader.isFinished()) {
					Thread.sleep(10);
				}
			}


			return new File(tempFile.getAbsolutePath() + ".out");
		} catch (InterruptedException e) {
			logger.error("Homodeller Interrupted", e);
		} catch (IOException e) {
			logger.error("Cannot run homodeller command", e);
		}

		return null;
	}

	public List<HomodellerOutputResult> readInfoFile(File infoFile) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(infoFile));
		try {
		List<HomodellerOutputResult> rv = new ArrayList<HomodellerOutputResult>();

		String line = "";
		while (line != null) {
			HomodellerOutputResult result = new HomodellerOutputResult();

			// go to next group of lines beginning with a star
			while (((line = reader.readLine()) != null) && !line.contains("*(")) {
			}

			// Each "Query Seq:" and "Database.:" line contributes exactly 50 columns, so each such
			// line must be at least 61 characters long or substring throws.
			StringBuilder query = new StringBuilder();
			StringBuilder database = new StringBuilder();
			// parse that group of lines
			while ((line = reader.readLine()) != null) {
				// get the template pdbid
				if (line.contains("Title")) {
					String[] strings = line.split(":");
					// The template ID is the text between the first and second colon, trimmed.
					result.templatePDBID = strings[1].trim();
				} else if (line.contains("Query Seq:")) {
					// 50 characters: columns 11 - 60
					query.append(line.substring(11, 61));
					// add to query sequence string
				} else if (line.contains("Database.:")) {
					// add to database sequence string
					database.append(line.substring(11, 61));
				} else if (line.contains("*(")) {
					// This returns to the mark set after the previous line, so the outer skip loop
					// reads this header again and starts the next block with it.
					reader.reset(); // Reset to the start of this line
					break;
				}

				// 2000 characters is the read-ahead limit for reset. A line longer than that
				// invalidates the mark.
				reader.mark(2000); // Mark the position of the next line
			}


			// remove trailing columns where both sequences have a dash ('-')
			String queryStr = query.toString().replace(" ", "-");
			// Spaces in the fixed-width columns are treated as gaps, so padding is trimmed
			// together with real trailing gaps below.
			String databaseStr = database.toString().replace(" ", "-");

			assert queryStr.length() == databaseStr.length() : "Query and database sequences are not the same length";

			char[] queryChars = queryStr.toCharArray();
			char[] dbChars = databaseStr.toCharArray();
			int length = -1;
			// Example: query "ABC--" and database "AB---" give length 2, keeping "ABC" and "AB-".
			for (int i = queryChars.length - 1; i >= 0; i--) {
				char queryChar = queryChars[i];
				char dbChar = dbChars[i];

				if (queryChar != '-' || dbChar != '-') {
					// last column that is not a gap in both sequences
					length = i;
					break;
				}
			}

			queryStr = queryStr.substring(0, length + 1);
			databaseStr = databaseStr.substring(0, length + 1);

			assert queryStr.length() == databaseStr.length() : "Query and database sequences are not the same length";

			// make a GappedSequence out of the query and database sequences, and store it in the result object

			try {
				result.querySeq = ProteinTools.createGappedProteinSequence(queryStr, "QUERY");
				result.databaseSeq = ProteinTools.createGappedProteinSequence(databaseStr, result.templatePDBID);
			} catch (IllegalSymbolException e) {
				e.printStackTrace();
				continue;
			}

			// The result is added only if symbol parsing succeeded above.
			rv.add(result);
		}

		return rv;
		} finally {
			reader.close();
		}
	}

	/**
	 * Keep only one chain of the template: the chain named by the fifth character of the
	 * template ID if there is one, otherwise the first chain.
	 *
	 * @param structure the template structure
	 * @param templateID the 4 or 5 character pdb ID
	 * @return  the structure with a single chain
	 */
	private static Structure removeExtraChainsFromTemplate(Structure structure, String templateID) {
		// Only model 0 is reduced. With a 5-character ID such as "1IRKB", only chain "B" is kept.
		// If no chain has that name, none remain, which the assert catches only when assertions
		// are enabled.
		List<Chain> chains = structure.getChains(0);
		if (chains.size() > 1 && templateID.length() == 5) {
			String chainID = String.valueOf(templateID.charAt(4));
			List<Chain> chainsToRemove = new ArrayList<Chain>();
			for (Chain chain : chains) {
				String name = chain.getName();
				if (name.equals(chainID)) {
					logger.debug("Found chain " + templateID.charAt(4));
					continue;
				}
				chainsToRemove.add(chain);
			}

			for (Chain c : chainsToRemove) {
				chains.remove(c);
			}
		} else if (chains.size() > 1) {
			// Removing from the end keeps the indices of the chains not yet removed valid.
			for (int i = chains.size() - 1; i >= 1; i--) {
				chains.remove(i);
			}
			Chain chain = chains.get(0);
			logger.debug("Found chain " + chain.getName());
		}
		assert chains.size() == 1 : "Chains has more than 1 chain";


		if (structure.nrModels() > 1) {

			structure = new ProteusStructureImpl(structure, true);
		}

		return structure;
	}

	/**
	 * Generate a homology model of the given query sequence based on the specified template.
	 *
	 * @param sequence   the query sequence
	 * @param templateID The template PDB ID
	 * @return the model
	 */
	public Result run(Sequence sequence, String templateID) {
		return run(sequence.seqString(), templateID);
	}

	/**
	 * Use the given sequence to construct a homology model based on the given template structure
	 *
	 * @param sequence  the query sequence
	 * @param structure the original template structure file
	 * @return the result of the simulation
	 */
	public Result run(Sequence sequence, File structure) {
		try {
			// A template read from a file is labelled "WEB_SEQUENCE" only if the file has no PDB
			// code. Since that ID is not 5 characters long, the first chain is kept.
			FileInputStream in = new FileInputStream(structure);
			try {
				return run(sequence, readTemplateStructure(in, "WEB_SEQUENCE"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static class HomodellerOutputResult implements Comparable<HomodellerOutputResult> {
		public String templatePDBID;
		public GappedSequence querySeq;
		public GappedSequence databaseSeq;
		public Structure template;

		public enum TECHNIQUE {NONE, NMR, XRAY};

		public TECHNIQUE technique = TECHNIQUE.NONE;
		public boolean hasLigand;

		public double sequenceSimilarity;

		/**
		 * Orders templates so the preferred one sorts first. Higher sequenceSimilarity sorts
		 * first, and penalties are applied that the other side must overcome. A template with a
		 * calcium group loses to one without unless its similarity is more than 0.5 higher. The
		 * ligand rule is checked before the technique rule.
		 */
		public int compareTo(HomodellerOutputResult other) {
			double LIGAND_THRESHOLD = 0.5;
			double XRAY_THRESHOLD = 0.4;

			double rv = other.sequenceSimilarity - sequenceSimilarity;
			if (hasLigand != other.hasLigand) {
				if (hasLigand) {
					// Example: this one has calcium at 0.9 and the other has none at 0.5, so rv =
					// 0.5 + 0.5 - 0.9 = 0.1 and this one sorts after the other.
					rv = (other.sequenceSimilarity + LIGAND_THRESHOLD) - sequenceSimilarity;
				} else if (other.hasLigand) {
					rv = (other.sequenceSimilarity) - (sequenceSimilarity + LIGAND_THRESHOLD);
				}
			} else if (technique != other.technique) {
				// Only NMR against X-ray is penalised, by 0.4 against NMR. NONE against either
				// technique compares by similarity alone.
				if (technique == TECHNIQUE.NMR && other.technique == TECHNIQUE.XRAY) {
					rv = (other.sequenceSimilarity + XRAY_THRESHOLD) - sequenceSimilarity;
				} else if (technique == TECHNIQUE.XRAY && other.technique == TECHNIQUE.NMR) {
					rv = (other.sequenceSimilarity) - (sequenceSimilarity + XRAY_THRESHOLD);
				}
			}
			// The cast truncates toward zero, so differences under 0.001 count as ties.
			// Collections.sort is stable and keeps such ties in file order.
			return (int)(rv*1000);
		}

		public String toString() {
			return String.format("%.2f", sequenceSimilarity) + ", technique = " + technique + ", ligand = " + hasLigand;
		}


	}

	public static class Result implements Serializable {

		// These are ProteusStructureImpl objects rather than plain Structure objects so that
		// the results are serializable.

		public ProteusStructureImpl model;
		public ProteusStructureImpl template;
		public String templateName;
		public GappedSequence query;
		public GappedSequence database;

		/**
		 * The passed sequences are kept as given, and title is stored as templateName.
		 */
		public Result(Structure model, Structure template, GappedSequence query, GappedSequence database, String title) {
			// create ProteusStructureImpl objects so the model and template objects will be serializable
			this.template = new ProteusStructureImpl(template, false);
			this.model = new ProteusStructureImpl(model, false);
			this.database = database;
			this.query = query;
			this.templateName = title;
		}

	}

	public static JSAPResult parseCommandLine(String[] args) throws JSAPException {
		SimpleJSAP options = new SimpleJSAP(
				"Proteus",
				"Homology Modeling " + VERSION,
				new Parameter[]{
						new Switch(ENERGY_MINIMIZATION_FLAG, 'e', "energy-minimization", "If you want to run energy minimization"),
						new FlaggedOption(OUTPUT_FILE_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'o', "output", "The output file for the homology model."),
						new FlaggedOption(QUERY_ID, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'q', "query_id", "The PDB ID of the query sequence"),
						new FlaggedOption(TEMPLATE_ID, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 't', "template_id", "The PDB ID of the template sequence."),
						new UnflaggedOption(FILE_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, false, "The name of the FASTA file containing the query sequence(s).")
				});


		JSAPResult config = options.parse(args);


		if (options.messagePrinted()) {
			printUsage(options);
			return null;
		}

		// At least one of a FASTA file or a query PDB ID is required. A template ID is optional.
		if (!config.contains(FILE_FLAG) && !config.contains(QUERY_ID)) {
			System.err.println("****************************************************");
			System.err.println("You must specify either a FASTA file or PDB query ID" + "\n");
			printUsage(options);
			return null;
		}

		if (config.contains(FILE_FLAG) && !new File(config.getString(FILE_FLAG)).exists()) {
			System.err.println("Input file does not exist" + "\n");
			printUsage(options);
			return null;
		}

		// check that the output file is valid
		if (config.contains(OUTPUT_FILE_FLAG)) {
			try {
				// Opening the stream creates or truncates the output file now, so an existing file
				// is emptied even if the run later fails.
				new FileOutputStream(config.getString(OUTPUT_FILE_FLAG)).close();
			} catch (IOException e) {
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

	public static void runFromCommandLine(JSAPResult options) throws IOException, BioException {
		Chain realChain = null;

		String sequence;
		// A FASTA file takes precedence over a query ID. With both given, realChain stays null and
		// no RMSD comparison is made.
		if (options.contains(FILE_FLAG)) {
			List<Sequence> sequences = ProteusTools.parseFasta(new File(options.getString(FILE_FLAG)));

			if (sequences.size() > 1) {
				System.out.println("Homodeller only runs on one sequence for now.");
			}
			// Only the first sequence is modelled. An empty file makes get(0) throw.
			sequence = sequences.get(0).seqString();
		} else if (options.contains(QUERY_ID)) {
			String queryID = options.getString(QUERY_ID).toUpperCase();

			Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
			File pdbDir = new File(config.getStringValue("pdb_dir"));
			// if the pdb directory doesn't exist, then create it
			if (!pdbDir.exists()) {
				// mkdir creates only the last directory level, so a missing parent leaves the
				// directory absent.
				pdbDir.mkdir();
			}
			InputStream in = PDBFileLoader.getPDBFile(queryID, new File[]{pdbDir});
			PDBFileParser pdbReader = new PDBFileParser();
			Structure realFile = pdbReader.parsePDBFile(in);
			realChain = realFile.getChain(0);
			HomodellerUtils.removeHetatoms(realChain);
			sequence = realChain.getSequence();

		} else {
			throw new IllegalStateException("Didn't supply either a file or query ID");
		}

		String templateID = null;

		if (options.contains(TEMPLATE_ID)) {
			templateID = options.getString(TEMPLATE_ID);

		}

		HomodellerImpl homodeller = new HomodellerImpl();
		Result result;
		if (templateID != null) {
			result = homodeller.run(sequence, templateID);
		} else {
			result = homodeller.run(sequence);
		}

		if (result == null) {
			System.err.println("Homodeller could not build a model");
			return;
		}

		Chain resultChain = result.model.getChain(0);

		// Similarity is a fraction and is printed here as a percentage.
		System.out.println("Similarity %: " + HomodellerUtils.getSequenceSimilarity(result.database.seqString(), result.query.seqString()) * 100);

		if (realChain != null) {

			String resultSequence = resultChain.getSequence();
			if (!resultSequence.equals(sequence)) {
				// The model may cover only part of the query, so the real chain is cut to the same
				// residues before comparing. indexOf takes the first occurrence. For example, a
				// 90-residue model found at index 5 gives start 5 and end 95 (exclusive).
				int start = sequence.indexOf(resultSequence);
				assert start != -1 : "Result sequence is not a subsequence of the query sequence";
				int end = start + resultSequence.length();

				realChain = new ProteusChainImpl(realChain).subChain(start, end);
			}

			Superpose.RMSD rmsd = Superpose.findRMSD(realChain, resultChain);
			System.out.println("Comparing to " + options.getString(QUERY_ID).toUpperCase());
			System.out.println(rmsd);
		}

		// run energy minimization if requested
		if (options.contains(ENERGY_MINIMIZATION_FLAG) && options.getBoolean(ENERGY_MINIMIZATION_FLAG)) {
			System.out.println("Running enerygy minimization...");
			// The minimized chain replaces resultChain, so it is the chain written below.
			Structure minimizedStructure = runEnergyMinimization(result.model);
			resultChain = minimizedStructure.getChain(0);

			if (realChain != null) {
				Superpose.RMSD rmsd = Superpose.findRMSD(realChain, resultChain);
				System.out.println("Comparing minimized structure to " + options.getString(QUERY_ID).toUpperCase());
				System.out.println(rmsd);
			}
		}

		if (options.contains(OUTPUT_FILE_FLAG)) {
			String file = options.getString(OUTPUT_FILE_FLAG);

			System.out.println("Writing to " + file);
			HomodellerUtils.writeChainToFile(file, resultChain);
		} else {
			HomodellerUtils.writeChainToStream(System.out, resultChain);
		}
	}

	public static Structure runEnergyMinimization(Structure structure) {
		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");

		// Defaults to "gafolder". Any other value selects PepmakeRunner.
		String minimizerName = config.getStringValue("energyMinimizer", "gafolder");

		EnergyMinimizer minimizer;
		if (minimizerName.equals("gafolder")) {
			minimizer = new GAFolderRunner(structure);
		} else {
			minimizer = new PepmakeRunner(structure);
		}

		return minimizer.getMinimizedStructure();
	}

}
