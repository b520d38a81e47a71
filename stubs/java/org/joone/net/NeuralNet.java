/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joone.engine.Layer;
import org.joone.engine.Monitor;
import org.joone.engine.learning.TeachingSynapse;

/**
 * A feed-forward net: its layers by tier, its teacher and its Monitor.
 */
public class NeuralNet implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int INPUT_LAYER = 0;
	public static final int HIDDEN_LAYER = 1;
	public static final int OUTPUT_LAYER = 2;

	private final List<Layer> layers = new ArrayList<Layer>();
	private Layer inputLayer;
	private Layer outputLayer;
	private final Monitor monitor = new Monitor();
	private TeachingSynapse teacher;

	public void addLayer(Layer layer, int tier) {
		layers.add(layer);
		if (tier == INPUT_LAYER) {
			inputLayer = layer;
		} else if (tier == OUTPUT_LAYER) {
			outputLayer = layer;
		}
	}

	public Layer getInputLayer() {
		return inputLayer;
	}

	public Layer getOutputLayer() {
		return outputLayer;
	}

	public Monitor getMonitor() {
		return monitor;
	}

	public void setTeacher(TeachingSynapse teacher) {
		this.teacher = teacher;
	}

	/**
	 * Readies the net: Monitor.Go() then trains it, or patterns are put through a DirectSynapse.
	 * May be called again.
	 */
	public void start() {
		monitor.attach(inputLayer, outputLayer, teacher);
	}

	/**
	 * @return a deep copy, without listeners
	 */
	public NeuralNet cloneNet() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			return (NeuralNet) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public void removeAllListeners() {
		monitor.removeAllListeners();
	}
}
