package edu.pribelia.proteus.program.homodeller;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.symbol.SymbolList;

/**
 * A Gap object defines a region of an alignment that contains a deletion or insertion. Since query
 * gaps are replaced by 'unknown' residues ('x') during the alignment, if several gaps are adjacent
 * (have contiguous space between), we only use 3 'unknowns' in place of this gap.
 */
public class Gap {
  /**
   * Gaps can be either insertion or deletions, relative to the query sequence. This is indicated by
   * this enumeration.
   */
  enum TYPE {
    INSERTION, // a gap in the database sequence
    DELETION   // a gap in the query sequence
  }

  private TYPE type;
  private int start;
  private int length;
  private GappedSequence databaseSeq;
  private GappedSequence querySeq;

  /** Since adjacent gaps are filled by only 3 'unknown' residues, this is also the max gap size */
  private static final int MIN_GAP_LENGTH = 3;

  /**
   * Start and length stay 0 until their setters are called.
   */
  public Gap(GappedSequence databaseSeq, GappedSequence querySeq) {
    this.databaseSeq = databaseSeq;
    this.querySeq = querySeq;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    // The end is exclusive, so start 5 and length 3 give 8.
    return start + length;
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    // Only checked when assertions are enabled.
    assert length > 0 : "Length must be larger than 0";
    this.length = length;
  }

  public void setType(TYPE type) {
    this.type = type;
  }

  public TYPE getType() {
    return type;
  }

  public int getAdjustedStart() {
    if (isBeginning()) {
      // All bets off on terminal gaps
      return start;
    }

    if (length >= MIN_GAP_LENGTH) {
      // Gaps of 3 or more are only filled with the first 3 'unknowns'
      if (isBeginning() || isEnd()) {
        // Case where sequence starts and ends with large gaps (>3)
        // Accepts incorrect gap end position, but prevents error where last gap is less than 3
        return querySeq.viewToSource(querySeq.length() - length);
      } else if (type == TYPE.INSERTION) {
        return querySeq.viewToSource(start - 1);
      } else {
        // For an interior deletion, getAdjustedLength() returns MIN_GAP_LENGTH without calling
        // back here, so there is no recursion.
        int rv = querySeq.viewToSource(start - 1);

        // Check to make sure nothing hangs off the end of the query sequence
        int seqlen = querySeq.getSourceSymbolList().length();
        // Example: with seqlen 100, rv 98 and length 3, 98 + 3 > 100, so the start moves back to
        // viewToSource(100 - 3).
        if (rv + getAdjustedLength() > seqlen) {
          rv = querySeq.viewToSource(seqlen - length);
        }

        return rv;
      }
    } else if (length == 1) {
      // Gaps of length 1 are used as is
      if (isEnd() || isBeginning() || start <= 1) {
        return querySeq.viewToSource(start);
      } else {
        // Conveniently, a -1 in target means it was directly adjacent to another gap
        //(usually of length >3)
        // A position of 0 should be avoided or we get an invalid source.
        return Math.abs(querySeq.viewToSource(start - 1));
      }
    } else if (length == 2) {
      // Gaps of 2 are used as is unless they are at the end
      if (isEnd()) {
        return querySeq.viewToSource(start);
      } else {
        return querySeq.viewToSource(start - 1);
      }
    } else {
      // Reached only when length is still 0 or negative on a gap that is not at the beginning.
      assert (false);
      return start;
    }
  }

  public int getAdjustedLength() {
    // Deletions at either end contribute no query residues.
    if (type == TYPE.DELETION && (isEnd() || isBeginning())) {
      // Deletions on ends are never longer than existing length
      return 0;
    } else if (isEnd() || isBeginning()) {
      // Ensure we don't export beyond end of sequence
      return Math.min(length, querySeq.getSourceSymbolList().length() - getAdjustedStart());
    } else if (length >= MIN_GAP_LENGTH && type == TYPE.INSERTION) {
      // Insertions use the available length plus an additional buffer
      return Math.min(length + MIN_GAP_LENGTH, querySeq.getSourceSymbolList().length() -
                                               getAdjustedStart());
    } else {
      // Interior deletions, and interior gaps shorter than 3, always export exactly 3 residues.
      return MIN_GAP_LENGTH;
    }
  }

  public int getAdjustedEnd() {
    return getAdjustedStart() + getAdjustedLength();
  }

  public boolean isEnd() {
    // A gap is at the end when it reaches or passes the database sequence length.
    return start + length >= databaseSeq.length();
  }

  public boolean isBeginning() {
    return start == 0;
  }

  @Override
  public String toString() {
    return ("type = " + type + ", start = " + start + ", length = " + length);
  }

  public SymbolList getQueryGapSequence() {
    if (getAdjustedLength() == 0) {
      return SymbolList.EMPTY_LIST;
    }
    // BioJava subList is 1-based and inclusive. Adjusted start 10 and adjusted end 13 give
    // residues 11 to 13, three in all.
    return querySeq.getSourceSymbolList().subList(getAdjustedStart() + 1, getAdjustedEnd());
  }
}
