/*
 * Turns phi/psi angles into a nine-state structure string and searches a structure database with
 * BLAST under a temporarily rewritten scoring matrix. The angles come from a Preditor result file
 * or from a file passed in, and AngleConverter turns them into an annotated sequence whose
 * annotation is searched. Before the search, the structureMatrix file in BLASTMAT is saved and
 * replaced with MatrixEditor's nine-state version, and a finally block writes the saved text back.
 * Hits are ranked by score and e-value and printed as alignments against the QUERY hit.
 */
package edu.pribelia.proteus.program.thrifty;

import edu.pribelia.proteus.program.homodeller.Angle;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.ProteusTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.Annotation;
import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequenceFactory;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.alignment.SimpleAlignment;

public class Thrifty {
	private StringBuilder originalMatrix;
	private Config config = Config.getConfig("THRIFTY", "config/thrifty.xml");
	private static Logger logger = Logger.getLogger(Thrifty.class); 

	/**
	 * Gap opening and extension penalties passed to the BLAST search.
	 */
	private int GAP_PENALTY = 5;
	private int GAP_EXTENSION_PENALTY = 2;

	public static void main(String[] args) {
	}
	
	public Result runThrifty(Sequence sequence, String filename) throws IOException {
		return runThrifty(sequence.seqString(), filename);
	}

	/**
	 * @param filename A phi/psi filename to be sent to Preditor
	 * @throws IOException
	 */
	public Result runThrifty(String sequence, String filename) throws IOException {
		// Preditor runs synchronously and throws RuntimeException on failure; a missing result
		// file then shows up in parsePhiPsi as IllegalStateException.
		PreditorRunner runner = new PreditorRunner();
		runner.setFilename(filename);
		runner.run();
		File resultFile = runner.getResultFile();
		return runThrifty(sequence, resultFile);
	}

	public Result runThrifty(String sequence, File phiPsiFile) throws IOException {
		Map<Integer, Angle> angles = parsePhiPsi(phiPsiFile);
		// parsePhiPsi throws on a missing or unreadable file. This length check runs only when
		// assertions are enabled.
		assert sequence.length() == angles.size() : "Sequence length and phi psi angles are not the same length";
		StructureAnnotatedSequence structure = AngleConverter.convertToSecondaryStructure(sequence, angles);
		
		try {
			// The swap is inside the try, so the finally restores the saved matrix even when the
			// search throws.
			replaceBLAST(false);	// Switch matrix with Thrifty generated
			BlastSettings settings = new BlastSettings();
			// BLAST searches the structure annotation, not the amino-acid sequence.
			Sequence structureSeq = new SimpleSequenceFactory().createSequence(structure.getStructureAnnotation(), 
					"", "STRUCTURE", new SimpleAnnotation());
			settings.setSequence(structureSeq);
			String matrix = config.getStringValue("structureMatrix");
			settings.setMatrix(matrix);
			settings.setBlasttype(BlastSettings.BLASTTYPE.OWN_BLASTPARSER_BLASTP);
			settings.setDatabase(config.getStringValue("9-structure.db"));
			settings.setGapPenalty(GAP_PENALTY);
			settings.setGapExtensionPenalty(GAP_EXTENSION_PENALTY);
			
			BlastRunner blast = new BlastRunner(settings);
			blast.run();
			List<GappedSequence> results = blast.getAlignedResult();
			// Sorts by descending score, with hits lacking a score placed after scored ones. For
			// scores 10 and 7, compare returns 7 - 10 = -3, so the 10 comes first.
			Collections.sort(results, new Comparator<GappedSequence>() {
				@Override
				public int compare(GappedSequence o1, GappedSequence o2) {
					Object score1 = o1.getAnnotation().getProperty("score");
					Object score2 = o2.getAnnotation().getProperty("score");
					if (score1 == null || score2 == null) return (score1 == null ? 1 : 0) - (score2 == null ? 1 : 0);
					return (Integer) score2 - (Integer) score1;
				}
			});
			blast.cleanupTempFiles();


			Sequence bestByEvalue = null;
			Sequence bestByScore = null;
			Sequence query = null;
			for (Sequence s: results) {

				// Get the scores and evalues
				Integer score = (Integer)s.getAnnotation().getProperty("score");
				Double evalue = (Double)s.getAnnotation().getProperty("e-value");
				
				System.out.printf("%s (%d): %s\n", s.getName(), score, s.seqString());

				
				// The first hit starts as best; a later hit replaces it only with a strictly lower
				// e-value, and no comparison is made when either side lacks one.
				if (bestByEvalue == null) {
					bestByEvalue = s;
				} else {
					Annotation annotation = bestByEvalue.getAnnotation();
					if (evalue != null && annotation.containsProperty("e-value")) {
						if ((Double)annotation.getProperty("e-value") > evalue) {
							bestByEvalue = s;
						}
					} 
				}

				// A strictly higher score wins, but after the descending sort no later hit scores
				// higher, so this keeps the first hit.
				if (bestByScore == null) {
					bestByScore = s;
				} else {
					Annotation annotation = bestByScore.getAnnotation();
					if (score != null && annotation.containsProperty("score")) {
						if ((Integer)annotation.getProperty("score") < score) {
							bestByScore = s;
						}
					} 
				}
				
				// Grab the query to later use in the alignment
				if (s.getName().equals("QUERY")) {
					try {
						query = ProteinTools.createGappedProteinSequence(s.seqString(), s.getName());
					} catch (IllegalSymbolException e) {
						e.printStackTrace();
					}
				}
			}
			System.out.println("QUERY: " + query);
			if (query == null || bestByScore == null) return null;
			System.out.printf("Best score: %s (%d): %s\n", bestByScore.getName(), (Integer)bestByScore.getAnnotation().getProperty("score"), bestByScore.seqString());
			System.out.printf("Best evalue: %s (%g): %s\n", bestByEvalue.getName(), (Double)bestByEvalue.getAnnotation().getProperty("e-value"), bestByEvalue.seqString());
			// Keyed by name, so a hit that is best by both measures appears once.
			Map<String, SymbolList> alignmentList = new HashMap<String, SymbolList>();
			alignmentList.put(query.getName(), query);
			alignmentList.put(bestByScore.getName(), bestByScore);
			alignmentList.put(bestByEvalue.getName(), bestByEvalue);
			Alignment alignment = new SimpleAlignment(alignmentList);
			Iterator iterator = alignment.symbolListIterator();
			while (iterator.hasNext()) {
				Sequence s = (Sequence) iterator.next();
				System.out.println(s.getName() + ": " + s.seqString());
			}
			
			alignment = ProteusTools.reduceAlignment(alignment);
			
			Iterator reducedIterator = alignment.symbolListIterator();
			while (reducedIterator.hasNext()) {
				Sequence s = (Sequence) reducedIterator.next();
				System.out.println(s.getName() + ": " + s.seqString());
			}

			// Each hit is then paired with the query alone, reduced and printed.
			for (Sequence s: results) {
				alignmentList.clear();
				alignmentList.put(query.getName(), query);
				alignmentList.put(s.getName(), s);
				alignment = new SimpleAlignment(alignmentList);
				alignment = ProteusTools.reduceAlignment(alignment);
				
				Iterator pairIterator = alignment.symbolListIterator();
				while (pairIterator.hasNext()) {
					Sequence s2 = (Sequence) pairIterator.next();
					System.out.println(s2.getName() + ": " + s2.seqString());
				}
			}
		} finally {
			replaceBLAST(true);
		}
		// Like the earlier exit, this returns null; the hits are only printed.
		return null;
	}

	/**
	 * Skips lines up to and including the first one starting with "Res#"; without such a line the
	 * map stays empty. Each later line is split on whitespace into residue number (token 0), phi
	 * (token 2) and psi (token 4), so leading whitespace shifts these indices. The LinkedHashMap
	 * keeps file order, which AngleConverter follows when it builds the structure string, and a
	 * repeated residue number replaces the earlier angle.
	 */
	private LinkedHashMap<Integer, Angle> parsePhiPsi(File phiPsiFile) {
		LinkedHashMap<Integer, Angle> rv = new LinkedHashMap<Integer, Angle>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(phiPsiFile));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("Res#")) break;
				}
				while ((line = reader.readLine()) != null) {
					Angle angle = new Angle();
					String [] strings = line.split("\\s+");
					angle.setPhi(Double.parseDouble(strings[2]));
					angle.setPsi(Double.parseDouble(strings[4]));
					rv.put(Integer.parseInt(strings[0]), angle);
				}
			} finally {
				reader.close();
			}
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Phi/psi file not found: " + phiPsiFile, e);
		} catch (IOException e) {
			throw new IllegalStateException("Could not read phi/psi file: " + phiPsiFile, e);
		}
		return rv;
	}

	/**
	 * BLASTMAT must name an existing directory; the matrix file in it is overwritten in both
	 * modes.
	 */
	private void replaceBLAST(boolean original) throws IOException {
		File blastDataDir = new File(System.getenv("BLASTMAT"));
		if (!blastDataDir.exists()) throw new IllegalStateException("Blast data directory does not exist: BLASTMAT = " + System.getenv("BLASTMAT"));
		String matrix = config.getStringValue("structureMatrix");
		File matrixFile = new File(blastDataDir, matrix);

		if (original) {
			// There is nothing to restore if no save has run, for example when the first
			// replaceBLAST(false) failed to open the file.
			if (originalMatrix == null) return;
			PrintWriter out = new PrintWriter(matrixFile);
			assert originalMatrix != null : "Original matrix was never assiged";
			out.print(originalMatrix.toString());
			out.close();
		} else {

			BufferedReader reader = new BufferedReader(new FileReader(matrixFile));
			originalMatrix = new StringBuilder();
			// The mark lets reset reread a non-empty file from its first line. An empty file
			// switches to backupStructureMatrix, whose text is saved and later written over the
			// main file on restore.
			reader.mark(1024);
			String line = reader.readLine();
			if (line == null) {
				logger.error(matrixFile + " is empty.. recovering");
				matrix = config.getStringValue("backupStructureMatrix");
				File backupFile = new File(blastDataDir, matrix);
				reader.close();
				reader = new BufferedReader(new FileReader(backupFile));
				logger.info("Using backup matrix file: " + backupFile);
			} else {
				reader.reset();
			}

			while ((line = reader.readLine()) != null) {
				originalMatrix.append(line).append('\n');
			}
			reader.close();

			PrintWriter out = new PrintWriter(matrixFile);
			MatrixEditor editor = new MatrixEditor(originalMatrix);
			editor.modifyTo9StateMatrix();
			out.println(editor.toString());
			out.close();
		}
	}

	/**
	 * Holder for a modelling result; the constructor stores its title argument as templateName.
	 */
	public static class Result {
		public Structure model;
		public Structure template;
		public String templateName;
		public GappedSequence query;
		public GappedSequence database;

		public Result (Structure model, Structure template, GappedSequence query, GappedSequence database,String title) {
			this.template=template;
			this.database=database;
			this.query=query;
			this.model = model;
			this.templateName = title;
		}
	}
}
