/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

/**
 * Told when training starts, after each epoch and when it stops.
 */
public interface NeuralNetListener {

	void netStarted(NeuralNetEvent e);

	void cicleTerminated(NeuralNetEvent e);

	void netStopped(NeuralNetEvent e);

	void errorChanged(NeuralNetEvent e);

	void netStoppedError(NeuralNetEvent e, String error);
}
