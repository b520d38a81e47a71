/*
 * Implements Predictor with a train method that does nothing and a predict method that returns
 * null for any input.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;

import java.util.List;

import org.biojava.bio.seq.Sequence;
import org.joone.net.NeuralNet;

public class UnifiedPredictor extends Predictor
{
	@Override
	public void train(List sequences)
	{
	}

	@Override
	public ScoreAnnotatedSequence predict(Sequence sequence, NeuralNet localNN,
			boolean filter)
	{
		return null;
	}

}
