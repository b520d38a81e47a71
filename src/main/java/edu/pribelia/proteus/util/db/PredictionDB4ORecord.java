/*
 * Holds one stored query for PredictionDB4O: the query as a SequenceRecord, plus a map from method
 * name to the predicted sequence, also kept as a SequenceRecord. Predictions go in as a
 * ScoreAnnotatedSequence or a SequenceRecord and come out rebuilt as new ScoreAnnotatedSequence
 * objects.
 */
package edu.pribelia.proteus.util.db;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * Represents a single entry in the PredictionDB4O. Contains a
 * field for the sequence, and a list for each of the predictions.
 * 
 * 
 */
class PredictionDB4ORecord implements java.io.Serializable
{

// ---------------------------------------------------------- ATTRIBUTES --
 
	SequenceRecord sequence;
	/**
	 * Keyed by method name, so each method has at most one prediction, and adding under an
	 * existing name replaces the earlier one.
	 */
	private Map<String, SequenceRecord> predictions = 
		new HashMap <String, SequenceRecord>();
	
// ----------------------------------------------------------- CONSTRUCTOR --
	
	public PredictionDB4ORecord(Sequence sequence)
	{
		this.sequence = new SequenceRecord(sequence);
	}

// ----------------------------------------------------------------- ACCESS --

	public void add(String methodName, ScoreAnnotatedSequence prediction)
	{
		predictions.put(methodName, new SequenceRecord(prediction));
	}

	public void add(String methodName, SequenceRecord prediction)
	{
		predictions.put(methodName, prediction);
	}

	public void remove(String methodName)
	{
		predictions.remove(methodName);
	}

	public boolean contains(String methodName)
	{
		return predictions.containsKey(methodName);
	}

	public ScoreAnnotatedSequence get(String methodName)
	{
		// Builds a new ScoreAnnotatedSequence from the stored sequence, structure, name and score.
		// Returns null when no prediction is stored for the method, or when building it throws,
		// after printing the stack trace.
		SequenceRecord rec = predictions.get(methodName);
		
		if(null!= rec)
		{
			try
			{
				return new ScoreAnnotatedSequence(rec.sequence, 
						rec.structure, rec.name, rec.score);
			}
			catch (IllegalSymbolException e){e.printStackTrace();}
			catch (BioException e) {e.printStackTrace();}
		}
		return null;
	}

	public void setSequence(StructureAnnotatedSequence sequence)
	{
		this.sequence = new SequenceRecord(sequence);
	}

	public SequenceRecord getSequenceRecord()
	{
		return sequence;
	}

	public Iterator iterator()
	{
		// Iterates over method names only; callers fetch each prediction with get.
		return predictions.keySet().iterator();
	}
}
