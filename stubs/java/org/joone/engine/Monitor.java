/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joone.engine.learning.TeachingSynapse;
import org.joone.io.StreamInputSynapse;

/**
 * Holds the training parameters of a net and runs its training. Go() trains synchronously:
 * each epoch runs on-line back-propagation over the first trainingPatterns rows, and the
 * listeners hear cicleTerminated after each, with getCurrentCicle() counting down from
 * totCicles to 1.
 */
public class Monitor implements Serializable {

	private static final long serialVersionUID = 1L;

	private double learningRate;
	private double momentum;
	private int trainingPatterns;
	private int validationPatterns;
	private int totCicles;
	private int currentCicle;
	private boolean learning;
	private boolean exporting;
	private double globalError;
	private transient List<NeuralNetListener> listeners;

	private Layer inputLayer;
	private Layer outputLayer;
	private TeachingSynapse teacher;

	public void setLearningRate(double learningRate) {
		this.learningRate = learningRate;
	}

	public void setMomentum(double momentum) {
		this.momentum = momentum;
	}

	public void setTrainingPatterns(int trainingPatterns) {
		this.trainingPatterns = trainingPatterns;
	}

	/** Kept only: every epoch trains on the training patterns. */
	public void setValidationPatterns(int validationPatterns) {
		this.validationPatterns = validationPatterns;
	}

	public void setTotCicles(int totCicles) {
		this.totCicles = totCicles;
	}

	public int getTotCicles() {
		return totCicles;
	}

	public int getCurrentCicle() {
		return currentCicle;
	}

	public void setLearning(boolean learning) {
		this.learning = learning;
	}

	public void setExporting(boolean exporting) {
		this.exporting = exporting;
	}

	/** Root mean square error of the last epoch. */
	public double getGlobalError() {
		return globalError;
	}

	public void addNeuralNetListener(NeuralNetListener listener) {
		listeners().add(listener);
	}

	/** Drops every listener (used by the net). */
	public void removeAllListeners() {
		listeners().clear();
	}

	/** Called by the net when it starts: the layers and teacher to train. */
	public void attach(Layer input, Layer output, TeachingSynapse teacher) {
		this.inputLayer = input;
		this.outputLayer = output;
		this.teacher = teacher;
	}

	private List<NeuralNetListener> listeners() {
		if (listeners == null) {
			listeners = new ArrayList<NeuralNetListener>();
		}
		return listeners;
	}

	/**
	 * Trains the net for totCicles epochs when learning is on; returns when done.
	 */
	public void Go() {
		if (!learning) {
			return;
		}
		NeuralNetEvent event = new NeuralNetEvent(this);
		List<NeuralNetListener> told = new ArrayList<NeuralNetListener>(listeners());
		StreamInputSynapse source = null;
		if (inputLayer != null) {
			for (InputPatternListener s : inputLayer.getInputs()) {
				if (s instanceof StreamInputSynapse) {
					source = (StreamInputSynapse) s;
				}
			}
		}
		if (source == null || outputLayer == null || teacher == null) {
			for (NeuralNetListener l : told) {
				l.netStoppedError(event, "The net has no input data, output layer or teacher");
			}
			return;
		}
		int rows = Math.min(trainingPatterns, source.numRows());
		for (NeuralNetListener l : told) {
			l.netStarted(event);
		}
		for (currentCicle = totCicles; currentCicle > 0; currentCicle--) {
			double sum = 0;
			int values = 0;
			for (int r = 1; r <= rows; r++) {
				Pattern p = new Pattern(source.getRow(r - 1));
				p.setCount(r);
				inputLayer.fwd(p);
				double[] error = teacher.getError();
				if (error == null) {
					for (NeuralNetListener l : told) {
						l.netStoppedError(event, "The output layer does not feed the teacher");
					}
					return;
				}
				for (double e : error) {
					sum += e * e;
				}
				values += error.length;
				outputLayer.back(error, learningRate, momentum);
			}
			globalError = values == 0 ? 0 : Math.sqrt(sum / values);
			for (NeuralNetListener l : told) {
				l.errorChanged(event);
				l.cicleTerminated(event);
			}
		}
		for (NeuralNetListener l : told) {
			l.netStopped(event);
		}
	}
}
