/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.io;

/**
 * Input rows held in memory. The array is not saved with the net.
 */
public class MemoryInputSynapse extends StreamInputSynapse {

	private static final long serialVersionUID = 1L;

	private transient double[][] inputArray;

	public void setInputArray(double[][] inputArray) {
		this.inputArray = inputArray;
	}

	protected double[][] getRows() {
		return inputArray;
	}
}
