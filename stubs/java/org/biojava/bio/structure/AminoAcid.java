/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

/**
 * An amino-acid group with its one-letter code.
 */
public interface AminoAcid extends Group {
	Character getAminoType();

	void setAminoType(Character aminoType);
}
