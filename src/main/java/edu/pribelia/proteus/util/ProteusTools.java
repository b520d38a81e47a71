package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.biojava.bio.Annotation;
import org.biojava.bio.BioError;
import org.biojava.bio.BioException;
import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleGappedSequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.CharacterTokenization;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.BasisSymbol;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.symbol.SimpleGappedSymbolList;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;
import org.biojava.utils.ClassTools;
import org.xml.sax.InputSource;

/**
 * An assortment of utility functions used by Proteus
 * 
 */
public class ProteusTools {

	/* Public Constants */
	public final static int NUM_RESIDUES = 21;
	/**
	 * Matches the four codes NOTHING, HELIX, STRAND and COIL, 0 to 3.
	 */
	public final static int NUM_STRUCTURES = 4;

	/* Lookup tables */
	private static Map<Symbol, Character> symbolToChar = null;
	private static Map<Symbol, Integer> symbolToInt = null;
	private static Map<Symbol, Integer> structureToInt = null;
	private static Map<Integer, Symbol> intToStructure = null;
	private static Map<Integer, Symbol> intToSymbol = null;
	private static AtomicSymbol x = AlphabetManager.createSymbol("X");
	public static final int HELIX = 1;
	public static final int STRAND = 2;
	public static final int COIL = 3;
	public static final int NOTHING = 0;
	/**
	 * GAP and NOTHING share 0, so a gap and an empty structure have the same code.
	 */
	public static final int GAP = 0;
	public static final char HELIX_CHAR = 'H';
	public static final char STRAND_CHAR = 'E';
	public static final char COIL_CHAR = 'C';
	public static final char GAP_CHAR = '-';

	private static Map<Symbol, Character> structureToChar = null;
	private static boolean verbose = false;

	public static final float MAX_PPSH_THRESHOLD = 90.0F;
	public static final float MIN_PPSH_THRESHOLD = 30.0F;

	/**
	 * Convert a symbol to a character.
	 * 
	 * @param res A valid protein residue symbol.
	 * @return The character equivalent for the symbol.
	 */
	public static char convertToChar(Symbol res) {
		if (symbolToChar == null) {
			loadSymbolToChar();
		}
		// Symbols missing from the table, including gaps, make get return null, and unboxing that
		// null throws NullPointerException.
		return symbolToChar.get(res).charValue();
	}

	private static void loadSymbolToChar() {
		symbolToChar = new HashMap<Symbol, Character>();
		symbolToChar.put(ProteinTools.ala(), Character.valueOf('A'));
		symbolToChar.put(ProteinTools.arg(), Character.valueOf('R'));
		symbolToChar.put(ProteinTools.asn(), Character.valueOf('N'));
		symbolToChar.put(ProteinTools.asp(), Character.valueOf('D'));
		symbolToChar.put(ProteinTools.cys(), Character.valueOf('C'));
		symbolToChar.put(ProteinTools.gln(), Character.valueOf('Q'));
		symbolToChar.put(ProteinTools.glu(), Character.valueOf('E'));
		symbolToChar.put(ProteinTools.gly(), Character.valueOf('G'));
		symbolToChar.put(ProteinTools.his(), Character.valueOf('H'));
		symbolToChar.put(ProteinTools.ile(), Character.valueOf('I'));
		symbolToChar.put(ProteinTools.leu(), Character.valueOf('L'));
		symbolToChar.put(ProteinTools.lys(), Character.valueOf('K'));
		symbolToChar.put(ProteinTools.met(), Character.valueOf('M'));
		symbolToChar.put(ProteinTools.phe(), Character.valueOf('F'));
		symbolToChar.put(ProteinTools.pro(), Character.valueOf('P'));
		symbolToChar.put(ProteinTools.sec(), Character.valueOf('U'));
		symbolToChar.put(ProteinTools.ser(), Character.valueOf('S'));
		symbolToChar.put(ProteinTools.ter(), Character.valueOf('*'));
		symbolToChar.put(ProteinTools.thr(), Character.valueOf('T'));
		symbolToChar.put(ProteinTools.trp(), Character.valueOf('W'));
		symbolToChar.put(ProteinTools.tyr(), Character.valueOf('Y'));
		symbolToChar.put(ProteinTools.val(), Character.valueOf('V'));
		symbolToChar.put(x(), Character.valueOf('X'));
	}

	/**
	 * Convert a Symbol to an integer
	 * 
	 * @param res
	 * @return
	 * @throws IllegalAlphabetException
	 * @throws IllegalSymbolException
	 */
	public static int convertToInt(Symbol res)
			throws IllegalAlphabetException, IllegalSymbolException {
		if (symbolToInt == null) {
			loadSymbolToInt();
		}

		Integer rv = symbolToInt.get(res);

		// A symbol outside the table is tokenized in the protein alphabet. Both an untokenizable
		// symbol and any unknown letter other than "B" map to X's code, 20.
		if (rv == null) {
			SymbolTokenization tok = null;
			try {
				tok = new CharacterTokenization(ProteinTools.getAlphabet(),
						false);
				String s = tok.tokenizeSymbol(res);

				if (s.equals("B")) {
					System.err.println("Substituting \"B\" for asparagine!");
					return symbolToInt.get(ProteinTools.asp()).intValue();
				}

				// Any other unknown residue is treated as X
				return symbolToInt.get(x).intValue();
			} catch (IllegalSymbolException e) {
				return symbolToInt.get(x).intValue();
			}
		}
		assert rv != null;
		return rv.intValue();
	}

	private static void loadSymbolToInt() {
		symbolToInt = new HashMap<Symbol, Integer>();
		symbolToInt.put(ProteinTools.ala(), new Integer(0));
		symbolToInt.put(ProteinTools.arg(), new Integer(1));
		symbolToInt.put(ProteinTools.asn(), new Integer(2));
		symbolToInt.put(ProteinTools.asp(), new Integer(3));
		symbolToInt.put(ProteinTools.cys(), new Integer(4));
		symbolToInt.put(ProteinTools.gln(), new Integer(5));
		symbolToInt.put(ProteinTools.glu(), new Integer(6));
		symbolToInt.put(ProteinTools.gly(), new Integer(7));
		symbolToInt.put(ProteinTools.his(), new Integer(8));
		symbolToInt.put(ProteinTools.ile(), new Integer(9));
		symbolToInt.put(ProteinTools.leu(), new Integer(10));
		symbolToInt.put(ProteinTools.lys(), new Integer(11));
		symbolToInt.put(ProteinTools.met(), new Integer(12));
		symbolToInt.put(ProteinTools.phe(), new Integer(13));
		symbolToInt.put(ProteinTools.pro(), new Integer(14));
		symbolToInt.put(ProteinTools.ser(), new Integer(15));
		symbolToInt.put(ProteinTools.thr(), new Integer(16));
		symbolToInt.put(ProteinTools.trp(), new Integer(17));
		symbolToInt.put(ProteinTools.tyr(), new Integer(18));
		symbolToInt.put(ProteinTools.val(), new Integer(19));
		// X and both gap symbols share code 20, so the codes run 0..20, which matches NUM_RESIDUES
		// = 21. sec and ter, present in symbolToChar, have no code here and take the
		// unknown-symbol path.
		symbolToInt.put(x(), new Integer(20));
		symbolToInt.put(ProteinTools.getAlphabet().getGapSymbol(),
				new Integer(20));
		symbolToInt.put(AlphabetManager.getGapSymbol(),
				new Integer(20));
	}

	public static AtomicSymbol x() {
		return x;
	}

	/**
	 * Converts the specified structure to an +int+ value. Prints a message
	 * and returns NOTHING if an invalid structure is passed.
	 * 
	 * @param structure
	 * @return
	 */
	public static int convertStructureToInt(Symbol structure) {
		if (structureToInt == null) {
			structureToInt = new HashMap<Symbol, Integer>();
			StructureTools structureTools = new StructureTools();

			structureToInt.put(structureTools.getH(), new Integer(HELIX));
			structureToInt.put(structureTools.getE(), new Integer(STRAND));
			structureToInt.put(structureTools.getC(), new Integer(COIL));
			structureToInt
					.put(structureTools.getStructure().getGapSymbol(),
							new Integer(NOTHING));
			structureToInt.put(AlphabetManager.getGapSymbol(), new Integer(
					NOTHING));
			structureToInt.put(x(), new Integer(NOTHING));
		}
		// Gaps, X and unknown symbols all yield NOTHING (0), so a caller cannot tell them apart by
		// the result.
		Object o = structureToInt.get(structure);
		if (o == null) {
			System.out.println("Invalid structure conversion to integer "
					+ ((BasisSymbol) structure).getName());
			return NOTHING;
		}
		return ((Integer) o).intValue();
	}

	/**
	 * Converts the integer value to a structure.
	 * 
	 * @param structure
	 * @return
	 */
	public static Symbol convertIntToStructure(int structure)
			throws IllegalSymbolException {
		if (intToStructure == null) {
			intToStructure = new HashMap<Integer, Symbol>();
			StructureTools structureTools = new StructureTools();

			intToStructure.put(new Integer(NOTHING), structureTools
					.getStructure().getGapSymbol());
			intToStructure.put(new Integer(HELIX), structureTools.getH());
			intToStructure.put(new Integer(STRAND), structureTools.getE());
			intToStructure.put(new Integer(COIL), structureTools.getC());
		}
		// 0 maps back to the structure alphabet's gap, not AlphabetManager's gap. Values outside
		// 0..3 throw.
		Symbol sym = intToStructure.get(new Integer(structure));
		if (sym == null) {
			throw new IllegalSymbolException("Passed illegal symbol "
					+ structure);
		}
		return sym;
	}

	/**
	 * Computes the Q3 score: the fraction of positions with a valid structure
	 * assignment whose predicted structure matches the assignment.
	 * 
	 * @param sequence
	 * @param predicted
	 * 
	 */
	public static double q3Score(SymbolList sequence, SymbolList predicted) {
		// The assert only runs with assertions enabled. predicted is read at the same 1-based
		// positions, so it must be at least as long as sequence.
		assert (sequence.length() == predicted.length()) : " Predicted sequence is not the same length as query sequence";
		Symbol[] sse = new Symbol[3];
		StructureTools structureTools = new StructureTools();
		sse[0] = structureTools.getH();
		sse[1] = structureTools.getE();
		sse[2] = structureTools.getC();

		int n = 0;
		double out = 0.0f;
		Symbol s;

		for (int i = 0; i < sequence.length(); i++) {
			s = sequence.symbolAt(i + 1);
			// The comparison uses ==, so only the exact symbol objects returned by StructureTools
			// count. Other positions are left out of both the count and the matches.
			if (s != sse[0] && s != sse[1] && s != sse[2]) {
				System.out
						.println("Evaluation contains incorrect structure assignment");
				continue;
			}
			n++;
			// Example: assignment HHCE against prediction HECE gives 3 matches out of 4 scored
			// positions, 0.75.
			if (sequence.symbolAt(i + 1) == predicted.symbolAt(i + 1)) {
				out++;
			}
		}
		// Guard against division by zero
		if (n > 0) {
			out /= (double) n;
		} else {
			out = 1;
		}
		return out;
	}

	/**
	 * Method to get the SOV correlation with respect to a prediction.
	 * 
	 * @param sequence
	 * @param predicted
	 * @return
	 */
	public static double sovScore(SymbolList sequence, SymbolList predicted) {
		// Segment overlap score. Each run of identical symbols in the assignment is compared with
		// every run in the prediction that has the same H, E or C symbol and overlaps it. Each
		// such pair adds (minov + d) * length1 / maxov to s, and the sum is divided by n at the
		// end.
		int j1, j2, k1, k2;
		double d1, d2;
		double minov, maxov, d;
		Symbol s1, s2;
		int length1 = 0;
		int end_s1, beg_s1;
		int length2 = 0;
		int end_s2, beg_s2;

		double x, out = 0.0f, s = 0.0f;

		Symbol[] sse = new Symbol[3];
		StructureTools structureTools = new StructureTools();
		sse[0] = structureTools.getH();
		sse[1] = structureTools.getE();
		sse[2] = structureTools.getC();

		int n = 0;
		int n_aa = sequence.length();
		int i, k, multiple;
		// Initializing for division
		d = 0;

		// Enables fair comparison
		for (i = 0; i < n_aa; i++) {
			s1 = sequence.symbolAt(i + 1);
			if (s1 == sse[0] || s1 == sse[1] || s1 == sse[2]) {
				n++;
			}
		}

		i = 0;
		while (i < n_aa) {
			beg_s1 = i;
			s1 = sequence.symbolAt(i + 1);
			// The scan looks one position ahead (symbolAt is 1-based) and stops on the last
			// position of the segment; the i < n_aa - 1 bound keeps it inside the sequence.
			while (i < (n_aa - 1) && sequence.symbolAt(i + 2) == s1) {
				i++;
			}
			// end_s1 is the segment's last position, and i then steps to the next segment.
			end_s1 = i++;
			length1 = end_s1 - beg_s1 + 1;
			multiple = 0;

			k = 0;
			// The whole prediction is rescanned for every assignment segment. The prediction is
			// read at positions 1..n_aa, so it must be at least as long as the assignment.
			while (k < n_aa) {
				beg_s2 = k;
				s2 = predicted.symbolAt(k + 1);
				while (k < (n_aa - 1) && predicted.symbolAt(k + 2) == s2) {
					k++;
				}

				end_s2 = k++;
				length2 = end_s2 - beg_s2 + 1;

				// Same structure
				// s1 must be different to '~'
				if ((s1 == sse[0] || s1 == sse[1] || s1 == sse[2])
						&& s1 == s2) {
					if (end_s2 >= beg_s1 && beg_s2 <= end_s1) {
						// A second or later predicted segment overlapping the same assignment
						// segment adds length1 to the normaliser again. An assignment segment
						// split into three predicted pieces therefore counts its length three
						// times.
						if (multiple > 0) {
							n += length1;
						}
						multiple++;

						if (beg_s1 > beg_s2) {
							j1 = beg_s1;
							j2 = beg_s2;
						} else {
							j1 = beg_s2;
							j2 = beg_s1;
						}
						if (end_s1 < end_s2) {
							k1 = end_s1;
							k2 = end_s2;
						} else {
							k1 = end_s2;
							k2 = end_s1;
						}

						// minov is the length of the overlap, and maxov is the span from the
						// earlier start to the later end. For s1 = [2,6] and s2 = [4,9] this gives
						// j1=4, j2=2, k1=6, k2=9, so minov=3 and maxov=8.
						minov = k1 - j1 + 1;
						maxov = k2 - j2 + 1;

						// d is the smallest of floor(length1 / 2), floor(length2 / 2), minov and
						// maxov - minov. Continuing the example: length1=5 and length2=6 give d1=2
						// and d2=3. minov=3 and maxov - minov = 5, so d=2 and s grows by
						// (3+2)*5/8 = 3.125.
						d1 = Math.floor((.5f) * length1);
						d2 = Math.floor((.5f) * length2);
						if (d1 <= d2) {
							d = d1;
						}
						if (d1 > d2) {
							d = d2;
						}
						if (d > minov) {
							d = minov;
						}
						if (d > (maxov - minov)) {
							d = maxov - minov;
						}

						x = 1.0f * d;
						x = (minov + x) * length1;
						if (maxov > 0) {
							s += x / (double) maxov;
						} else {
							System.out
									.print("\n ERROR! minov = %-4d maxov = %-4d length = %-4d d = %-4f   %4d %4d  %4d %4d");
						}
					}
				}
			}
		}

		// With no H, E or C position the score is 1.0, the same convention q3Score uses.
		if (n > 0) {
			out = (double) s / (double) (n);
		} else {
			out = 1.0f;
		}

		return out;
	}

	/**
	 * Creates a structure string from a string representation passed in.
	 * 
	 * @param annotation
	 * @return
	 */
	public static SimpleSymbolList createStructure(String annotation) {
		try {
			SymbolTokenization tokenization = AlphabetManager.alphabetForName(
					"STRUCTURE").getTokenization("token");
			return new SimpleSymbolList(tokenization, annotation);
		} catch (BioException se) {
			throw new IllegalArgumentException(
					"Something has gone badly wrong with Structure\n"
							+ annotation, se);
		}
	}

	/**
	 * Creates a structure string in the DAVES_STRUCTURE alphabet from a string
	 * representation passed in.
	 * 
	 * @param annotation
	 * @return
	 */
	public static SimpleSymbolList createDavesStructure(String annotation) {
		try {
			SymbolTokenization tokenization = AlphabetManager.alphabetForName(
					"DAVES_STRUCTURE").getTokenization("token");
			// Input is lower-cased before tokenizing, so the case of the annotation text doesn't
			// matter.
			return new SimpleSymbolList(tokenization, annotation.toLowerCase());
		} catch (BioException se) {
			throw new IllegalArgumentException(
					"Something has gone badly wrong with Structure\n"
							+ annotation, se);
		}
	}

	/**
	 * Reverses symbolToInt for 0..20. Code 20 always returns X, never a gap, and any other value
	 * returns null.
	 */
	public static Symbol convertIntToSymbol(int res) {
		if (intToSymbol == null) {
			intToSymbol = new HashMap<Integer, Symbol>();
			intToSymbol.put(new Integer(0), ProteinTools.ala());
			intToSymbol.put(new Integer(1), ProteinTools.arg());
			intToSymbol.put(new Integer(2), ProteinTools.asn());
			intToSymbol.put(new Integer(3), ProteinTools.asp());
			intToSymbol.put(new Integer(4), ProteinTools.cys());
			intToSymbol.put(new Integer(5), ProteinTools.gln());
			intToSymbol.put(new Integer(6), ProteinTools.glu());
			intToSymbol.put(new Integer(7), ProteinTools.gly());
			intToSymbol.put(new Integer(8), ProteinTools.his());
			intToSymbol.put(new Integer(9), ProteinTools.ile());
			intToSymbol.put(new Integer(10), ProteinTools.leu());
			intToSymbol.put(new Integer(11), ProteinTools.lys());
			intToSymbol.put(new Integer(12), ProteinTools.met());
			intToSymbol.put(new Integer(13), ProteinTools.phe());
			intToSymbol.put(new Integer(14), ProteinTools.pro());
			intToSymbol.put(new Integer(15), ProteinTools.ser());
			intToSymbol.put(new Integer(16), ProteinTools.thr());
			intToSymbol.put(new Integer(17), ProteinTools.trp());
			intToSymbol.put(new Integer(18), ProteinTools.tyr());
			intToSymbol.put(new Integer(19), ProteinTools.val());
			intToSymbol.put(new Integer(20), x());
		}
		return intToSymbol.get(new Integer(res));
	}

	/**
	 * Main entry point for some other utilities.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		if (args.length > 0 && args[0].equals("-q3")) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						System.in));
				System.out.print("Assignment: ");
				String sequence = br.readLine();
				// '-' becomes 'C' in both strings, so gaps are scored as coil.
				sequence = sequence.replace('-', 'C');
				System.out.print("Predicted:  ");
				String predicted = br.readLine();
				predicted = predicted.replace('-', 'C');
				double q3 = q3Score(createStructure(sequence),
						createStructure(predicted));
				double sov = sovScore(createStructure(sequence),
						createStructure(predicted));
				System.out.println("Q3 Score: " + q3);
				System.out.println("SOV Score: " + sov);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Converts the specified structure object to a character code. This is used,
	 * among other things, to add structure annotations. Prints a message and
	 * returns '\0' if an invalid structure is passed.
	 * 
	 * @param structure
	 * @return
	 */
	public static char convertStructureToChar(Symbol structure) {
		if (structureToChar == null) {
			structureToChar = new HashMap<Symbol, Character>();
			StructureTools structureTools = new StructureTools();

			structureToChar.put(structureTools.getH(), new Character(HELIX_CHAR));
			structureToChar
					.put(structureTools.getE(), new Character(STRAND_CHAR));
			structureToChar.put(structureTools.getC(), new Character(
					COIL_CHAR));
			structureToChar.put(structureTools.getStructure().getGapSymbol(),
					new Character(GAP_CHAR));
			structureToChar.put(AlphabetManager.getGapSymbol(), new Character(
					GAP_CHAR));
			structureToChar.put(x(), new Character('X'));
		}
		Object o = structureToChar.get(structure);
		if (o == null) {
			System.out.println("Invalid structure conversion to character"
					+ ((BasisSymbol) structure).getName());
			new Exception().printStackTrace();
			// An unknown symbol prints a stack trace and returns '\0' rather than throwing.
			return 0;
		}
		return ((Character) o).charValue();
	}

	/**
	 * Remove all gaps from a sequence and return the new sequence.
	 */
	public static Sequence ungapSequence(Sequence seq) {
		assert !(seq instanceof StructureAnnotatedSequence) : "Can't pass in a structure annotated sequence!";
		// Check to see if it contains gap symbols
		Symbol s;
		Symbol gapSymbol = seq.getAlphabet().getGapSymbol();
		// The array is sized to the full length, and only the first index entries are used. The
		// result is always in the protein alphabet, keeping the name and annotation, with an empty
		// URN.
		Symbol[] symbols = new Symbol[seq.length()];
		int index = 0;
		Iterator it = seq.iterator();
		while (it.hasNext()) {
			s = (Symbol) it.next();
			if (!s.equals(AlphabetManager.getGapSymbol())
					&& !s.equals(gapSymbol)) {
				symbols[index++] = s;
			}
		}

		return new SimpleSequence(new SimpleSymbolList(symbols, index,
				ProteinTools.getAlphabet()), "", seq.getName(), seq
				.getAnnotation());
	}

	/**
	 * A helper construct. Converts a gapped sequence into an equivalent
	 * ungapped sequence and sets gaps in the new sequence. The new sequence is
	 * then returned.
	 */
	public static GappedSequence createGappedSequence(Sequence gappedSequence) {

		SimpleGappedSequence newGappedSequence = new SimpleGappedSequence(
				ungapSequence(gappedSequence));
		// j is the 1-based position in the ungapped source where the next gap goes, and it
		// advances only past residues. For "A-B", the gap is added at 2, which rebuilds A-B.
		int j = 1;
		for (int i = 1; i <= gappedSequence.length(); i++) {
			if (gappedSequence.symbolAt(i).equals(
					gappedSequence.getAlphabet().getGapSymbol())) {
				try {
					newGappedSequence.addGapInSource(j);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			} else {
				j++;
			}
		}

		// Only the alphabet's own gap symbol is reinserted, while ungapSequence also drops
		// AlphabetManager's gap. Any difference surfaces here as a length mismatch.
		if (gappedSequence.length() != newGappedSequence.length()) {
			throw new IllegalStateException(
					"New gapped sequence doesn't match (Old = "
							+ gappedSequence.length() + ", new = "
							+ newGappedSequence.length());
		}
		return newGappedSequence;
	}

	/**
	 * This method is used to choose alignments based off of sequence similarity
	 * thresholds. If an alignment sequence falls outside of the prescribed
	 * thresholds, it will be removed from the list of alignments. The list is
	 * then randomly trimmed to the configured number of alignments.
	 * 
	 * @param querySequence
	 * @param alignments
	 * @param ppshMap
	 * @param minThreshold
	 * @param maxThreshold
	 */
	@SuppressWarnings("unchecked")
	public static void chooseAlignments(Sequence querySequence,
			List<? extends Sequence> alignments,
			Map<String, Map<String, Double>> ppshMap, float minThreshold,
			float maxThreshold) {
		assert ppshMap != null : "PPSH Map is null!";

		String numAlignments = Config.getConfig().getStringValue(
				"num_alignments");

		ArrayList sequencesForDeletion = new ArrayList();

		int alignmentCount = alignments.size();
		double ppsh;
		Map<String, Double> ppshRow;
		for (int i = 0; i < alignments.size(); i++) {
			Sequence sequence1 = alignments.get(i);
			// A sequence already marked for deletion is not used as the reference for later
			// comparisons.
			if (!sequencesForDeletion.contains(sequence1)) {
				for (int j = i + 1; j < alignments.size(); j++) {
					Sequence sequence2 = alignments.get(j);
					// Pairs are skipped when both entries are the same object, share a name, or
					// the second is the query. The query is never marked for deletion here.
					if (sequence1 != sequence2
							&& !sequence1.getName()
									.equals(sequence2.getName())
							&& sequence2 != querySequence
							&& !sequence2.getName().equals(
									querySequence.getName())) {
						// Get the PPSH values for the sequences
						ppshRow = ppshMap.get(sequence1.getName());
						if (ppshRow != null
								&& ppshRow.get(sequence2.getName()) != null) {
							ppsh = ppshRow.get(sequence2.getName()).doubleValue();
						} else {
							// A pair with no PPSH entry in either lookup leaves both sequences
							// kept.
							continue;
						}

						// The thresholds are inclusive: a PPSH exactly equal to min or max keeps
						// the sequence. Only the later sequence of a pair is marked, so the
						// earlier one survives.
						if (ppsh > maxThreshold || ppsh < minThreshold) {
							sequencesForDeletion.add(sequence2);
							if (verbose) {
								System.out.println("Deleting "
										+ sequence2.getName()
										+ ", similarity to "
										+ sequence1.getName() + " = " + ppsh);
							}
						}
					}
				}
			}
		}

		/* Remove those sequences */
		Sequence s;
		Object o;
		for (Iterator it = sequencesForDeletion.iterator(); it.hasNext();) {
			s = (Sequence) it.next();
			for (Iterator i = alignments.iterator(); i.hasNext();) {
				o = i.next();
				// Removal is by identity, one match per marked entry. A sequence marked twice is
				// removed once, and the second search finds nothing.
				if (o == s) {
					i.remove();
					if (verbose) {
						System.out.println("Deleting " + s.getName());
					}
					break;
				}
			}
		}

		// num_alignments is read from Config as text. A value that isn't an integer makes
		// Integer.valueOf throw NumberFormatException.
		chooseAlignments(querySequence, alignments, Integer
				.valueOf(numAlignments).intValue());

		int numRemoved = alignmentCount - alignments.size();
		if (verbose) {
			System.out.println("Removed " + numRemoved + " alignments");
		}
	}

	/**
	 * Randomly removes alignments, never the query sequence, until at most
	 * numToKeep remain.
	 * 
	 * @param querySequence
	 * @param alignments
	 * @param numToKeep
	 */
	public static void chooseAlignments(final Sequence querySequence,
			List<? extends Sequence> alignments, int numToKeep) {
		// Determine the random selection criteria
		double cutoff = 0.0d;
		// The cutoff is fixed from the size before trimming. Each pass removes every non-query
		// sequence with that probability, which averages about one removal per pass, and passes
		// repeat until at most numToKeep remain.
		if (alignments.size() != 0) {
			cutoff = 1.0d / alignments.size();
		}

		int i;
		// numToKeep must be at least the number of sequences named like the query or "QUERY".
		// Those are never removed, so otherwise this loop cannot finish.
		while (alignments.size() > numToKeep) {
			// Iterate through the list and randomly delete entries
			Sequence sequence;
			i = 0;
			for (Iterator<? extends Sequence> it = alignments.iterator(); it.hasNext();) {
				sequence = it.next();
				// Don't ever remove the query sequence
				if (sequence.getName().equals(querySequence.getName())
						|| sequence.getName().equals("QUERY")) {
				} else {
					if (Math.random() < cutoff) {
						it.remove();
					}

					// Stops mid-pass as soon as the target is met, so no more entries are dropped
					// than needed.
					if (alignments.size() <= numToKeep) {
						// We've selected enough alignments
						break;
					}
				}
				i++;
			}
		}
	}

	/**
	 * Function to choose alignments based on PPSH thresolds. A new alignment
	 * will be returned.
	 * 
	 * @see chooseAlignments
	 * 
	 * @param sequence
	 * @param alignment
	 * @param ppshMap
	 * @param minThreshold
	 * @param maxThreshold
	 * @return
	 */
	public static Alignment chooseAlignments(Sequence sequence,
			Alignment alignment, Map<String, Map<String, Double>> ppshMap,
			float minThreshold, float maxThreshold) {
		List<Sequence> alignments = new ArrayList<Sequence>();
		for (Iterator it = alignment.symbolListIterator(); it.hasNext();) {
			alignments.add((Sequence) it.next());
		}

		chooseAlignments(sequence, alignments, ppshMap, minThreshold, maxThreshold);
		// Rebuilding the alignment keyed by name means sequences sharing a name collapse to the
		// last one put.
		HashMap<String, SymbolList> sequenceCollection = new HashMap<String, SymbolList>();
		for (Sequence key : alignments) {
			sequenceCollection.put(key.getName(), key);
		}
		return new SimpleAlignment(sequenceCollection);
	}

	/**
	 * Helper construct to create an alignment out of a list of sequences.
	 * 
	 * @param sequences
	 * @return
	 */
	public static Alignment createAlignment(List<GappedSequence> sequences) {
		// Keyed by name; a later sequence with a duplicate name replaces the earlier one.
		HashMap<String, SymbolList> sequenceCollection = new HashMap<String, SymbolList>();
		for (GappedSequence key : sequences) {
			sequenceCollection.put(key.getName(), key);
		}

		return new SimpleAlignment(sequenceCollection);
	}

	/**
	 * Private helper function that randomly trims the alignment to numToKeep
	 * sequences and returns it as a new alignment.
	 * 
	 * @param sequence
	 * @param alignment
	 * @param numToKeep
	 * @return
	 */
	private static Alignment chooseAlignments(Sequence sequence,
			Alignment alignment, Integer numToKeep) {

		List<Sequence> alignments = (List) alignment.toList();

		chooseAlignments(sequence, alignments, numToKeep.intValue());

		HashMap<String, SymbolList> sequenceCollection = new HashMap<String, SymbolList>();
		for (Sequence key : alignments) {
			sequenceCollection.put(key.getName(), key);
		}
		return new SimpleAlignment(sequenceCollection);
	}

	/**
	 * Mark the structure annotation as a gap wherever the residue is 'X' and
	 * return the sequence.
	 */
	public static Sequence cleanSequence(StructureAnnotatedSequence sequence) {

		String seqStr = sequence.seqString();
		char[] structString = sequence.getStructureAnnotation().seqString()
				.toCharArray();

		// Relies on the structure annotation being at least as long as the residue string,
		// position for position.
		for (int i = 0; i < seqStr.length(); i++) {
			if (seqStr.charAt(i) == 'X') {
				structString[i] = GAP_CHAR;
			}
		}

		sequence.setStructureAnnotation(new SimpleGappedSymbolList(
				createStructure(new String(structString))));
		return sequence;
	}

	/**
	 * Standardize a sequence string: upper case, without whitespace. This is
	 * to standardize the sequence directly after reading in the Fasta file.
	 * 
	 * @param seqStr
	 * @return
	 */
	public static String cleanSequence(String seqStr) {
		if (seqStr == null)
			return null;

		// Convert sequence to upper case
		seqStr = seqStr.toUpperCase();

		// Remove whitespace
		seqStr = seqStr.replaceAll("\\s", "");
		// Remove spaces between the amino acids
		seqStr = seqStr.replaceAll(" ", "");

		// Reject a lone non-word character, digit or non-standard residue
		if (seqStr.matches("\\W|\\d|[JZOBUXa-z]")) {
			return null;
		}

		return seqStr;
	}

	/**
	 * Psi Pred files may contain other secondary structure predictions. This
	 * method parses through to find PHD predictions. Otherwise it should return
	 * a structure string.
	 * 
	 * @param s
	 * @return
	 */
	public static SymbolList parsePHD(String s) {
		String[] lines = s.split("\\n");
		String structure = "";
		int j = 0;

		for (String line : lines) {
			// Lines before the first one containing "AA  |" are skipped. If no such line exists,
			// nothing is collected and an empty structure results.
			if (line.contains("AA  |")) {
				break;
			}
			j++;
		}

		for (int i = j; i < lines.length; i++) {
			if (lines[i].contains("  PHD")) {
				// The PHD label and bars are stripped, and any whitespace left is read as coil.
				lines[i] = lines[i].replaceAll("\\s*PHD\\s*\\|", "");
				lines[i] = lines[i].replaceAll("\\|\\s*", "");
				lines[i] = lines[i].replaceAll("\\s", "C");
				structure += lines[i];
			}
			// Only a line exactly equal to "END" stops the scan.
			if (lines[i].equals("END"))
				break;
		}

		return createStructure(cleanSequence(structure));
	}

	/**
	 * Boolean check to see is a character is used to indicate a gap.
	 * 
	 * @param c
	 * @return
	 */
	public static boolean isGap(char c) {
		return c == '-' || c == '~';
	}

	/**
	 * Boolean check to see if this is a gap symbol
	 * 
	 * @param symbol
	 * @return
	 */
	public static boolean isGap(Symbol symbol) {
		// Besides the shared gap symbol, any symbol named "gap" or "nothing", in any case, counts
		// as a gap, and so does an alphabet's own gap ("[]", the '-' of a gapped sequence).
		return symbol.equals(AlphabetManager.getGapSymbol())
				|| symbol.getName().toUpperCase().equals("GAP") || symbol.getName().equals("[]")
				|| symbol.getName().toLowerCase().equals("nothing");
	}

	/**
	 * Parse a fasta file and return a list of sequences.
	 */
	public static List<Sequence> parseFasta(File f) throws IOException,
			BioException {
		FileReader reader = new FileReader(f);
		try {
			return parseFasta(reader);
		} finally {
			reader.close();
		}
	}

	public static List<Sequence> parseFasta(Reader f) throws IOException,
			BioException {
		BufferedReader bufferedReader = new BufferedReader(f);
		SymbolTokenization tokenization = ProteinTools.getAlphabet()
				.getTokenization("token");

		List<Sequence> sequences = new ArrayList<Sequence>();
		StringBuilder buffer = null;
		// If the input has no '>' line, the random ID serves as the header. buildSequence drops
		// its first character, so six digits become five.
		String line, header = getRandomID(), sequenceName = "";

		int READ_AHEAD_LIMIT = 10000;

		while ((line = bufferedReader.readLine()) != null) {
			buffer = new StringBuilder();

			// Skip past any blank lines
			while (line.equals("") && ((line = bufferedReader.readLine()) != null))
				;
			if (line != null)
				if (line.startsWith(">")) {
					// For headers longer than seven characters, only the first seven characters,
					// including '>', become the ID. For example, ">ABC123 kinase" gives the ID
					// "ABC123", and the full text after '>' becomes sequence_name.
					if (line.length() > 7) {
						// This is a valid header
						sequenceName = line.substring(1);
						// Some sequences have unofficial names (like names and
						// id's)
						header = line.substring(0, 7);
					} else {
						// This may be a gi or id tag
						sequenceName = line.substring(1);
						header = line;
					}
				} else {
					buffer.append(line);
				}

			bufferedReader.mark(READ_AHEAD_LIMIT);
			while ((line = bufferedReader.readLine()) != null) {
				// A mark is set after the first line and after every sequence line. On the next
				// '>' line, reset rewinds to just after the last line read before it, so the outer
				// readLine reads that header again.
				if (line.startsWith(">")) {
					// We're at a new annotation. Move the reset position back
					// so that the next time we read a line, we get this '>'
					// symbol
					bufferedReader.reset();
					// And break out of here
					sequences.add(buildSequence(buffer.toString(), tokenization,
							sequenceName, header));
					break;
				} else {
					// Normal line. Append it and mark this position
					buffer.append(line);
					// BufferedReader may refuse to reset once more than READ_AHEAD_LIMIT
					// characters have been read past the mark. A single header line longer than
					// 10000 characters therefore breaks the rewind.
					bufferedReader.mark(READ_AHEAD_LIMIT);
				}
			}
		}

		assert buffer != null;
		sequences.add(buildSequence(buffer.toString(), tokenization,
				sequenceName, header));
		return sequences;
	}

	private static SimpleSequence buildSequence(String buffer,
			SymbolTokenization tokenization, String sequenceName, String header)
			throws IllegalSymbolException {
		// Clean up the buffer and create a sequence object representing this
		String seqStr = cleanSequence(buffer.toString());
		SimpleSymbolList newList = new SimpleSymbolList(tokenization, seqStr);
		Annotation annotation = new SimpleAnnotation();
		try {
			annotation.setProperty("sequence_name", sequenceName);
		} catch (ChangeVetoException e) {
			e.printStackTrace();
		}
		// The sequence name is the header without its leading '>', the URN is empty, and the name
		// part from the header line is kept as the "sequence_name" annotation.
		return new SimpleSequence(newList, "", header.substring(1), annotation);
	}

	/**
	 * Returns a random 6-digit string intended to be used to uniquely
	 * distinguish and identify sequences within the current application.
	 * 
	 * @return
	 */
	private static String getRandomString() {
		return String.valueOf(Math.random()).replaceAll("\\.", "")
				.substring(0, 6);
	}

	/**
	 * Convenience construct that returns the result of `getRandomString()` of
	 * the like.
	 * 
	 * @return
	 */
	private static String getRandomID() {
		return getRandomString();
	}

	/**
	 * Load the alternate alphabet. Throws a BioError if something goes awry.
	 */
	public static void loadDavesAlphabet() {
		try {
			InputStream alphabetStream = ClassTools.getClassLoader(
					AlphabetManager.class).getResourceAsStream(
					"edu/pribelia/proteus/util/DavesAlphabet.xml");
			if (alphabetStream == null)
				throw new BioError("Couldn't locate DavesAlphabet.xml.");

			InputSource is = new InputSource(alphabetStream);
			AlphabetManager.loadAlphabets(is);
		} catch (Exception e) {
			throw new BioError("Unable to initialize AlphabetManager", e);
		}
	}

	/**
	 * Reduce an alignment by removing redundant gaps. This reduces the size of
	 * the alignment before it is rendered. Returns a new alignment.
	 */
	public static Alignment reduceAlignment(Alignment alignment) {
		// Duplicate the list so that we don't change the original
		alignment = ProteusTools.cloneAlignment(alignment);

		// index is the column being checked in the alignment as it shrinks. It advances only when
		// a column is kept, because removing a gap shifts the next column into the same index.
		int index = 1;
		for (int i = 1, n = alignment.length(); i <= n; i++) {
			boolean commonGap = true;
			// Check to see if every sequence has a gap in this position
			for (Iterator it = alignment.symbolListIterator(); it.hasNext();) {
				GappedSequence sequence = (GappedSequence) it.next();
				// subStr is 1-based and inclusive, so this reads a single character. Both '-' and
				// '~' count as a gap.
				if (!ProteusTools.isGap(sequence.subStr(index, index)
						.charAt(0))) {
					commonGap = false;
					break;
				}
			}
			try {
				if (commonGap) {
					// We have a common gap. Remove it.
					for (Iterator it = alignment.symbolListIterator(); it
							.hasNext();) {
						GappedSequence sequence = (GappedSequence) it.next();
						// Remove the gap
						sequence.removeGap(index);
					}
				} else {
					index++;
				}
			} catch (IllegalSymbolException e) {
				e.printStackTrace();
			}
		}

		return alignment;
	}

	/**
	 * Duplicate an alignment. This returns a new copy of the alignment and all
	 * contains sequences. It isn't very efficient.
	 */
	public static Alignment cloneAlignment(Alignment alignment) {
		Map<String, SymbolList> map = new HashMap<String, SymbolList>();
		for (Iterator it = alignment.symbolListIterator(); it.hasNext();) {
			GappedSequence sequence = (GappedSequence) it.next();
			String protein;
			try {
				protein = sequence.seqString();
				// Gaps in a gap sequence are given the gap symbol "~"
				protein = protein.replace('~', '-');
				GappedSequence gappedSeq = ProteinTools
						.createGappedProteinSequence(protein, sequence.getName());

				map.put(sequence.getName(), gappedSeq);
			} catch (IllegalSymbolException e) {
				e.printStackTrace();
			}
		}
		return new SimpleAlignment(map);
	}

}
