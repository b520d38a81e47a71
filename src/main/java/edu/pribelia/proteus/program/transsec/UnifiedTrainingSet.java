/*
 * Turns three per-residue structure predictions (jnet, psipred, transsec) of one sequence into
 * training rows, one input vector and one output vector per residue, appended in step to the
 * inherited inputArray and outputArray. Each input row describes a 15-residue window centred on
 * the residue: a one-hot structure code per method per position, followed by each method's maximum
 * score per position. The output row is a one-hot code of the known structure, or all zeros when
 * none is given. The single-argument addInstance overloads and readFromStream do nothing here.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.TrainingSet;

import java.io.IOException;
import java.io.InputStream;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Symbol;

/**
 * @see TrainingSet
 */
public class UnifiedTrainingSet extends TrainingSet
{
	private static int WINDOW_SIZE = 15;

	/**
	 * Integer division gives 7, so the window runs from resindex-7 to resindex+7.
	 */
	private static int MIDDLERES = WINDOW_SIZE / 2;

	private static int NUM_METHODS = 3;

	/**
	 * 15*4*3 + 15*3 = 225: 180 one-hot slots, four per method per window position, then 45 score
	 * slots.
	 */
	public static int NUM_INPUTS = WINDOW_SIZE * 4 * NUM_METHODS + (WINDOW_SIZE * NUM_METHODS);

	/**
	 * convertStructureToInt results index arrays of this size and the 4-wide method blocks, so
	 * they must lie in 0..3.
	 */
	public static final int NUM_OUTPUTS = 4;

	@Override
	public void addInstance(StructureAnnotatedSequence sequence)
	{
		// not used
	}

	@Override
	public void addInstance(Sequence sequence)
	{
		// not used
	}

	@Override
	public void readFromStream(InputStream inputStream) throws IOException
	{
		// not used
	}


	public void addInstance(StructureAnnotatedSequence sequence,
			ScoreAnnotatedSequence jnet, ScoreAnnotatedSequence psipred,
			ScoreAnnotatedSequence transsec)
	{
		// All three predictions must cover every residue; these checks run only with assertions
		// enabled.
		assert sequence.length() == jnet.length();
		assert sequence.length() == psipred.length();
		assert sequence.length() == transsec.length();

		for (int resindex=0; resindex<sequence.length(); resindex++) {
			addInputInstance(jnet, psipred, transsec, resindex);
			addOutputInstance(sequence, resindex);
		}
	}

	public void addInstance(Sequence sequence,
			ScoreAnnotatedSequence jnet, ScoreAnnotatedSequence psipred,
			ScoreAnnotatedSequence transsec)
	{
		assert sequence.length() == jnet.length();
		assert sequence.length() == psipred.length();
		assert sequence.length() == transsec.length();

		for (int resindex=0; resindex<sequence.length(); resindex++) {
			addInputInstance(jnet, psipred, transsec, resindex);
			// A null structure gives an all-zero output row, keeping both arrays the same length.
			addOutputInstance(null, resindex);
		}
	}

	private void addOutputInstance(StructureAnnotatedSequence predictedStructure, int resindex)
	{
		double[] outputs = new double[NUM_OUTPUTS];
		if (predictedStructure != null && predictedStructure.length() > 0) {
			// symbolAt is 1-based in BioJava, hence resindex+1.
			Symbol structureSymbol = predictedStructure.getStructureAnnotation().symbolAt(resindex+1);
			int structAsInt = ProteusTools.convertStructureToInt(structureSymbol);
			outputs[structAsInt] = 1;
		}
		outputArray.add(outputs);
	}


	private void addInputInstance(ScoreAnnotatedSequence jnet,
			ScoreAnnotatedSequence psipred, ScoreAnnotatedSequence transsec,
			int resindex)
	{
		double[] inputs = new double[NUM_INPUTS];

		for (int i=resindex-MIDDLERES; i<resindex-MIDDLERES+WINDOW_SIZE; i++) {
			Symbol jnetSymbol;
			Symbol psipredSymbol;
			Symbol transsecSymbol;

			// Positions past either end use ProteusTools.x() for all three methods, so they still
			// set one one-hot bit each but leave their scores at zero.
			if (i < 0 || i >= jnet.length()) {
				jnetSymbol = ProteusTools.x();
				psipredSymbol = ProteusTools.x();
				transsecSymbol = ProteusTools.x();
			} else {
				jnetSymbol = jnet.getStructureAnnotation().symbolAt(i+1);
				psipredSymbol = psipred.getStructureAnnotation().symbolAt(i+1);
				transsecSymbol = transsec.getStructureAnnotation().symbolAt(i+1);
			}

			int jnetInt = 0;
			int psipredInt = 0;
			int transsecInt = 0;

			jnetInt = ProteusTools.convertStructureToInt(jnetSymbol);
			transsecInt = ProteusTools.convertStructureToInt(transsecSymbol);
			psipredInt = ProteusTools.convertStructureToInt(psipredSymbol);


			// Slot k = i+MIDDLERES-resindex runs 0..14 with 12 entries each; e.g. resindex 0 and i
			// 7 give k 14, and a transsec code 2 sets index 14*12+8+2 = 178.
			inputs[(i+MIDDLERES-resindex)*4*NUM_METHODS + 4 * 0 + jnetInt] = 1;
			inputs[(i+MIDDLERES-resindex)*4*NUM_METHODS + 4 * 1 + psipredInt] = 1;
			inputs[(i+MIDDLERES-resindex)*4*NUM_METHODS + 4 * 2 + transsecInt] = 1;

			// get probabilities
			int offset = WINDOW_SIZE*4*NUM_METHODS;

			if (i >= 0 && i < jnet.length()) {
				inputs[offset + (i+MIDDLERES-resindex)*NUM_METHODS + 0] = jnet.getScore(i+1).getMax();
				inputs[offset + (i+MIDDLERES-resindex)*NUM_METHODS + 1] = psipred.getScore(i+1).getMax();
				inputs[offset + (i+MIDDLERES-resindex)*NUM_METHODS + 2] = transsec.getScore(i+1).getMax();
			}

		}

		inputArray.add(inputs);

	}


}
