package edu.pribelia.proteus.program.homodeller;

import org.biojava.bio.structure.Atom;

/**
 * Computes dihedral angles in degrees from four atom positions.
 */
public class TorsionUtils {
	static final int X = 0;
	static final int Y = 1;
	static final int Z = 2;

	/**
	 * Returns the signed dihedral of atm1-atm2-atm3-atm4 in [-180, 180], or the marker 360.0 when
	 * a bond vector fails dischk. The atm2-atm3 bond is checked only once, as q in the first
	 * stage.
	 */
	public static double torsion(Atom atm1, Atom atm2, Atom atm3, Atom atm4) {

		int ichk;

		/* Compute the vector differences pij=ri-rj */

		double[] p = vecdif(atm1, atm2);
		ichk = dischk(p);
		if (ichk > 0) {
			return 360.0;
		}
		double[] q = vecdif(atm3, atm2);
		ichk = dischk(q);
		if (ichk > 0) {
			return 360.0;
		}
		// x and y are normals to the planes (1,2,3) and (2,3,4), and the angle between them is the
		// dihedral.
		double[] x = cross(p, q);
		p = vecdif(atm2, atm3);
		q = vecdif(atm4, atm3);
		ichk = dischk(q);
		if (ichk > 0) {
			return 360.0;
		}
		double[] y = cross(p, q);

		// compute the dihedral angle in degrees
		double ret = angle(x, y);

		// The result is negative when x × y points along atm2 - atm3.
		q = cross(x, y);
		double chk = dot(p, q);
		if (chk > 0) {
			ret = -ret;
		}

		return ret;
	}

	static double[] vecdif(Atom vec1, Atom vec2) {
		double[] result = new double[3];

		result[X] = vec1.getX() - vec2.getX();
		result[Y] = vec1.getY() - vec2.getY();
		result[Z] = vec1.getZ() - vec2.getZ();

		return result;
	}

	/* Function to check the squared length of a difference vector for
	 * suitability of a torsional calculation */

	static int dischk(double[] atm) {

		// The squared length must lie in [0.5, 9.0], which is a length of about 0.71 to 3.0. For
		// example, a length of 1.5 gives 2.25 and is accepted.
		double dssq = dot(atm, atm);
		if (dssq < 0.50 || dssq > 9.00) {
			return 1;
		} else {
			return 0;
		}
	}

	/* Function to compute cross product of two vectors a & b, presently
	 * expressed relative to a common center */

	static double[] cross(double[] a, double[] b) {
		double[] result = new double[3];

		result[X] = a[Y] * b[Z] - b[Y] * a[Z];
		result[Y] = a[Z] * b[X] - b[Z] * a[X];
		result[Z] = a[X] * b[Y] - b[X] * a[Y];

		return result;
	}

	/* Function to compute dot product of two vectors x & y */

	static double dot(double[] x, double[] y) {
		double dotprod = 0;
		for (int i = 0; i < 3; i++) {
			dotprod += x[i] * y[i];
		}
		return dotprod;
	}

	/* Function to compute the angle between two vectors x & y. The dot product
	 * of the two vectors is computed and limit checking is performed to
	 * eliminate small denominators and domain errors in computing arccosine */

	static double angle(double[] x, double[] y) {
		double magx = Math.sqrt(dot(x, x));
		double magy = Math.sqrt(dot(y, y));
		double q = magx * magy;
		// The floor keeps collinear input finite. A zero normal gives 0 / 1e-7 = 0, so the result
		// is 90 degrees.
		if (q < 1.0e-07) {
			q = (double) 1.0e-07;
		}
		double ang = dot(x, y) / q;

		// Rounding can push the cosine slightly past ±1, where acos would return NaN.
		if (ang > 1.0) {
			ang = 1.0;
		}
		if (ang < -1.0) {
			ang = -1.0;
		}
		// 57.29577951 is 180/π and converts radians to degrees.
		ang = (double) (57.29577951 * Math.acos(ang));
		return ang;
	}

}
