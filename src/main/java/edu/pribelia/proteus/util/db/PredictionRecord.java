package edu.pribelia.proteus.util.db;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.biojava.bio.seq.Sequence;

/**
 * <pre>
 * Class : HashMap<methodName, ScoreAnnotatedSequence>
 * Function: This class uses a HashMap for all of its methods. Its Map is
 * private and thus only changeable through the methods of the class.
 * 
 * Usage: For the XMLPredictionDB
 * </pre>
 */
class PredictionRecord {
	Sequence sequence;
	private Map<String, ScoreAnnotatedSequence> predictions = new HashMap<String, ScoreAnnotatedSequence>();

	public PredictionRecord(Sequence sequence){
		this.sequence = sequence;
	}
	
	/**
	 * One prediction per method name; adding under a name already present replaces the earlier
	 * prediction.
	 */
	public void add(String methodName, ScoreAnnotatedSequence prediction){
		predictions.put(methodName, prediction);
	}
	
	public boolean contains(String methodName){
		return predictions.containsKey(methodName);
	}
	
	/**
	 * Returns null when no prediction is stored for the method.
	 */
	public ScoreAnnotatedSequence get(String methodName){
		return predictions.get(methodName);
	}
	
	/**
	 * Only a StructureAnnotatedSequence can replace the sequence here, though the constructor
	 * accepts any Sequence.
	 */
	public void setSequence(StructureAnnotatedSequence sequence){
		this.sequence = sequence;
	}
	
	public Sequence getSequence(){
		return this.sequence;
	}

	/**
	 * Iterates method names, not predictions; pass each name to get to read its prediction.
	 */
	public Iterator iterator() {
		return predictions.keySet().iterator();
	}

}
