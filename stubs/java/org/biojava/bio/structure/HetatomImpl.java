/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.structure.io.PDBParseException;

/**
 * A group of atoms that is neither an amino acid nor a nucleotide (also the base class of those).
 * Groups compare by identity.
 */
public class HetatomImpl implements Group {
	private static final long serialVersionUID = 1L;

	private List<Atom> atoms = new ArrayList<Atom>();
	private String pdbCode;
	private String pdbName;
	private boolean pdbFlag;

	public HetatomImpl() {
	}

	public Atom getAtom(String name) throws StructureException {
		for (Atom a : atoms) {
			if (a.getName() != null && a.getName().equals(name)) {
				return a;
			}
		}
		throw new StructureException("no atom " + name + " in group " + pdbName + " " + pdbCode);
	}

	public List<Atom> getAtoms() {
		return atoms;
	}

	public void addAtom(Atom atom) {
		atoms.add(atom);
		pdbFlag = true;
	}

	public boolean hasAtom(String name) {
		for (Atom a : atoms) {
			if (a.getName() != null && a.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public String getPDBCode() {
		return pdbCode;
	}

	public void setPDBCode(String pdbCode) {
		this.pdbCode = pdbCode;
	}

	public String getPDBName() {
		return pdbName;
	}

	public void setPDBName(String pdbName) throws PDBParseException {
		this.pdbName = pdbName;
	}

	public boolean has3D() {
		return pdbFlag;
	}

	public void setPDBFlag(boolean flag) {
		this.pdbFlag = flag;
	}

	/** Same class and fields, with cloned atoms. */
	public Object clone() {
		try {
			HetatomImpl g = (HetatomImpl) super.clone();
			g.atoms = new ArrayList<Atom>();
			for (Atom a : atoms) {
				g.atoms.add((Atom) a.clone());
			}
			return g;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public String toString() {
		return getClass().getSimpleName() + " " + pdbCode + " " + pdbName + " atoms: " + atoms.size() + " ";
	}
}
