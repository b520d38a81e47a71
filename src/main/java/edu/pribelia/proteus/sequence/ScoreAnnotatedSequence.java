/*
 * Adds a per-residue PredictionScore array to a StructureAnnotatedSequence, read and written with
 * 1-based positions. Scores can be built from a digit string paired with a structure string: each
 * digit d becomes d/10 in the coil, helix or strand slot chosen by the letter C, H or E. toString
 * and getScoresAsStr turn scores back into digits with floor(max * 10). clone copies the structure
 * through its string form and clones each score.
 */
package edu.pribelia.proteus.sequence;

import edu.pribelia.proteus.program.transsec.PredictionScore;
import edu.pribelia.proteus.util.ProteusTools;

import java.util.Arrays;

import org.biojava.bio.BioException;
import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequenceFactory;
import org.biojava.bio.symbol.SymbolList;

public class ScoreAnnotatedSequence extends StructureAnnotatedSequence {

	/**
	 * Sized to the sequence length by most constructors; the PredictionScore[] constructor stores
	 * the caller's array as given.
	 */
	PredictionScore[] scores;

	/**
	 * Entries stay null here; getScore hides this by returning a default score.
	 */
	public ScoreAnnotatedSequence(Sequence sequence) {
		super(sequence);
		scores = new PredictionScore[sequence.length()];
	}

	/**
	 * Unlike the plain Sequence constructor, this one fills every slot with a default
	 * PredictionScore before copying the structure.
	 */
	public ScoreAnnotatedSequence(StructureAnnotatedSequence sequence) {
		super(sequence);
		scores = new PredictionScore[sequence.length()];
		for (int i = 0; i < scores.length; i++) {
			scores[i] = new PredictionScore();
		}
		this.setStructureAnnotation(sequence.getStructureAnnotation());
	}

	public ScoreAnnotatedSequence(String seqStr, String structStr, String name, PredictionScore[] scores) throws BioException {
		super(seqStr, structStr, name);
		this.scores = scores;
	}

	public ScoreAnnotatedSequence(String seqStr, String structStr, String name, String score) throws BioException {
		super(seqStr, structStr, name);
		assert score.length() == structStr.length() : "Score string does not equal structure string";
		scores = new PredictionScore[score.length()];
		char[] struct = structStr.toUpperCase().toCharArray();
		convertStringToScore(score, struct);
	}

	private void convertStringToScore(String score, char[] struct) {
		double d;
		for (int i = 0; i < score.length(); i++) {
			// Each score is one character: '7' becomes 0.7, and a non-digit throws
			// NumberFormatException. Structure letters other than C, E or H leave that entry null.
			d = Double.parseDouble(String.valueOf(score.charAt(i))) / 10.0;
			switch (struct[i]) {
				case 'C':
					scores[i] = new PredictionScore(d, 0.0, 0.0);
					break;
				case 'E':
					scores[i] = new PredictionScore(0.0, 0.0, d);
					break;
				case 'H':
					scores[i] = new PredictionScore(0.0, d, 0.0);
					break;
			}
		}
	}

	public ScoreAnnotatedSequence(Sequence sequence, String structStr, String score) {
		super(sequence, structStr);
		assert score.length() == structStr.length() : "Score string does not equal structure string" ;
		scores = new PredictionScore[score.length()];
		char[] struct = structStr.toUpperCase().toCharArray();
		convertStringToScore(score, struct);
	}

	public void setScore(int pos, PredictionScore score) {
		// pos is 1-based, so position 1 maps to index 0.
		scores[pos - 1] = score;
	}

	public PredictionScore getScore(int pos) {
		// A fresh default score is returned for an empty slot but is not stored in the array.
		if (scores[pos - 1] == null) {
			return new PredictionScore();
		}
		return scores[pos - 1];
	}


	@Override
	public String toString() {
		// Each score prints as floor(max * 10), so a max of 0.87 prints 8, and a null entry prints
		// "0".
		StringBuffer builder = new StringBuffer("\nsequence  = " + seqString() + "\nstructure = " + this.getStructureAnnotation().seqString().toUpperCase() + "\nscore     = ");
		if (scores != null)
			for (PredictionScore score : scores) {
				if (score != null)
					builder.append((int) Math.floor(score.getMax() * 10.0));
				else
					builder.append("0");
			}
		else
			builder.append("null");

		return builder.toString();
	}


	public PredictionScore[] getScores() {
		return scores;
	}

	public void setScores(PredictionScore[] scores) {
		// The length check runs only with assertions enabled.
		assert scores.length == length();
		this.scores = scores;
	}

	public void setScore(int index, double coil, double helix, double strand) {
		setScore(index, coil, helix, strand, 0.0);
	}

	/**
	 * index is 1-based; after the length is printed, the out-of-range exception still reaches the
	 * caller.
	 */
	public void setScore(int index, double coil, double helix, double strand, double gap) {
		try {
			scores[index - 1] = new PredictionScore(coil, helix, strand, gap);
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Index out of bounds - length is " + scores.length);
			throw e;
		}
	}

	public void fillScores(double coil, double helix, double strand, double gap) {
		for (int i = 0; i < scores.length; i++) {
			scores[i] = new PredictionScore(coil, helix, strand, gap);
		}
	}

	/**
	 * Puts 0.9 in the slot matching the structure letter C, H or E at each position; other
	 * structure symbols leave that entry as it was.
	 */
	public void fillScores(double max) {
		StructureTools structureTools = new StructureTools();
		for (int i = 0; i < scores.length; i++) {

			if (getStructureAnnotation().symbolAt(i + 1).equals(structureTools.getC())) {
				scores[i] = new PredictionScore(.9, 0, 0, 0);
			} else if (getStructureAnnotation().symbolAt(i + 1).equals(structureTools.getH())) {
				scores[i] = new PredictionScore(0, .9, 0, 0);
			} else if (getStructureAnnotation().symbolAt(i + 1).equals(structureTools.getE())) {
				scores[i] = new PredictionScore(0, 0, .9, 0);
			}
		}
	}

	/**
	 * Mean of each score's max; a null entry throws NullPointerException, and an empty array gives
	 * 0.0/0 = NaN.
	 */
	public double averageScore() {
		double average = 0.0;
		for (PredictionScore score : scores) {
			average += score.getMax();
		}
		return average / scores.length;
	}

	/**
	 * A single null entry makes the whole result "null" rather than a partial digit string.
	 */
	public String getScoresAsStr() {
		if (scores == null) {
			return "null";
		}
		StringBuffer builder = new StringBuffer();
		for (PredictionScore score : scores) {
			if (score == null) {
				return "null";
			}
			builder.append((int) Math.floor(score.getMax() * 10));
		}
		return builder.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		ScoreAnnotatedSequence that = (ScoreAnnotatedSequence) o;
		// Scores are compared element by element through PredictionScore.equals, after the
		// parent's equality has passed.
		if (!Arrays.equals(scores, that.scores)) return false;
		return true;
	}

	@Override
	public ScoreAnnotatedSequence clone() {
		// The constructor fills default scores and copies the structure; both are then replaced so
		// the copy shares neither the structure list nor the score objects with this one.
		ScoreAnnotatedSequence copy = new ScoreAnnotatedSequence(super.clone());
		char[] structChars = this.getStructureAnnotation().seqString().toCharArray();
		// The structure is rebuilt from its string through ProteusTools.createStructure and
		// wrapped as a new sequence named "STRUCTURE".
		SymbolList structureAnnotation = new SimpleSequenceFactory().createSequence(ProteusTools.createStructure(String.valueOf(structChars)), "", "STRUCTURE", new SimpleAnnotation());
		copy.setStructureAnnotation(structureAnnotation);
		PredictionScore[] newScores = new PredictionScore[scores.length];
		for(int i = 0; i < scores.length; i++){
			// A null entry stays null in the copy.
			newScores[i] = scores[i] == null ? null : scores[i].clone();
		}
		copy.setScores(newScores);
		return copy;
	}
}
