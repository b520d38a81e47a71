/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

import java.util.EventObject;

/**
 * Event sent to the listeners of a Monitor; its source is the Monitor.
 */
public class NeuralNetEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public NeuralNetEvent(Monitor source) {
		super(source);
	}
}
