/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

import java.util.Random;

/**
 * Logistic neurons, each with a bias learnt with the weights.
 */
public class SigmoidLayer extends Layer {

	private static final long serialVersionUID = 1L;

	private double[] bias;
	private double[] biasChanges;

	double[] transfer(double[] sum) {
		if (bias == null || bias.length != sum.length) {
			Random random = new Random();
			bias = new double[sum.length];
			biasChanges = new double[sum.length];
			for (int i = 0; i < bias.length; i++) {
				bias[i] = (random.nextDouble() - 0.5) * 0.4;
			}
		}
		double[] out = new double[sum.length];
		for (int i = 0; i < sum.length; i++) {
			out[i] = 1 / (1 + Math.exp(-(sum[i] + bias[i])));
		}
		return out;
	}

	double slope(double out) {
		return out * (1 - out);
	}

	void adjustBias(double[] delta, double rate, double momentum) {
		for (int i = 0; i < delta.length; i++) {
			biasChanges[i] = rate * delta[i] + momentum * biasChanges[i];
			bias[i] += biasChanges[i];
		}
	}
}
