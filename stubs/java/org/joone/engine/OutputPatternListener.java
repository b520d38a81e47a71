/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

import java.io.Serializable;

/**
 * Something a layer writes its output patterns to.
 */
public interface OutputPatternListener extends Serializable {

	/**
	 * Receives one output pattern of the layer it is attached to.
	 */
	void fwdPut(Pattern pattern);
}
