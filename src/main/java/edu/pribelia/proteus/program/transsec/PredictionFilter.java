package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;

/**
 * PSSM.getResult scores the structure annotation of the returned sequence against the real
 * structure.
 */
public interface PredictionFilter {
    /**
     *
     * Take the raw prediction and filter
     *
     * @param prediction The state prediction
     */
    public ScoreAnnotatedSequence filter(ScoreAnnotatedSequence prediction);
}
