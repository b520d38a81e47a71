/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

/**
 * An atom read from a PDB record. clone copies the coordinates too, so a cloned atom can be
 * moved without moving the original.
 */
public class AtomImpl implements Atom {
	private static final long serialVersionUID = 1L;

	private String name;
	private String fullName;
	private double[] coords = new double[3];
	private int pdbSerial;
	private double occupancy = 1.0;
	private double tempFactor;

	public AtomImpl() {
	}

	public double[] getCoords() {
		return coords;
	}

	public void setCoords(double[] coords) {
		this.coords = coords;
	}

	public double getX() {
		return coords[0];
	}

	public double getY() {
		return coords[1];
	}

	public double getZ() {
		return coords[2];
	}

	public void setX(double x) {
		coords[0] = x;
	}

	public void setY(double y) {
		coords[1] = y;
	}

	public void setZ(double z) {
		coords[2] = z;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? null : name.trim();
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getPDBserial() {
		return pdbSerial;
	}

	public void setPDBserial(int serial) {
		this.pdbSerial = serial;
	}

	public double getOccupancy() {
		return occupancy;
	}

	public void setOccupancy(double occupancy) {
		this.occupancy = occupancy;
	}

	public double getTempFactor() {
		return tempFactor;
	}

	public void setTempFactor(double tempFactor) {
		this.tempFactor = tempFactor;
	}

	public Object clone() {
		try {
			AtomImpl a = (AtomImpl) super.clone();
			a.coords = coords.clone();
			return a;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public String toString() {
		return name + " " + pdbSerial + " " + coords[0] + " " + coords[1] + " " + coords[2];
	}
}
