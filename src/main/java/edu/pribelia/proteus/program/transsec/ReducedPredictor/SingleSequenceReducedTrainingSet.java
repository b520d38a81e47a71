/*
 * Turns protein sequences into neural-network rows: for each residue, a 19-residue window centred
 * on it becomes 95 binary inputs (five bits per residue), paired with a 4-element one-hot
 * structure target. Input and target rows go to the inherited inputArray and outputArray in the
 * same order, so row n of each describes residue n. Window positions past either end of the
 * sequence take the code of ProteusTools.x().
 */
package edu.pribelia.proteus.program.transsec.ReducedPredictor;

import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.TrainingSet;

import java.io.IOException;
import java.io.InputStream;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

public class SingleSequenceReducedTrainingSet extends TrainingSet {

    // constants
    public static final int WINDOW_SIZE = 19;
	/**
	 * Centre slot of the window: 9 for a window of 19, so the window covers resindex-9 through
	 * resindex+9.
	 */
	public static final int MIDDLERES = ((WINDOW_SIZE-1)/2);
	private static final int NUM_INPUTS_PER_RESIDUE = 5;
	private static final int INPUT_LAYER  = NUM_INPUTS_PER_RESIDUE * WINDOW_SIZE;
	private static final int OUTPUT_LAYER = 4;

	/*
     * (non-Javadoc)
     * 
     * @see edu.pribelia.proteus.util.TrainingSet#addInstance(edu.pribelia.proteus.sequence.StructureAnnotatedSequence)
     */
	public void addInstance(StructureAnnotatedSequence sequence) {
		for (int resindex=0; resindex<sequence.length(); resindex++) {
			addInputInstance(sequence,resindex);
			addOutputInstance(sequence.getStructureAnnotation(), resindex);
		}
	}

    public void addInstance(Sequence sequence) {
        for (int resindex=0; resindex<sequence.length(); resindex++) {
            addInputInstance(sequence,resindex);
            addOutputInstance(null, resindex);
        }
    }

	/**
	 * The structure symbol at this residue (BioJava lists are 1-based, hence resindex+1) sets one
	 * element to 1; a null or empty annotation leaves all four at 0, as for unannotated sequences.
	 */
	private void addOutputInstance(SymbolList predictedStructure, int resindex) {
		double[] outputs = new double[OUTPUT_LAYER];

        if (predictedStructure != null && predictedStructure.length() > 0) {
            Symbol structureSymbol = predictedStructure.symbolAt(resindex+1);
            int structAsInt = ProteusTools.convertStructureToInt(structureSymbol);
            outputs[structAsInt] = 1;
        }
		outputArray.add(outputs);
	}

	private void addInputInstance(Sequence sequence, int resindex) {
		double[] inputs = new double[INPUT_LAYER];

		// fill the input vector - start at sequence[resindex-MIDDLERES] and move WINDOW_SIZE spaces
		for (int i = (resindex-MIDDLERES); i < ((resindex-MIDDLERES)+WINDOW_SIZE); i++) {
			Symbol residue;
			if (i < 0 || i >= sequence.length())
				residue = ProteusTools.x();
			else
				residue = sequence.symbolAt(i+1);
			int resAsInt=0;
			// A residue that cannot be converted falls back to the code of x; if that also fails,
			// the code stays 0.
			try {
				resAsInt = ProteusTools.convertToInt(residue);
			} catch (BioException e) {
				try {
					resAsInt = ProteusTools.convertToInt(ProteusTools.x());
				} catch (BioException e1) {}

			}
			// set the appropriate bits in the input

			// each residue is contributing NUM_INPUTS_PER_RESIDUE bits, starting at offset below
            int offset = (i+MIDDLERES-resindex) * NUM_INPUTS_PER_RESIDUE;

			// Only the low five bits are encoded, most significant first; e.g. code 13 (binary
			// 01101) sets offsets 1, 2 and 4.
			if ((resAsInt & 0x10) == 0x10) inputs[offset+0] = 1;
			if ((resAsInt & 0x08) == 0x08) inputs[offset+1] = 1;
			if ((resAsInt & 0x04) == 0x04) inputs[offset+2] = 1;
			if ((resAsInt & 0x02) == 0x02) inputs[offset+3] = 1;
			if ((resAsInt & 0x01) == 0x01) inputs[offset+4] = 1;
		}
		
		inputArray.add(inputs);

	}

	/* (non-Javadoc)
	 * @see edu.pribelia.proteus.util.TrainingSet#readFromStream(java.io.InputStream)
	 */
	public void readFromStream(InputStream aInputStream) throws IOException {
		throw new IllegalStateException("Not implemented.");
	}

}
