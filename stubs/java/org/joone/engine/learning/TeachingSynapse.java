/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine.learning;

import org.joone.engine.OutputPatternListener;
import org.joone.engine.Pattern;
import org.joone.io.StreamInputSynapse;

/**
 * Compares each output pattern of the net with the desired row of the same number.
 */
public class TeachingSynapse implements OutputPatternListener {

	private static final long serialVersionUID = 1L;

	private StreamInputSynapse desired;
	private transient double[] error;

	public void setDesired(StreamInputSynapse desired) {
		this.desired = desired;
	}

	public void fwdPut(Pattern pattern) {
		if (pattern.getCount() < 1 || desired == null) {
			return;
		}
		double[] out = pattern.getArray();
		double[] want = desired.getRow(pattern.getCount() - 1);
		error = new double[out.length];
		for (int i = 0; i < out.length; i++) {
			error[i] = want[i] - out[i];
		}
	}

	/** Desired minus actual, for the last pattern put. */
	public double[] getError() {
		return error;
	}
}
