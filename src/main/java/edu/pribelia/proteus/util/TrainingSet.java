package edu.pribelia.proteus.util;

import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.biojava.bio.seq.Sequence;

/**
 * Instances for training a neural net: one input row and one desired-output row per instance
 * (per residue), kept in step in inputArray and outputArray by the subclasses.
 */
public abstract class TrainingSet {

	protected List<double[]> inputArray = new ArrayList<double[]>();
	protected List<double[]> outputArray = new ArrayList<double[]>();

	/**
	 * Adds one instance per residue, with the known structure as the desired output.
	 */
	public abstract void addInstance(StructureAnnotatedSequence sequence);

	/**
	 * Adds one instance per residue, for prediction.
	 */
	public abstract void addInstance(Sequence sequence);

	/**
	 * Reads instances in the form writeToStream writes.
	 */
	public abstract void readFromStream(InputStream inputStream) throws IOException;

	/**
	 * Writes one instance a line: the inputs then the desired outputs, separated by ';'. The
	 * stream is flushed, not closed.
	 */
	public void writeToStream(OutputStream outputStream) throws IOException {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream));
		for (int i = 0; i < inputArray.size(); i++) {
			StringBuilder line = new StringBuilder();
			for (double[] values : new double[][] { inputArray.get(i), outputArray.get(i) }) {
				for (double value : values) {
					if (line.length() > 0) {
						line.append(';');
					}
					line.append(value);
				}
			}
			writer.println(line);
		}
		writer.flush();
		if (writer.checkError()) {
			throw new IOException("Cannot write the training set");
		}
	}

	public int numInstances() {
		return inputArray.size();
	}

	public int getNumInputs() {
		return inputArray.isEmpty() ? 0 : inputArray.get(0).length;
	}

	public int getNumOutputs() {
		return outputArray.isEmpty() ? 0 : outputArray.get(0).length;
	}

	/**
	 * Length of one input row.
	 */
	public int getInputInstanceSize() {
		return getNumInputs();
	}

	/**
	 * @return one row per instance: its inputs followed by its desired outputs
	 */
	public double[][] getInputArray() {
		double[][] rows = new double[inputArray.size()][];
		for (int i = 0; i < rows.length; i++) {
			double[] in = inputArray.get(i);
			double[] out = outputArray.get(i);
			rows[i] = new double[in.length + out.length];
			System.arraycopy(in, 0, rows[i], 0, in.length);
			System.arraycopy(out, 0, rows[i], in.length, out.length);
		}
		return rows;
	}

	public Iterator<double[]> getInputInstanceIterator() {
		return inputArray.iterator();
	}

	public Iterator<double[]> getOutputInstanceIterator() {
		return outputArray.iterator();
	}
}
