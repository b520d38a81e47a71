/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

/**
 * Passes its input through unchanged, without bias.
 */
public class LinearLayer extends Layer {

	private static final long serialVersionUID = 1L;

	double[] transfer(double[] sum) {
		return sum;
	}

	double slope(double out) {
		return 1;
	}
}
