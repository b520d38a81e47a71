/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

/**
 * A nucleotide group.
 */
public class NucleotideImpl extends HetatomImpl {
	private static final long serialVersionUID = 1L;

	public NucleotideImpl() {
	}
}
