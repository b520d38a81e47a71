package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.SimpleFilter;
import edu.pribelia.proteus.util.StructureDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;

public class HomologCombiner {
	private PersistentProteusLogger logger = null;
	
	public static final double DEFAULT_EVALUE = 1.0E-7;

	//traces of progress and other stuff
	private static boolean verbose = false;
	//when on, homologs named like the query are excluded (for evaluation runs)
	private static boolean evaluating = false;
	
	private static HomologCombiner instance;
	
	HomologCombiner() {
		//default constructor
	}

	public ScoreAnnotatedSequence searchAndOverlayHomolog(ScoreAnnotatedSequence sequence, Map<String, StructureAnnotatedSequence> otherSequences) {
		return searchAndOverlayHomolog(sequence, DEFAULT_EVALUE, -1.0, otherSequences);
	}

	/**
	 * Tries to find sequences similar to the given protein sequence.  The max_evalue limits the search for sequences
	 * @param sequence sequence to find homologue to
	 * @param max_evalue largest or highest acceptable evalue which one wants to consider (such as 1e-7 or 1e-3)
	 * @param min_evalue homologs must have an evalue above this value;
	 * 					 -1 means no restriction
	 * @return ScoreAnnotatedSequence to which the PDB homologues are overlayed onto (if any were found), or 
	 * null if homologues were found but none of them could be loaded
	 */
	public ScoreAnnotatedSequence searchAndOverlayHomolog(ScoreAnnotatedSequence sequence, double max_evalue, double min_evalue, Map<String, StructureAnnotatedSequence> otherSequences) {
		// Asserts run only with -ea. Without setLogger, the first logObject call fails.
		assert logger != null : "Did not specify a logger";
		List<GappedSequence> homologs = getHomologs(sequence, max_evalue);
		logger.logObject("homologs", homologs);
		List<GappedStructureAnnotatedSequence> alignedSequences = new ArrayList<GappedStructureAnnotatedSequence>();

		ScoreAnnotatedSequence result;
		if (homologs.size() == 0) {
			System.out.println("No PDB homologs found below threshold (" + max_evalue + ")");
			//remap object types to ScoreAppotatedSequence
			result = sequence;
		} else {

		//find the object with the evalue in them
		double smallestEvalue = Double.MAX_VALUE;
		// Keyed by e-value; homologs sharing an e-value are kept together in list order.
		HashMap<Double, List<GappedSequence>> evalueHomologMap = new HashMap<Double, List<GappedSequence>>();
		GappedSequence alignedQuery = null;
		
		for (GappedSequence seq : homologs) {
			Annotation annotation = seq.getAnnotation();
			Double homologEvalue = (Double) annotation.getProperty("e-value");
			
			// Hits without an "e-value" annotation are never kept. min_evalue -1.0 disables the
			// lower bound; otherwise the bound is exclusive.
			boolean addToSet = homologEvalue != null && (min_evalue == -1.0 || homologEvalue > min_evalue);
			
			// The aligned query row is taken whether or not it passes the e-value filter. With
			// several search rounds, the first "QUERY" row, from the unmasked round, is used.
			if (seq.getName().equals("QUERY") && alignedQuery == null) {
				alignedQuery = seq;
			} 
			
			// Names are compared case-insensitively with the input's name.
			if (evaluating && seq.getName().equalsIgnoreCase(sequence.getName())) {
				addToSet = false;
			}
			
			if (addToSet) {
				if (!evalueHomologMap.containsKey(homologEvalue)) {
					evalueHomologMap.put(homologEvalue, new ArrayList<GappedSequence>());
				}
				evalueHomologMap.get(homologEvalue).add(seq);
				if (homologEvalue < smallestEvalue) smallestEvalue = homologEvalue;
				if (verbose) {
					System.out.println(seq.getName() + ": " + seq.seqString());
				}
			}
		}
		
		assert alignedQuery != null : "CAN'T FIND ALIGNED QUERY";

		System.out.println(alignedQuery.getName() + ": " + alignedQuery.seqString());
		
		
		//sort the evalues
		Object [] evalues = evalueHomologMap.keySet().toArray();
		// Doubles sort in ascending natural order, so the smallest e-value comes first.
		// alignedSequences keeps this order, which puts the best loaded homolog at index 0.
		Arrays.sort(evalues);

		SeqSeeDB db = SeqSeeDB.getInstance();
		HashMap<GappedStructureAnnotatedSequence, Double> homologEvalues = new HashMap<GappedStructureAnnotatedSequence, Double>();
		
		//prepare to try the alternative PDB - TM template database, but only if the homolog in question isn't in seqsee
		Config config = Config.getConfig();
		String tmpdb_file = config.getStringValue("TMPDB");
		StructureDB tmpdb = new StructureDB(tmpdb_file);
		
		for (Object ev : evalues) {
			Double evalue = (Double) ev;
			for (GappedSequence gappedSequence : evalueHomologMap.get(evalue)) {
			try {

				String name = gappedSequence.getName();
				boolean sequenceIsTM = false;
				
				if (verbose) {
					System.out.println("Sequence: " + name + " evalue: " + evalue);
				}
				
				StructureAnnotatedSequence newSequence = null;
				try {
					// Only a BioException from seqsee.db leads to the TM template database.
					newSequence = (StructureAnnotatedSequence) db.getSequence(name);
				} catch (BioException bioe) {
					System.err.println("Can't find homolog '" + name + "' in seqsee.db, trying TM PDB");
					try {
						sequenceIsTM = true;
						newSequence = (StructureAnnotatedSequence) tmpdb.getSequence(name);
					} catch (IllegalIDException iide) {
						System.out.println("Can't find it in TM PDB either");
						iide.printStackTrace();
					}
				}
				
				GappedStructureAnnotatedSequence homolog = new GappedStructureAnnotatedSequence(gappedSequence);
				if (newSequence != null) {
					homolog.createGappedStructureToIncompleteSequence(newSequence);
					if (verbose) {
						System.out.println(homolog);
					}
					try {
						Annotation annotation = homolog.getAnnotation();
						annotation.setProperty("e-value",  evalue);
						if (sequenceIsTM) 
							annotation.setProperty("isTM", true);
					} catch (ChangeVetoException cve) {
						cve.printStackTrace();
					}
					alignedSequences.add(homolog);
					homologEvalues.put(homolog, evalue);
				}
				
			} catch (Throwable t) {
				t.printStackTrace();
			}
			}
			
		}
		
		logger.logObject("hom_evalue", homologEvalues);
		
		if (alignedSequences.size() == 0) {
			System.out.println("No PDB homologs found below threshold (" + max_evalue + ")");
			// Returning here skips remapOutput and filtering. Callers get null when hits existed
			// but none could be loaded from either database.
			return null;
		}
		
		GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(alignedQuery);
		gappedQuery.createGappedStructureToIncompleteSequence(sequence);

		// Separate list, because extractAlignedSequences later removes entries from
		// alignedSequences.
		List<GappedStructureAnnotatedSequence> alignedHomologuesClone = new ArrayList<GappedStructureAnnotatedSequence>();
		alignedHomologuesClone.addAll(alignedSequences);
		logger.logObject("all_aligned_homolog_list", alignedHomologuesClone);
		logger.logObject("alignedQuery", gappedQuery);
		
		/* *********************************************************
		 * CALCULATE THE STRUCTURE AND SET THE SCORE
		 * ********************************************************/

		Symbol[] newStructure = new Symbol[alignedQuery.length()];
		PredictionScore[] newScore = new PredictionScore[alignedQuery.length()];

		final int WINDOW = 7;
		final int MIDDLERES = 3;

		String gappedQueryString = gappedQuery.seqString();
		//find homolog which maximizes identical residues in each residue's 7-residue neighborhood
		boolean [] alignmentUsed = new boolean[alignedSequences.size()];
		// Each column scores every homolog by identical characters in the 7 columns from
		// resIndex-3 to resIndex+3. Columns past either end are skipped, so at resIndex 0 only
		// columns 0..3 count and the best score is 4. Every gapped string must have the query's
		// length, since each is read at the same column.
		for (int resIndex=0; resIndex<gappedQuery.length(); resIndex++) {
			int [] scores = new int[alignedSequences.size()];
			for (int seqIndex=0; seqIndex<alignedSequences.size(); seqIndex++) {				
				GappedStructureAnnotatedSequence gappedHomolog = alignedSequences.get(seqIndex);
				String gappedHomologString = gappedHomolog.seqString();

				// A homolog with a gap in the centre column keeps score 0 and cannot reach the 2
				// identities needed.
				if (gappedHomologString.charAt(resIndex) == '-' || gappedHomologString.charAt(resIndex) == '~') {
					//this sequence can not be used for the alignment, it is a gap at that location
					continue;						
				}
				
				//identify neighbourhood
				for (int i = resIndex-(MIDDLERES); i < resIndex-(MIDDLERES)+WINDOW; i++) {
					//boundaries check
					if (i < 0 || i >= gappedQuery.length()) continue;
					char homologRes = gappedHomologString.charAt(i);
					char queryRes = gappedQueryString.charAt(i);

					if (homologRes == queryRes) {
						scores[seqIndex]++;
					}
					
				}
				
			}
			
			int topScore = -1;
			int topScoreIndex = -1;
			// Strict '>' keeps the lowest index on ties, which is the smaller e-value. Because
			// topScore starts at -1, index 0 wins even when every score is 0, so the threshold
			// below must also be checked.
			for (int seqIndex=0; seqIndex < scores.length; seqIndex++) {
				if (scores[seqIndex] > topScore ) {
					topScore = scores[seqIndex];
					topScoreIndex = seqIndex;
				}
			}

			//only use a homolog with at least two identical residues in the neighbourhood
			if (topScoreIndex != -1 && topScore >= 2) {
				// SymbolList positions are 1-based, hence resIndex+1.
				Symbol homologSymbol = alignedSequences.get(topScoreIndex).getStructureAnnotation().symbolAt(resIndex+1);
					
				newStructure[resIndex] = homologSymbol;
				alignmentUsed[topScoreIndex] = true;
				
				// Confidence by identities in the window: 4 to 7 gives 0.9, 3 gives 0.8, 2 gives
				// 0.7.
				if (topScore >= 4) {
					newScore[resIndex] = new PredictionScore(homologSymbol, 0.9);
				} else if (topScore >= 3) {
					newScore[resIndex] = new PredictionScore(homologSymbol, 0.8);
				} else if (topScore >= 2) {
					newScore[resIndex] = new PredictionScore(homologSymbol, 0.7);
				}

			} else { 
				//couldn't find a suitable homologue, keep the query assignment
				Symbol querySymbol = gappedQuery.getStructureAnnotation().symbolAt(resIndex+1);
				// newScore stays null for this column, which remapOutput treats as having no
				// homolog score.
				newStructure[resIndex] = querySymbol;;
			}
		}
		//keep only those homologues that were used in the alignment 
		extractAlignedSequences(alignedSequences, alignmentUsed);
		
		//create a StruSAS out of these and a score at the very end of it all
		result = new ScoreAnnotatedSequence(new SimpleSequence(alignedQuery, "", alignedSequences.isEmpty() ? sequence.getName() : alignedSequences.get(0).getName(), null));
		result.setStructureAnnotation(new SimpleSymbolList(newStructure, newStructure.length, new StructureTools().getStructure()));
		result.setScores(newScore);

		// Maps the gapped result back onto the ungapped positions of the input sequence.
		result = GappedStructureAnnotatedSequence.createUngappedStructure(sequence, result);
		
		}

		//map input and output into a reasonable output
		remapOutput(sequence, result, otherSequences, null);

		//filter the end product
		SimpleFilter filter = new SimpleFilter();
		result = filter.filter(result);

		//add the e-value (and other annotations) to the final result

		if (alignedSequences.size() > 0) {
			Annotation annotation = alignedSequences.get(0).getAnnotation();
			for (Object key : annotation.keys()) {
				try {
					result.getAnnotation().setProperty(key, annotation.getProperty(key));
				} catch (ChangeVetoException cve) {
					cve.printStackTrace();
				}
			}
			try {
				result.getAnnotation().setProperty("homolog", alignedSequences.get(0).getName());
			} catch (ChangeVetoException cve) {
				cve.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Remaps the various sources of input into the result with a priority 
	 * order of signal peptide > transmembrane homolog > transmembrane > homolog/query prediction.
	 * @param sequence
	 * @param result
	 * @param otherSequences
	 * @param solubleHomologs
	 */
	private void remapOutput(ScoreAnnotatedSequence sequence,
			ScoreAnnotatedSequence result,
			Map<String, StructureAnnotatedSequence> otherSequences,
			List<StructureAnnotatedSequence> solubleHomologs) {
		//extract the structure and scoring information from each of the files
		StructureAnnotatedSequence transmembrane = null;
		StructureAnnotatedSequence tm_homolog = null;
		StructureAnnotatedSequence signalPeptide = null;

		if (otherSequences != null) {
			transmembrane = otherSequences.get("TRANSMEMBRANE");
			tm_homolog = otherSequences.get("TRANSMEMBRANE_HOMOLOG");
			signalPeptide = otherSequences.get("SIGNAL_PEPTIDE");
		}

		SymbolList tm_structure = null;
		SymbolList sp_structure = null;
		SymbolList tm_homolog_structure = null;

		if (transmembrane != null) {
			// Every source is read at the same 1-based positions as result, so each must have the
			// result's ungapped length.
			assert transmembrane.length() == result.length() : "Lengths don't match";
			tm_structure = transmembrane.getStructureAnnotation();
		}

		if (signalPeptide != null) {
			assert signalPeptide.length() == result.length() : "Lengths don't match";
			sp_structure = signalPeptide.getStructureAnnotation();
		}

		if (tm_homolog != null) {
			assert tm_homolog.length() == result.length() : "Lengths don't match";
			tm_homolog_structure = tm_homolog.getStructureAnnotation();
		}

		//for each of the above sequences in priority order, create one sequence.  Then filter this one.
		StructureTools structureTools = new StructureTools();
		Symbol[] structure = new Symbol[result.length()];
		for (int i=1; i<=result.length(); i++) {
			//A priority order:
			//first check the signal peptide, then the TM homolog, then TM, then the homolog/query prediction
			Symbol symbol;

			// A gap in a source, or a signal peptide symbol equal to StructureTools.getT(), falls
			// through to the lower priorities.
			if (sp_structure != null && !ProteusTools.isGap(symbol = sp_structure.symbolAt(i)) 
					&& symbol != structureTools.getT() ) {
				structure[i-1] = symbol;
				result.setScore(i, new PredictionScore(symbol, 0.9));
			} else if (tm_homolog_structure != null && !ProteusTools.isGap(symbol = tm_homolog_structure.symbolAt(i))) {
				structure[i-1] = symbol;
				result.setScore(i, new PredictionScore(symbol, 0.9));
			} else if (tm_structure != null && !ProteusTools.isGap(symbol = tm_structure.symbolAt(i))) {
				structure[i-1] = symbol;
				result.setScore(i, new PredictionScore(symbol, 0.9));
			} else if (result.getScore(i) != null && result.getScore(i).getMax() != 0.0) {
				//PDB sequence homolog
				if (result.getScore(i).getMax() < sequence.getScore(i).getMax()) {
					//changed to sequence representative
					result.setScore(i, sequence.getScore(i));
					structure[i-1] = sequence.getStructureAnnotation().symbolAt(i);
				} else {
					//keep existing structure and its score
					structure[i-1] = result.getStructureAnnotation().symbolAt(i);
				}
			} else {
				structure[i-1] = result.getStructureAnnotation().symbolAt(i);
				result.setScore(i, sequence.getScore(i));
			}
		}
		result.setStructureAnnotation(new SimpleSymbolList(structure, result.length(), result.getStructureAnnotation().getAlphabet()));

	}

	/**
	 * alignmentUsed is indexed by list order before any removal, so removals are collected first
	 * and applied afterwards. Kept homologs stay in their order.
	 */
	private void extractAlignedSequences(List<GappedStructureAnnotatedSequence> alignedSequences, boolean [] alignmentUsed) {
		//remove all alignments that were not used
		List<Sequence> removals = new ArrayList<Sequence>();
		for (int i = 0; i < alignedSequences.size(); i++) {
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
	}

	/**
	 * Use the given parameters to perform a blast search and return the GappedSequences.
	 * @param sequence
	 * @param max_evalue the maximum evalue a sequence can return
	 * @return homologs
	 */
	private List<GappedSequence> getHomologs (ScoreAnnotatedSequence sequence, double max_evalue) {
		//blast the sequence and retrieve any PDB homologs
		BlastRunner blastRunner;
		List<GappedSequence> homologs = new ArrayList<GappedSequence>();

		//repeat the search with the already aligned regions masked out to find further homologues,
		//until nothing of the query is left or no more hits are found

		Sequence blastedSequence = sequence;
		// Each round blasts the query with earlier aligned residues masked as X. The loop ends
		// when a round has no hits or only X and '-' remain. Hits from all rounds accumulate, each
		// round adding its own "QUERY" row.
		do {
			BlastSettings settings = new BlastSettings();

			settings.setSequence(blastedSequence);

			blastRunner	= new BlastRunner(settings);

			settings.setDatabase(Config.getConfig().getStringValue("PDB"));
			settings.setBlastType(BlastSettings.BLASTTYPE.OWN_BLASTPARSER_BLASTP);
			settings.setEvalue(max_evalue);

			blastRunner.run();

			List<GappedSequence> blastSequences = blastRunner.getAlignedResult();
			blastRunner.cleanupTempFiles();

			if (blastSequences.size() == 0) {
				return homologs;
			} else {
				homologs.addAll(blastSequences);
			}

			blastedSequence = blockOutAlignedRegions(blastedSequence, homologs);

		} while (blastedSequence.seqString().replaceAll("X", "").replaceAll("-", "").length() != 0);
		return homologs;
	}

	/**
	 * Masks with 'X' every query column where any accumulated homolog has a residue. Columns where
	 * the query is '-' stay '-'. The query string comes from the last "QUERY" row in the list.
	 */
	private Sequence blockOutAlignedRegions(Sequence blastedSequence,
			List<GappedSequence> homologs) {
		//this step masks the residues which have contributed to the homology alignment with X
		//first loop: separate the aligned query from the homologue strings
		char [] seqString = null;
		List<String> homologStrings = new ArrayList<String>(homologs.size());
		for (GappedSequence homolog : homologs) {
			if (!homolog.getName().equals("QUERY")) {
				homologStrings.add(homolog.seqString());
			} else {
				seqString = homolog.seqString().toCharArray();
			}
		}

		assert seqString != null;

		//go through every residue in the query and in all the homologues, if any one is not a gap, kill that residue
		for (int i=0; i < seqString.length; i++) {
			for (String homolog : homologStrings) {
				// A shorter homolog string does not affect columns beyond its length.
				if (homolog.length() > i) {
					if (!ProteusTools.isGap(homolog.charAt(i)) && seqString[i] != '-') {
						seqString[i] = 'X';
					}
				}
			}
		}

		// If the masked string is rejected, the unmasked input sequence is returned.
		try {
			blastedSequence = ProteinTools.createProteinSequence(new String(seqString), blastedSequence.getName());
		} catch (IllegalSymbolException ise) {
			ise.printStackTrace();
		}

		return blastedSequence;
	}

	/**
	 * Created on first call; all callers share this instance and its logger.
	 */
	public static HomologCombiner getInstance() {
		if (instance == null) instance = new HomologCombiner();
		return instance;
	}

	/**
	 * Set the logger for log messages.
	 * 
	 * @param logger
	 */
	public void setLogger(PersistentProteusLogger logger) {
		this.logger = logger;
	}

}
