/*
 * Keeps an aligned protein sequence with gaps together with a per-residue structure annotation
 * that has gaps in the same columns, so column i of the sequence and column i of the structure
 * line up. The constructors and the createGappedStructure methods wrap an ungapped structure in a
 * SimpleGappedSymbolList. They walk the gapped sequence and insert a structure gap wherever the
 * sequence has one, then throw IllegalStateException if the two lengths still differ. The static
 * createUngappedStructure helpers and getUngappedSequence go the other way, dropping gap columns
 * to rebuild an ungapped structure, and scores too, for a template. The comparison methods read
 * two such objects column by column and expect both to come from the same alignment.
 */
package edu.pribelia.proteus.sequence;

import edu.pribelia.proteus.program.transsec.PredictionScore;
import edu.pribelia.proteus.util.ProteusTools;

import java.util.Arrays;
import java.util.Iterator;

import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleGappedSequence;
import org.biojava.bio.seq.impl.SimpleSequenceFactory;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.GappedSymbolList;
import org.biojava.bio.symbol.SimpleGappedSymbolList;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * Represents a sequence with gaps and a structure to the corresponding residues.<br/>
 * The gapped structure is a {@link org.biojava.bio.symbol.GappedSymbolList} of {@link StructureTools} elements.
 *
 * @see ProteusTools#isGap
 */
public class GappedStructureAnnotatedSequence extends SimpleGappedSequence {


	/**
	 * Gapped structure that is replaced wholesale by each create method and by the setter; it
	 * stays null when the object was built from a plain Sequence, and toString prints null in that
	 * case.
	 */
	private GappedSymbolList structureAnnotation;

	/**
	 * The structure is built only if the runtime type is StructureAnnotatedSequence; otherwise
	 * callers must set one before using getStructureAnnotation-based methods such as
	 * residuesOverlapping, percentIdentity or getUngappedSequence.
	 */
	public GappedStructureAnnotatedSequence(Sequence sequence) {
		super(sequence);

		if (sequence instanceof StructureAnnotatedSequence)
			createGappedStructure( (StructureAnnotatedSequence) sequence);
	}


	public GappedStructureAnnotatedSequence(StructureAnnotatedSequence sequence) {
		super(sequence);
		createGappedStructure(sequence);
	}

	public void setStructureAnnotation(GappedSymbolList structureAnnotation) {
		// The check is against the length of the source symbol list underneath the gaps, not
		// against the gapped length().
		if (structureAnnotation.length() != getSourceSymbolList().length()) {
			throw new IllegalArgumentException("Passed in a structure that is not the same length as the sequence - use createGappedStructure() instead (" + structureAnnotation.length() + " != " + getSourceSymbolList().length() + " Name = " + getName() + ")");
		}
		this.structureAnnotation = structureAnnotation;
	}

	public GappedSymbolList getStructureAnnotation() {
		return structureAnnotation;
	}


	/**
	 * Take an ungapped structure and create a full length structure (with gaps) using the original sequence as a template.<br/>
	 * Gaps are copied to the structure at equivalent position as in the original sequence.
	 * @param ungappedStructureAnnotation structure to add gaps to (<strong>length needs to be the same as the ungapped original sequence</strong>)
	 * @see #getStructureAnnotation()
	 */

	public void createGappedStructure(SymbolList ungappedStructureAnnotation) {

		this.structureAnnotation = new SimpleGappedSymbolList(ungappedStructureAnnotation);

		seqString();

		// j is the 1-based position, in the ungapped structure, of the next residue; a gap column
		// inserts a gap before that residue. Trace for sequence "A-C" with structure "HE": i=1 'A'
		// moves j to 2, i=2 is a gap so addGapInSource(2) gives "H-E", and i=3 moves j to 3,
		// giving a length of 3 that matches.
		int j = 1;
		for (int i = 1; i <= length(); i++) {

			// Gaps are recognised through ProteusTools.isGap here, while the
			// StructureAnnotatedSequence overload compares against the alphabet's gap symbol only.
			if (ProteusTools.isGap(this.symbolAt(i))) {
				try {
					structureAnnotation.addGapInSource(j);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			} else {
				j++;
			}
		}
		// sanity check
		if (structureAnnotation.length() != this.length()) {
			// A mismatch means the ungapped structure length differed from the number of non-gap
			// residues; both strings are dumped to standard output before the exception is thrown.
			System.out.println("Structure does not match sequence (Structure = " + structureAnnotation.length() + ", sequence = " + this.length());
			System.out.println("This:  " + this.getName() + " " + this.seqString());
			System.out.println("Struct:      " + structureAnnotation.seqString());
			System.out.println("Ungapped:      " + ungappedStructureAnnotation.seqString());
			throw new IllegalStateException("Structure does not match sequence (Structure = " + structureAnnotation.length() + ", sequence = " + this.length());
		}
	}

	/**
	 * Same gap-copying walk as the SymbolList overload, but the ungapped structure is taken from
	 * the given sequence and a column counts as a gap only if it equals this alphabet's gap
	 * symbol.
	 */
	public void createGappedStructure(StructureAnnotatedSequence structuredSequence) {
		SymbolList ungappedStructureAnnotation = structuredSequence.getStructureAnnotation();
		this.structureAnnotation = new SimpleGappedSymbolList(ungappedStructureAnnotation);

		int j = 1;
		for (int i = 1; i <= length(); i++) {
			Symbol symbol = this.symbolAt(i);
			if (symbol.equals(this.getAlphabet().getGapSymbol())) {
				try {
					structureAnnotation.addGapInSource(j);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			} else {
				j++;
			}
		}
		// sanity check
		if (structureAnnotation.length() != this.length()) {
			System.out.println("Structure does not match sequence (Structure = " + structureAnnotation.length() + ", sequence = " + this.length());
			System.out.println("This:  " + this.getName() + " " + this.seqString());
			System.out.println("Struct:      " + structureAnnotation.seqString());
			System.out.println("Ungapped:      " + structuredSequence.seqString());
			System.out.println("Ungapped:      " + ungappedStructureAnnotation.seqString());
			throw new IllegalStateException("Structure does not match sequence (Structure = " + structureAnnotation.length() + ", sequence = " + this.length());
		}
	}


	/**
	 * Build an ungapped structure for <code>template</code> by keeping the structure symbols at the
	 * non-gap positions of <code>structure</code>.
	 */
	public static StructureAnnotatedSequence createUngappedStructure(Sequence template, StructureAnnotatedSequence structure) {

		// Walks the gapped sequence and its structure in parallel and copies the structure symbol
		// of every non-gap column into the next free slot of an array sized to the template. For
		// sequence "A-C" with structure "H-E", the result is [H, E]. The template must be at least
		// as long as the number of non-gap residues, or the array write throws
		// ArrayIndexOutOfBoundsException.
		SymbolList structureSymList = structure.getStructureAnnotation();

		StructureAnnotatedSequence result = null;

		Symbol[] symbolList = new Symbol[template.length()];
		Iterator seqIt = structure.iterator();
		Iterator structIt = structureSymList.iterator();
		int seqIndex = 1;
		int structIndex = 1;
		Symbol structSymbol;
		Symbol seqSymbol;
		// Stops at the end of whichever of the sequence or the structure is shorter.
		while (structIt.hasNext() && seqIt.hasNext()) {
			structSymbol = (Symbol) structIt.next();
			seqSymbol = (Symbol) seqIt.next();
			if (!seqSymbol.equals(structure.getAlphabet().getGapSymbol())) {
				symbolList[(seqIndex - 1)] = structSymbol;
				seqIndex++;
			}

			structIndex++;
		}

		result = new StructureAnnotatedSequence(template);
		// The rebuilt structure uses the StructureTools structure alphabet, whatever alphabet the
		// source structure had.
		SimpleSymbolList newList = new SimpleSymbolList(symbolList, symbolList.length, new StructureTools().getStructure());
		result.setStructureAnnotation(newList);
		return result;
	}

	/**
	 * Like the StructureAnnotatedSequence overload, but it also treats the AlphabetManager default
	 * gap symbol as a gap and carries scores across. structIndex is the 1-based gapped column, so
	 * getScore(structIndex) reads the score of the same column whose structure symbol is being
	 * copied; getScore substitutes a default PredictionScore for null entries.
	 */
	public static ScoreAnnotatedSequence createUngappedStructure(Sequence template, ScoreAnnotatedSequence structure) {
		SymbolList structureSymList = structure.getStructureAnnotation();
		PredictionScore[] score = new PredictionScore[template.length()];

		ScoreAnnotatedSequence result = null;
		Symbol[] symbolList = new Symbol[template.length()];

		Iterator seqIt = structure.iterator();
		Iterator structIt = structureSymList.iterator();
		int seqIndex = 1;
		int structIndex = 1;
		Symbol structSymbol;
		Symbol seqSymbol;
		while (structIt.hasNext() && seqIt.hasNext()) {
			structSymbol = (Symbol) structIt.next();
			seqSymbol = (Symbol) seqIt.next();

			if (!seqSymbol.equals(structure.getAlphabet().getGapSymbol()) && !seqSymbol.equals(AlphabetManager.getGapSymbol())) {
				symbolList[(seqIndex - 1)] = structSymbol;
				score[(seqIndex - 1)] = structure.getScore(structIndex);
				seqIndex++;
			}

			structIndex++;
		}

		result = new ScoreAnnotatedSequence(template);
		result.setScores(score);
		SimpleSymbolList newList = new SimpleSymbolList(symbolList, symbolList.length, new StructureTools().getStructure());
		result.setStructureAnnotation(newList);
		return result;
	}


	/**
	 * Remove all the gaps from the sequence
	 * @param sequence sequence to remove gaps from
	 * @return a new sequence without gaps
	 */
	public static Sequence removeGaps(Sequence sequence) {
		// Only '-' characters are removed before the string is re-tokenized with the protein
		// alphabet's "token" tokenization; any other character that is not a valid protein token
		// makes tokenization fail with the IllegalArgumentException below.
		String seqStr = sequence.seqString();
		seqStr = seqStr.replaceAll("-", "");
		SymbolTokenization tokenization = null;
		SymbolList newList = null;
		try {
			tokenization = ProteinTools.getAlphabet().getTokenization("token");
			newList = new SimpleSymbolList(tokenization, seqStr);
		} catch (BioException e) {
			throw new IllegalArgumentException("Sequence cannot be tokenized as protein: " + sequence.getName(), e);
		}
		// The result is a plain BioJava SimpleSequence with an empty URN that keeps the name and
		// the annotation object of the input.
		return new org.biojava.bio.seq.impl.SimpleSequence(newList, "", sequence.getName(), sequence.getAnnotation());
	}


	@Override
	public String toString() {
		// The structure is shown upper-cased, or as "null" when none has been set.
		return "ID = " + getName() + "\nsequence  = " + seqString() + "\nstructure = " + (structureAnnotation == null ? null : structureAnnotation.seqString().toUpperCase());

	}


	/**
	 * Get first non-gapped element
	 * @return first element that is not a gap, or the length if none is found
	 */
	public int firstNonGap() {

		// A position counts as a residue only if it matches none of the three gap symbols and its
		// character is not 'X'. For "--AC" this returns 3. The loop stops before the last
		// position, so a match there, or no match at all as in "----", gives length(), here 4.
		Symbol gapSymbol = getAlphabet().getGapSymbol();
		Symbol structureGap = new StructureTools().getStructure().getGapSymbol();
		Symbol defaultGap = AlphabetManager.getGapSymbol();

		String seqStr = seqString();

		// beginning
		for (int i = 1; i < length(); i++) {
			if (!symbolAt(i).equals(gapSymbol) && !symbolAt(i).equals(structureGap) && !symbolAt(i).equals(defaultGap)
					&& seqStr.charAt(i - 1) != 'X') {
				return i;
			}
		}

		return length();

	}

	/**
	 * Get last non-gapped element
	 * @return last element that is not a gap or 0 if the whole sequence is made of gaps
	 */
	public int lastNonGap() {
		// Scans every position with the same four tests as firstNonGap and keeps the last hit:
		// "-AC-" gives 3, and all gaps or 'X' gives 0.
		int thisLastNonGap = 0;
		Symbol gapSymbol = getAlphabet().getGapSymbol();
		Symbol structureGap = new StructureTools().getStructure().getGapSymbol();
		Symbol defaultGap = AlphabetManager.getGapSymbol();
		String seqString = seqString();
		for (int i = 1; i <= length(); i++) {
			if (!symbolAt(i).equals(gapSymbol) && !symbolAt(i).equals(structureGap) && !symbolAt(i).equals(defaultGap) && seqString.charAt(i - 1) != 'X') {
				thisLastNonGap = i;
			}
		}
		return thisLastNonGap;
	}

	/**
	 * Number of positions at which both structures have a non-gap character.
	 * If one structure has a character and its counterpart has a gap at the same position then it is not counted as
	 * overlapping.<br/>
	 * This should only be used with GappedStructureAnnotatedSequence objects with the same template - no verification happens.
	 * @param comparedHomoSequence homolog protein to compare sequences with
	 * @return number of residues overlapping
	 */
	public int residuesOverlapping(GappedStructureAnnotatedSequence comparedHomoSequence) {

		// Compares the two structure strings character by character over the shorter length. For
		// "H-EC" against "HH-C", columns 1 and 4 both lack '-', so the result is 2.
		String homologString = comparedHomoSequence.getStructureAnnotation().seqString();
		String queryString = getStructureAnnotation().seqString();
		int residues = 0;
		for (int i = 0; i < homologString.length() && i < queryString.length(); i++)
			if (homologString.charAt(i) != '-' && queryString.charAt(i) != '-')
				residues++;
		return residues;
	}


	public boolean overlaps(GappedStructureAnnotatedSequence comparedHomoSequence) {
		return overlaps(comparedHomoSequence, 0);
	}

	/**
	 * Checks whether the non-gap region of this sequence overlaps the non-gap region of
	 * <code>comparedHomoSequence</code>, with the bounds shifted by <code>allowableOverlap</code>.
	 */
	public boolean overlaps(GappedStructureAnnotatedSequence comparedHomoSequence, int allowableOverlap) {

		// 0 means not found yet, because positions are 1-based; a sequence made only of gaps
		// leaves both of its bounds at 0.
		int thisFirstNonGap = 0;
		int thisLastNonGap = 0;
		int otherFirstNonGap = 0;
		int otherLastNonGap = 0;

		// The assertion runs only with assertions enabled; the loop bound below uses the shorter
		// length either way.
		assert this.length() == comparedHomoSequence.length() : "Testing overlapping on non-equal-length sequences";

		Symbol gapSymbol = getAlphabet().getGapSymbol();
		Symbol structureGap = new StructureTools().getStructure().getGapSymbol();
		// find first and last non gaps in this vs. other
		for (int i = 1; i <= Math.min(this.length(), comparedHomoSequence.length()); i++) {
			// Unlike firstNonGap, only the alphabet gap and the structure gap are tested here, not
			// the default gap symbol or 'X'.
			if (!symbolAt(i).equals(gapSymbol) && !symbolAt(i).equals(structureGap)) {
				if (thisFirstNonGap == 0)
					thisFirstNonGap = i;
				thisLastNonGap = i;
			}

			if (!comparedHomoSequence.symbolAt(i).equals(gapSymbol) && !comparedHomoSequence.symbolAt(i).equals(structureGap)) {
				if (otherFirstNonGap == 0)
					otherFirstNonGap = i;
				otherLastNonGap = i;
			}
		}

		// The spans are treated as disjoint if this one starts after the other ends, or ends
		// before the other starts, with allowableOverlap added to this sequence's bound. With this
		// spanning 10..20 and the other 1..8, an allowableOverlap of 0 gives 10 > 8, so false;
		// with -3, 7 > 8 and 17 < 1 both fail, so true.
		if (thisFirstNonGap + allowableOverlap > otherLastNonGap) {
			System.out.println(String.format("%s's first gap (%d) after %s's last gap (%d)", this.getName(), thisFirstNonGap, comparedHomoSequence.getName(), otherLastNonGap));
			return false;
		}

		if (thisLastNonGap + allowableOverlap < otherFirstNonGap) {
			System.out.println(String.format("%s's first gap (%d) after %s's last gap (%d)", this.getName(), thisLastNonGap, comparedHomoSequence.getName(), otherFirstNonGap));
			return false;
		}
		return true;
	}


	/**
	 * Number of residues for both sequence that do NOT overlap<br/>
	 * This is informative as a measure of how they don't fit.
	 * @see #overlaps(GappedStructureAnnotatedSequence)
	 */
	public int residuesNotOverlapping(GappedStructureAnnotatedSequence comparedHomoSequence) {
		// Gapped length minus the count of shared non-gap structure columns; for length 4 and 2
		// shared columns this returns 2.
		return length() - residuesOverlapping(comparedHomoSequence);
	}


	/**
	 * Counts columns where the two structure strings hold the same character, so two gaps also
	 * match. "H-EC" against "HH-C" gives 2, from columns 1 and 4, and the raw count is returned.
	 */
	public int percentIdentity(GappedStructureAnnotatedSequence comparedHomoSequence) {
		String homologString = comparedHomoSequence.getStructureAnnotation().seqString();
		String queryString = this.getStructureAnnotation().seqString();
		int residues = 0;
		for (int i = 0; i < homologString.length() && i < queryString.length(); i++)
			if (homologString.charAt(i) == queryString.charAt(i))
				residues++;
		return residues;
	}


	/**
	 * For a sequence that is a fragment of structuredSequence, gaps written as '-' or '~' are
	 * removed and the first five residues are located in the full ungapped sequence. The structure
	 * is then sliced from that offset for the fragment's length, and gaps are re-inserted at every
	 * '-' or '~' column. Template "MKTAYIAK" with fragment "--AYIAK" gives prefix "AYIAK", start 3
	 * and structure characters 3 to 7. Both sequences need at least five residues, or substring
	 * throws StringIndexOutOfBoundsException.
	 */
	public void createGappedStructureToIncompleteSequence(StructureAnnotatedSequence structuredSequence) {
		String ungappedStructureAnnotation = structuredSequence.getStructureAnnotation().seqString();
		String ungappedTemplate = structuredSequence.seqString();
		String completePrefix = structuredSequence.seqString().substring(0, 5);

		String ungappedString = this.seqString();
		ungappedString = ungappedString.replace("-", "");
		ungappedString = ungappedString.replace("~", "");
		String incompletePrefix = ungappedString.substring(0, 5);

		// indexOf returns the first match, so a prefix that repeats in the template anchors at its
		// earliest occurrence.
		int start = ungappedTemplate.indexOf(incompletePrefix);

		if (start == -1)
			throw new IllegalArgumentException(String.format("%s \nis not a substring of \n%s", incompletePrefix, completePrefix));

		// If the fragment runs past the end of the template, this substring throws
		// StringIndexOutOfBoundsException.
		ungappedStructureAnnotation = ungappedStructureAnnotation.substring(start, start + ungappedString.length());
		this.structureAnnotation = new SimpleGappedSymbolList(ProteusTools.createStructure(ungappedStructureAnnotation));

		String thisGappedString = this.seqString();
		// j plays the same role as in createGappedStructure, while i here is a 0-based index into
		// the gapped string.
		int j = 1;
		char residue;
		for (int i = 0; i < this.length(); i++) {
			residue = thisGappedString.charAt(i);
			if (residue == '-' || residue == '~') {
				try {
					structureAnnotation.addGapInSource(j);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			} else
				j++;

		}

		// sanity check
		if (structureAnnotation.length() != this.length()) {
			System.out.println("Structure does not match sequence (Structure = "
					+ structureAnnotation.length() + ", sequence = "
					+ this.length());
			System.out.println("This:  " + this.getName() + " "
					+ this.seqString());
			System.out.println("Struct:      " + structureAnnotation.seqString());
			System.out.println("Ungapped:      "
					+ structuredSequence.seqString());
			System.out.println("Ungapped:      "
					+ ungappedStructureAnnotation);
			throw new IllegalStateException(
					"Structure does not match sequence (Structure = "
							+ structureAnnotation.length() + ", sequence = "
							+ this.length());
		}

	}


	public StructureAnnotatedSequence getUngappedSequence() {

		// Unwraps the sequence under the gaps, and goes one level further if that is itself
		// gapped, so the array below is sized to the residues only.
		SymbolList sequence = ((SymbolList) this.getSourceSymbolList());
		GappedSymbolList structure = this.getStructureAnnotation();
		if (sequence instanceof GappedSymbolList) {
			sequence = ((GappedSymbolList) sequence).getSourceSymbolList();
		}

		// first, create an array of the right size
		Symbol[] symbolList = new Symbol[sequence.length()];
		// Pre-filling with the gap symbol means any slot the copy loop does not reach reads as a
		// gap instead of null.
		Arrays.fill(symbolList, structure.getAlphabet().getGapSymbol());

		// figure out where to start
		Symbol structSymbol;
		int firstNonGap = 0;
		// Starts at the structure's own firstNonGap() and skips any symbol that is a gap or whose
		// name is "[]".
		for (int structIndex = structure.firstNonGap(); structIndex <= structure.length(); structIndex++) {
			structSymbol = (Symbol) structure.symbolAt(structIndex);
			if (!structSymbol.equals(structure.getAlphabet().getGapSymbol()) && !structSymbol.equals(AlphabetManager.getGapSymbol()) && !structSymbol.getName().equals("[]")) {
				firstNonGap = structIndex;
				break;
			}
		}

		// Writing starts at array slot firstNonGap - 1, not at 0. For structure "--HE",
		// firstNonGap is 3, so slots 3 and 4 receive H and E and slots 1 and 2 keep the gap fill.
		int seqIndex = firstNonGap;
		for (int structIndex = firstNonGap; structIndex <= structure.length(); structIndex++) {
			structSymbol = (Symbol) structure.symbolAt(structIndex);
			if (!structSymbol.equals(structure.getAlphabet().getGapSymbol()) && !structSymbol.equals(AlphabetManager.getGapSymbol()) && !structSymbol.getName().equals("[]")) {
				symbolList[(seqIndex - 1)] = structSymbol;
				seqIndex++;
			}
		}

		// The new sequence has an empty URN and keeps this object's name and annotation.
		Sequence ungappedSequence = new SimpleSequenceFactory().createSequence(sequence, "", this.getName(), this.getAnnotation());
		SimpleSymbolList structureList = new SimpleSymbolList(symbolList, symbolList.length, structure.getAlphabet());
		StructureAnnotatedSequence result = new StructureAnnotatedSequence(ungappedSequence, structureList);

		return result;
	}


}
