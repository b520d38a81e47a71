/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

import java.io.Serializable;

/**
 * One atom. getCoords returns the atom's own array, so changing it moves the atom.
 */
public interface Atom extends Serializable, Cloneable {
	double[] getCoords();

	void setCoords(double[] coords);

	double getX();

	double getY();

	double getZ();

	void setX(double x);

	void setY(double y);

	void setZ(double z);

	/** Trimmed name, e.g. "CA". */
	String getName();

	void setName(String name);

	/** The 4-character PDB name field, e.g. " CA ". */
	String getFullName();

	void setFullName(String fullName);

	int getPDBserial();

	void setPDBserial(int serial);

	double getOccupancy();

	void setOccupancy(double occupancy);

	double getTempFactor();

	void setTempFactor(double tempFactor);

	/** Deep copy, coordinates included. */
	Object clone();
}
