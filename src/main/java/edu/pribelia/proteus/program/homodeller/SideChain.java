/*
 * Amino-acid group for a side-chain database entry, adding the angle read from its header line.
 */
package edu.pribelia.proteus.program.homodeller;

import java.util.List;

import org.biojava.bio.structure.AminoAcidImpl;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.io.PDBParseException;

public class SideChain extends AminoAcidImpl {
	private double angle;

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public String toString() {
		String str = super.toString();
		str += ", angle: " + this.getAngle();
		return str;
	}

	/**
	 * Returns the N, CA and C coordinates as rows of x, y and z in that order; the group must hold
	 * all three atoms.
	 */
	public static double[][] getReferenceCoordinates(Group sideChain) throws StructureException {

		Atom A, B, C;

		A = sideChain.getAtom("N");
		B = sideChain.getAtom("CA");
		C = sideChain.getAtom("C");

		return new double[][] { { A.getX(), A.getY(), A.getZ() },
				{ B.getX(), B.getY(), B.getZ() }, { C.getX(), C.getY(), C.getZ() } };

	}

	/**
	 * The copy is a plain AminoAcidImpl, so the angle is not carried over; each cloned atom gets a
	 * new coordinate array, so moving the copy leaves the original's coordinates unchanged.
	 */
	public Object clone() {
		AminoAcidImpl n = new AminoAcidImpl();

		n.setPDBFlag(this.has3D());
		n.setPDBCode(this.getPDBCode());
		try {
			n.setPDBName(this.getPDBName());
		} catch (PDBParseException e) {
			e.printStackTrace();
		}
		n.setAminoType(this.getAminoType());
		List<Atom> atoms = this.getAtoms();
		for (Atom atom : atoms) {
			Atom newAtom = (Atom) atom.clone();
			double newCoords[] = new double[3];
			double coords[] = atom.getCoords();
			System.arraycopy(coords, 0, newCoords, 0, coords.length);
			newAtom.setCoords(newCoords);
			n.addAtom(newAtom);
		}
		return n;
	}

}
