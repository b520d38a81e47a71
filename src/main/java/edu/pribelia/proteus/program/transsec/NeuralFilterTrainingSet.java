package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.TrainingSet;

import java.io.IOException;
import java.io.InputStream;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * Builds one row per residue: a window of 19 residues centred on it, with 4 inputs per slot (76 in
 * all), plus 4 desired outputs.
 */
public class NeuralFilterTrainingSet extends TrainingSet {

    /** The number of scores in the input window for any predicted score */
    private final static int WINDOW_SIZE = 19;

    /** Number of inputs */
    private final static int INPUT_LAYER = 76;

    /** The middle residue index for a given window */
    public final static int MIDDLERES = 9;

    /** The number of desired outputs */
    private final static int NUM_OUTPUTS = 4;
    
    /**
     * Add an instance to the training set
     * @param predictedStructure	Predicted secondary structure
     * @param scores	Prediction scores per residue
     * @param realStructure	Real secondary structure
     */

    public void addInstance(ScoreAnnotatedSequence predictedStructure, 
			    PredictionScore [] scores, SymbolList realStructure)
    {
	// Scores and structure must line up residue for residue.
	assert scores.length == predictedStructure.length();
	
	for(int resindex = 0; resindex < predictedStructure.length(); 
	    resindex++)
	    {
		addInputInstance(predictedStructure.getStructureAnnotation(), scores,
				 resindex);
		addOutputInstance(realStructure, resindex);
	    }
    }

    /**
     * This is not supported by a NeuralFilterTrainingSet!
     */
    public void addInstance(StructureAnnotatedSequence sequence)
    {
	
	throw new IllegalStateException("Can't call this method");
    }

    /**
     * This is not supported by a NeuralFilterTrainingSet!
     */
    public void addInstance(Sequence sequence)
    {
	throw new IllegalStateException("Can't call this method");
    }

    /**
     * Add an instance with no known real structure (empty outputs)
     * @param symbolList	Predicted secondary structure
     * @param scores	Prediction scores per residue
     */
    public void addInstance(SymbolList symbolList, PredictionScore [] scores)
    {
	// Scores and symbols must line up residue for residue.
	assert scores.length == symbolList.length();

	for(int resindex = 0; resindex < symbolList.length(); resindex++)
	    {
		addInputInstance(symbolList, scores, resindex);
		// A null structure gives an all-zero output row, so there is still exactly one output row
		// per input row.
		addOutputInstance(null, resindex);
	    }
    }
    
    /**
     * Add the desired output for one residue
     * @param predictedStructure - Structure to take the output from (may be null)
     * @param resindex - 0-based residue index
     */
    private void addOutputInstance(SymbolList predictedStructure, int resindex)
    {
	double [] outputs = new double[NUM_OUTPUTS];
	
	if(predictedStructure != null && predictedStructure.length() > 0) {
	
	    // resindex is 0-based and SymbolList positions are 1-based, hence the +1.
	    Symbol structureSymbol = predictedStructure.symbolAt(resindex + 1);
	    
	    int structAsInt = ProteusTools.convertStructureToInt(structureSymbol);
	    
	    // One-hot target: only the slot for the real structure class is 1.
	    outputs[structAsInt] = 1;
	}

	outputArray.add(outputs);
    }
    

    /**
     * Add the input window centred on one residue
     * @param predictedStructure - Predicted secondary structure
     * @param scores - Prediction scores per residue
     * @param resindex - 0-based residue index
     */
    private void addInputInstance(SymbolList predictedStructure, PredictionScore [] scores, int resindex)
    {
	double [] inputs = new double[INPUT_LAYER];

	for(int i = resindex - MIDDLERES;
	    i < resindex - MIDDLERES + WINDOW_SIZE; i++)
	    {
		// Maps window positions to slots 0 to 18. For resindex 0, i runs from -9 to 9, slots 0 to
		// 8 are padding, and slot 9 is residue 0.
		int index = i + MIDDLERES - resindex;

		if(i < 0 || i >= predictedStructure.length())
		    {
			// Outside the sequence: mark the slot as padding
			PredictionScore score = PredictionScore.DEFAULT_SCORE;
			// Slot offset 0 flags a position beyond either end of the sequence; its three score
			// inputs stay 0.
			inputs[(index * 4)] = 1;
		    }
		else 
		    {
			PredictionScore score = scores[i];
			score.normalize();

			// Offsets 1 to 3 carry helix, strand and coil, so every slot takes 4 inputs and 19
			// slots fill all 76.
			inputs[(index * 4) + 1] = score.helix;
			inputs[(index * 4) + 2] = score.strand;
			inputs[(index * 4) + 3] = score.coil;
		    }

	    }

	inputArray.add(inputs);
    }
    

    public void readFromStream(InputStream aInputStream) throws IOException
    {
	throw new IllegalStateException("Not implemented");
    }

}
