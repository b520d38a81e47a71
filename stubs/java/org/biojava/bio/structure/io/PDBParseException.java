/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure.io;

/**
 * Thrown when PDB data cannot be taken in.
 */
public class PDBParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDBParseException(String message) {
		super(message);
	}
}
