/*
 * Amino-acid residue group that also keeps the residue-type text from the loop database, which
 * toString appends after 'sec str: '. clone returns a new LoopResidueGroup with the same flag,
 * code, name, amino and residue types, and a clone of each atom.
 */
package edu.pribelia.proteus.program.homodeller;

import org.biojava.bio.structure.AminoAcidImpl;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.io.PDBParseException;

public class LoopResidueGroup extends AminoAcidImpl {
	protected String residueType;

	public String getResidueType() {
		return residueType;
	}

	public void setResidueType(String residueType) {
		this.residueType = residueType;
	}

	public String toString() {
		return super.toString() + "sec str: " + this.residueType;
	}

	public Object clone() {
		LoopResidueGroup n = new LoopResidueGroup();

		n.setPDBFlag(this.has3D());
		n.setPDBCode(this.getPDBCode());
		n.setResidueType(this.getResidueType());
		try {
			n.setPDBName(this.getPDBName());
		} catch (PDBParseException e) {
			e.printStackTrace();
		}
		n.setAminoType(this.getAminoType());
		for (int i = 0; i < this.getAtoms().size(); i++) {
			Atom atom = (Atom) this.getAtoms().get(i);
			n.addAtom((Atom) atom.clone());
		}
		return n;
	}
}
