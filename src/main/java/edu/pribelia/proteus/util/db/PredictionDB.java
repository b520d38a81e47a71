package edu.pribelia.proteus.util.db;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import org.biojava.bio.seq.Sequence;

/**
 * Stores predicted sequences keyed by query sequence and method name.
 */
public interface PredictionDB
{
	/**
	 * @param sequence
	 * @return true iff the sequence is present in the database.
	 */
	public boolean contains(Sequence sequence);
	/**
	 * @param sequence
	 * @param methodName
	 * @return true iff this sequence has already been predicted for
	 * the given method name
	 */
	public boolean contains(Sequence sequence, String methodName);
	
	/**
	 * @param query
	 * @param methodName
	 * @return the sequence that was predicted for the given
	 * name, according to method and query, or null if not found
	 */
	public ScoreAnnotatedSequence get(Sequence query, String methodName);
	/**
	 * Stores the prediction under the query and method; PredictionDB4O replaces an earlier
	 * prediction for that method.
	 */
	public void add(Sequence querySequence, String methodName, ScoreAnnotatedSequence prediction);
	public void remove(StructureAnnotatedSequence sequence, String methodName);
}
