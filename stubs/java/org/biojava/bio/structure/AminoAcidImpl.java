/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

/**
 * An amino-acid group.
 */
public class AminoAcidImpl extends HetatomImpl implements AminoAcid {
	private static final long serialVersionUID = 1L;

	private Character aminoType;

	public AminoAcidImpl() {
	}

	public Character getAminoType() {
		return aminoType;
	}

	public void setAminoType(Character aminoType) {
		this.aminoType = aminoType;
	}

	public String toString() {
		return super.toString() + "type: " + aminoType + " ";
	}
}
