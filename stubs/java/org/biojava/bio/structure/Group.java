/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

import java.io.Serializable;
import java.util.List;

import org.biojava.bio.structure.io.PDBParseException;

/**
 * A residue or hetero group: a list of atoms (live, in file order), the residue number with
 * insertion code (PDB code) and the 3-letter residue name (PDB name).
 */
public interface Group extends Serializable, Cloneable {
	/** The first atom with this exact (trimmed) name; throws when there is none. */
	Atom getAtom(String name) throws StructureException;

	List<Atom> getAtoms();

	void addAtom(Atom atom);

	boolean hasAtom(String name);

	String getPDBCode();

	void setPDBCode(String pdbCode);

	String getPDBName();

	void setPDBName(String pdbName) throws PDBParseException;

	boolean has3D();

	void setPDBFlag(boolean flag);

	/** Deep copy. */
	Object clone();
}
