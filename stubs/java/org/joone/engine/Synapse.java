/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

/**
 * A connection that feeds the layer it was added to as an input.
 */
public abstract class Synapse implements InputPatternListener, OutputPatternListener {

	private static final long serialVersionUID = 1L;

	/** The layer this synapse feeds, or null. */
	Layer to;
}
