/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

import java.util.Random;

/**
 * Connects every neuron of one layer to every neuron of the next through a learnt weight.
 */
public class FullSynapse extends Synapse {

	private static final long serialVersionUID = 1L;

	/** The layer feeding this synapse. */
	Layer from;
	/** weights[j][i]: from input i to output j. */
	private double[][] weights;
	private double[][] changes;

	public void fwdPut(Pattern pattern) {
		if (to == null) {
			return;
		}
		if (pattern.getCount() == -1) {
			to.fwd(pattern);
			return;
		}
		double[] in = pattern.getArray();
		int n = to.getRows();
		if (weights == null || weights.length != n || weights[0].length != in.length) {
			Random random = new Random();
			weights = new double[n][in.length];
			changes = new double[n][in.length];
			for (double[] row : weights) {
				for (int i = 0; i < row.length; i++) {
					row[i] = (random.nextDouble() - 0.5) * 0.4;
				}
			}
		}
		double[] sum = new double[n];
		for (int j = 0; j < n; j++) {
			double s = 0;
			for (int i = 0; i < in.length; i++) {
				s += weights[j][i] * in[i];
			}
			sum[j] = s;
		}
		Pattern out = new Pattern(sum);
		out.setCount(pattern.getCount());
		to.fwd(out);
	}

	/**
	 * Passes the deltas of the next layer back to the layer before, then moves the weights.
	 */
	void back(double[] delta, double rate, double momentum) {
		double[] in = from.getLast();
		double[] error = new double[in.length];
		for (int j = 0; j < delta.length; j++) {
			for (int i = 0; i < in.length; i++) {
				error[i] += weights[j][i] * delta[j];
				changes[j][i] = rate * delta[j] * in[i] + momentum * changes[j][i];
				weights[j][i] += changes[j][i];
			}
		}
		from.back(error, rate, momentum);
	}
}
