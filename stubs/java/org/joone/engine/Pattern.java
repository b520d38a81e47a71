/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

import java.io.Serializable;

/**
 * One vector of values travelling through the net. A count of -1 marks the stop pattern.
 */
public class Pattern implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double[] array;
	private int count;

	public Pattern(double[] array) {
		this.array = array;
	}

	public double[] getArray() {
		return array;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
