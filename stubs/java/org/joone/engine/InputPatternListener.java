/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

import java.io.Serializable;

/**
 * Something a layer reads its input patterns from.
 */
public interface InputPatternListener extends Serializable {
}
