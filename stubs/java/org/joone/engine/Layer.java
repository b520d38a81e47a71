/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row of neurons. A pattern put into the layer is transformed and passed on to every output
 * synapse; back-propagation runs the other way through its full synapses.
 */
public abstract class Layer implements Serializable {

	private static final long serialVersionUID = 1L;

	private int rows;
	private final List<InputPatternListener> inputs = new ArrayList<InputPatternListener>();
	private final List<OutputPatternListener> outputs = new ArrayList<OutputPatternListener>();
	/** The last output, kept for back-propagation. */
	private transient double[] last;

	public void setRows(int rows) {
		this.rows = rows;
	}

	int getRows() {
		return rows;
	}

	public void addInputSynapse(InputPatternListener synapse) {
		inputs.add(synapse);
		if (synapse instanceof Synapse) {
			((Synapse) synapse).to = this;
		}
	}

	public void addOutputSynapse(OutputPatternListener synapse) {
		outputs.add(synapse);
		if (synapse instanceof FullSynapse) {
			((FullSynapse) synapse).from = this;
		}
	}

	public void removeAllInputs() {
		inputs.clear();
	}

	public void removeAllOutputs() {
		outputs.clear();
	}

	List<InputPatternListener> getInputs() {
		return inputs;
	}

	double[] getLast() {
		return last;
	}

	/** The layer's output for its summed input (sized to the rows). */
	abstract double[] transfer(double[] sum);

	/** The transfer function's derivative, given its output. */
	abstract double slope(double out);

	/** Moves the biases by the deltas; layers without bias do nothing. */
	void adjustBias(double[] delta, double rate, double momentum) {
	}

	/**
	 * Computes the output for one pattern and passes it on. A stop pattern (count -1) is passed on
	 * unchanged in size of this layer.
	 */
	void fwd(Pattern in) {
		Pattern out;
		if (in.getCount() == -1) {
			out = new Pattern(new double[rows]);
		} else {
			last = transfer(Arrays.copyOf(in.getArray(), rows));
			out = new Pattern(last);
		}
		out.setCount(in.getCount());
		for (OutputPatternListener o : new ArrayList<OutputPatternListener>(outputs)) {
			o.fwdPut(out);
		}
	}

	/**
	 * Back-propagates the error of the last output (desired minus actual, per row).
	 */
	void back(double[] error, double rate, double momentum) {
		double[] delta = new double[rows];
		for (int i = 0; i < rows; i++) {
			delta[i] = error[i] * slope(last[i]);
		}
		adjustBias(delta, rate, momentum);
		for (InputPatternListener s : inputs) {
			if (s instanceof FullSynapse) {
				((FullSynapse) s).back(delta, rate, momentum);
			}
		}
	}
}
