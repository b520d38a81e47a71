/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.engine;

import java.util.LinkedList;

/**
 * Hands patterns to the net and back one at a time. Put into a layer's inputs, fwdPut runs the
 * pattern through the net; put into a layer's outputs, it keeps the layer's results in order for
 * fwdGet.
 */
public class DirectSynapse extends Synapse {

	private static final long serialVersionUID = 1L;

	private transient LinkedList<Pattern> results;

	public void fwdPut(Pattern pattern) {
		if (to != null) {
			to.fwd(pattern);
		} else {
			if (results == null) {
				results = new LinkedList<Pattern>();
			}
			results.add(pattern);
		}
	}

	/**
	 * @return the oldest result not yet taken, or null when there is none
	 */
	public Pattern fwdGet() {
		return results == null ? null : results.poll();
	}
}
