package edu.pribelia.proteus.program.homodeller;

import java.io.Serializable;

/**
 * The dihedral angles of one residue, in degrees: phi, psi, omega and the first side-chain angle
 * chi. 360 marks phi or psi at a chain end, 0 phi or psi next to a gap, 999 a missing chi.
 */
public class Angle implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared marker for a residue whose angles cannot be computed (a gap or a missing backbone
	 * atom): phi and psi 0, chi missing.
	 */
	public static final Angle EMPTY = new Angle();

	public double phi;
	public double psi;
	/** Trans peptide bond unless set. */
	public double omega = 180.0;
	public double chi = 999.0;

	public Angle() {
	}

	public double getPhi() {
		return phi;
	}

	public void setPhi(double phi) {
		this.phi = phi;
	}

	public double getPsi() {
		return psi;
	}

	public void setPsi(double psi) {
		this.psi = psi;
	}

	public void setOmega(double omega) {
		this.omega = omega;
	}

	public double getChi() {
		return chi;
	}

	public void setChi(double chi) {
		this.chi = chi;
	}

	public String toString() {
		return "phi=" + phi + " psi=" + psi + " omega=" + omega + " chi=" + chi;
	}
}
