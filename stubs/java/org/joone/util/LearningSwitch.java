/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.util;

import org.joone.io.StreamInputSynapse;

/**
 * Holds a training and a validation source for a net's input.
 */
public class LearningSwitch {

	private StreamInputSynapse trainingSet;
	private StreamInputSynapse validationSet;

	public void addTrainingSet(StreamInputSynapse trainingSet) {
		this.trainingSet = trainingSet;
	}

	public void addValidationSet(StreamInputSynapse validationSet) {
		this.validationSet = validationSet;
	}
}
