/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

/**
 * Thrown when a structure lacks something asked for, such as a named atom.
 */
public class StructureException extends Exception {
	private static final long serialVersionUID = 1L;

	public StructureException(String message) {
		super(message);
	}
}
