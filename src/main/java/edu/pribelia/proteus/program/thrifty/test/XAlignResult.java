package edu.pribelia.proteus.program.thrifty.test;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.alignment.Alignment;

/**
 * Holds a two-row alignment, its raw score and the query's label, and derives adjusted scores from
 * how the rows' gapped ends line up; getAdjustedScore returns metric 1.
 */
class XAlignResult {
	public Alignment alignment;

	public Double score;

	private String queryName;

	public Double getAdjustedScore() {
		return getMetric1();
	}

	/**
	 * Subtracts the column offsets between the two rows' first residues and between their last
	 * residues; for first non-gaps 1 and 5 and last non-gaps 100 and 90, the score drops by 4 + 10
	 * = 14.
	 */
	public double getMetric1() {
		assert (alignment.getLabels().size() == 2);
		int[] firstGaps = new int[2];
		int[] lastGaps = new int[2];
		int i = 0;
		for (String label : alignment.getLabels()) {
			GappedSequence seq = ((GappedSequence) alignment.symbolListForLabel(label));
			firstGaps[i] = seq.firstNonGap();
			lastGaps[i] = seq.lastNonGap();
			i++;
		}
		int lengthDiff = Math.abs(firstGaps[0] - firstGaps[1]);
		lengthDiff += Math.abs(lastGaps[0] - lastGaps[1]);
		return score - lengthDiff;
	}

	/**
	 * Adds to the score the number of query columns assumed to overlap the other row; the result
	 * depends on queryName matching one label.
	 */
	public double getMetric2() {
		assert (alignment.getLabels().size() == 2);
		GappedSequence query = null;
		GappedSequence other = null;
		for (String label : alignment.getLabels())
			if (label.equals(queryName))
				query = (GappedSequence) alignment.symbolListForLabel(label);
			else
				other = (GappedSequence) alignment.symbolListForLabel(label);
		assert (query != null);
		assert (other != null);
		int lengthDiff = 0;
		int overlap = query.length();
		// Query has no leading gap at the N-term
		if (query.firstNonGap() == 1) {
			lengthDiff += other.firstNonGap();
			overlap -= other.firstNonGap();
		}
		if (query.lastNonGap() == query.length()) {
			// For a query of length 100 with no end gaps, and another row of length 100 with
			// non-gaps from column 6 to 95, overlap becomes 100 - 6 - 5 = 89.
			overlap -= (other.length() - other.lastNonGap());
		}
		return score + overlap;
	}

	public XAlignResult(Alignment alignment, Double score, String name) {
		this.alignment = alignment;
		this.score = score;
		queryName = name;
	}
}
