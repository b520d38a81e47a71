package edu.pribelia.proteus.program.homodeller;

import org.apache.log4j.Logger;

/**
 * A utility class to perform vector math operations
 */
public class VectorMath {
	/**
	 * Logger for this class
	 */
	private static Logger logger = Logger.getLogger(VectorMath.class);

	/**
	 * Set diff equal to difference of vectors v1 and v2
	 * 
	 * @param v1
	 *            First vector, to go on the left of the difference
	 * @param v2
	 *            Second vector, to go on the right of the difference
	 * @param diff
	 *            Where the difference will be stored
	 */
	public static void difference(double[] v1, double[] v2, double[] diff) {
		diff[0] = v1[0] - v2[0];
		diff[1] = v1[1] - v2[1];
		diff[2] = v1[2] - v2[2];
	}

	/**
	 * Set sum equal to the sum of vectors v1 and v2
	 * 
	 * @param v1
	 *            First vector, to go on the left of the sum
	 * @param v2
	 *            Second vector, to go on the right of the sum
	 * @param sum
	 *            Where the sum will be stored
	 */
	public static void summation(double[] v1, double[] v2, double[] sum) {
		sum[0] = v1[0] + v2[0];
		sum[1] = v1[1] + v2[1];
		sum[2] = v1[2] + v2[2];
	}

	/**
	 * Scale the given vector by the given scalar
	 * 
	 * @param vec
	 *            the vector to scale, scaled in place
	 * @param scalar
	 *            the scalar to multiply against vec
	 */
	public static void scale(double[] vec, double scalar) {
		vec[0] *= scalar;
		vec[1] *= scalar;
		vec[2] *= scalar;
	}

	/**
	 * Create a unit vector from the given vector
	 * 
	 * @param vec
	 *            the input vector
	 * @param uvec
	 *            the storage for the unit vector
	 */
	public static void unitVector(double[] vec, double[] uvec) {
		// A zero-length vector divides by zero and gives NaN components, so callers must pass a
		// non-zero vector.
		double mag = Math.sqrt(dotproduct(vec, vec));
		uvec[0] = vec[0] / mag;
		uvec[1] = vec[1] / mag;
		uvec[2] = vec[2] / mag;
	}

	/**
	 * Set result vector equal to the result of the cross product of input
	 * vectors a and b
	 * 
	 * @param a
	 *            First vector
	 * @param b
	 *            Second vector
	 * @param result
	 *            Where the cross product will be stored
	 */
	public static void crossproduct(double[] a, double[] b, double[] result) {
		// result must not be the same array as a or b, because result[0] is overwritten before
		// a[0] or b[0] is read for result[1].
		result[0] = a[1] * b[2] - b[1] * a[2];
		result[1] = a[2] * b[0] - b[2] * a[0];
		result[2] = a[0] * b[1] - b[0] * a[1];
	}

	/**
	 * Compute the dot product of vectors x and y
	 */
	public static double dotproduct(double[] x, double[] y) {
		return x[0] * y[0] + x[1] * y[1] + x[2] * y[2];
	}

	/**
	 * Compute the angle between two vectors, X and Y, in degrees
	 */
	public static double angle(double[] X, double[] Y) {

		double theta;

		double XY = dotproduct(X, Y);

		double Xlen = Math.sqrt(dotproduct(X, X));
		double Ylen = Math.sqrt(dotproduct(Y, Y));

		// A zero-length input makes cos_theta NaN. Both comparisons then fail and NaN is returned.
		// Values at or past ±1 map straight to 0 or 180, so acos never gets an out-of-range value.
		double cos_theta = XY / (Xlen * Ylen);

		if (cos_theta >= 1.) {
			theta = (double) 0.;
		} else if (cos_theta <= -1.) {
			theta = (double) 180.;
		} else {
			theta = (double) (Math.acos(cos_theta));
			theta = (double) (theta * (double) (180. / Math.PI));
		}

		return theta;
	}

	/**
	 * Rotate r about vector n theta degrees in the counter-clockwise direction
	 */
	public static void rotateCC(double[] n, double[] r, double theta) {
		// n must be a unit vector. This applies Rodrigues' rotation in place: r cosθ + (n × r)
		// sinθ + n(n·r)(1 − cosθ).
		double A, B, C;

		// The components are copied first because r is overwritten while its old values are still
		// needed.
		double n0 = n[0];
		double n1 = n[1];
		double n2 = n[2];
		double r0 = r[0];
		double r1 = r[1];
		double r2 = r[2];

		// Exactly ±180 is a half turn. It uses the reflection 2(n·r)n − r and avoids the small
		// non-zero sin(π). For example, n=(0,0,1) and r=(1,0,2) give (−1,0,2).
		if (theta != (double) 180. && theta != (double) -180.) {
			theta *= (double) (Math.PI / 180.0);

			A = Math.cos(theta);
			C = Math.sin(theta);
			B = (n0 * r0 + n1 * r1 + n2 * r2) * ((double) 1. - A);

			r[0] = A * r0 + B * n0 - C * (r1 * n2 - r2 * n1);
			r[1] = A * r1 + B * n1 - C * (r2 * n0 - r0 * n2);
			r[2] = A * r2 + B * n2 - C * (r0 * n1 - r1 * n0);
		} else {

			B = (n0 * r0 + n1 * r1 + n2 * r2) * (double) 2.;

			r[0] = -r0 + B * n0;
			r[1] = -r1 + B * n1;
			r[2] = -r2 + B * n2;
		}
	}

	/**
	 * Rotate about the X axis theta degrees in the counter-clockwise direction
	 * 
	 * @param r
	 *            The vector to be rotated
	 * @param theta
	 *            The measure of the rotation, in degrees
	 */

	public static void rotateX(double[] r, double theta) {

		double A, C;

		// Only exactly ±180 takes the sign-flip branch. Values such as 540 still go through cos
		// and sin.
		if (theta != (double) 180. && theta != (double) -180.) {
			theta *= (double) (Math.PI / 180.0);

			A = Math.cos(theta);
			C = Math.sin(theta);

			// The old r[1] is kept because r[1] is written before r[2] is computed.
			double r1 = r[1];
			double r2 = r[2];
			r[1] = A * r1 - C * r2;
			r[2] = A * r2 + C * r1;
		} else {
			r[1] *= -1.;
			r[2] *= -1.;
		}
		return;

	}

	/**
	 * Rotate about the Y axis theta degrees in the counter-clockwise direction
	 * 
	 * @param r
	 *            The vector to be rotated
	 * @param theta
	 *            The measure of the rotation, in degrees
	 */

	public static void rotateY(double[] r, double theta) {

		double A, C;

		if (theta != (double) 180. && theta != (double) -180.) {
			theta *= (double) (Math.PI / 180.0);

			A = Math.cos(theta);
			C = Math.sin(theta);

			double r0 = r[0];
			double r2 = r[2];
			// Signs follow the right-hand rule about Y, so 90 degrees turns (0,0,1) into (1,0,0),
			// up to rounding.
			r[0] = A * r0 + C * r2;
			r[2] = A * r2 - C * r0;
		} else {
			r[0] *= -1.;
			r[2] *= -1.;
		}
		return;

	}

	/**
	 * Rotate about the Z axis theta degrees in the counter-clockwise direction
	 * 
	 * @param r
	 *            The vector to be rotated
	 * @param theta
	 *            The measure of the rotation, in degrees
	 */

	public static void rotateZ(double[] r, double theta) {

		double A, C;

		if (theta != (double) 180. && theta != (double) -180.) {
			theta *= (double) (Math.PI / 180.0);

			A = Math.cos(theta);
			C = Math.sin(theta);

			double r0 = r[0];
			double r1 = r[1];
			// For example, 90 degrees turns (1,0,0) into (0,1,0), up to rounding.
			r[0] = A * r0 - C * r1;
			r[1] = A * r1 + C * r0;
		} else {
			r[0] *= -1.;
			r[1] *= -1.;
		}
		return;
	}

	/**
	 * Copy the input vector to the output vector
	 * 
	 * @param src
	 *            Input vector
	 * @param dst
	 *            Output vector
	 */
	public static void copyVector(double[] src, double[] dst) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];

		return;
	}

	/**
	 * Initialize the vector to a given constant
	 * 
	 * @param vec
	 *            vector to be initialized
	 * @param val
	 *            value to be copied to vec
	 */
	public static void initVector(double[] vec, double val) {
		vec[2] = val;
		vec[1] = val;
		vec[0] = val;
	}

	/**
	 * Set the components of the vector to x, y and z
	 * 
	 * @param vec
	 *            vector to be set
	 */
	public static void setVector(double[] vec, double x, double y, double z) {
		vec[0] = x;
		vec[1] = y;
		vec[2] = z;
	}

	public static double distance(double[] a, double[] b) {
		double dist = Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2])
				* (a[2] - b[2]));

		return dist;
	}

	/**
	 * Create a normalized vector
	 * 
	 * @param a
	 *            Input Vector
	 * @param c
	 *            Output Normalized Vector
	 */
	public static void normalize(double[] a, double[] c) {
		// As in unitVector, a zero vector yields NaN components.
		double mag = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);

		c[0] = a[0] / mag;
		c[1] = a[1] / mag;
		c[2] = a[2] / mag;
	}

	/**
	 * Print the coordinates of a vector to the logger, at the debug level
	 * 
	 * @param a
	 *            Input Vector
	 */
	public static void printvector(double[] a) {
		logger.debug(String.format("%.3f, %.3f, %.3f", a[0], a[1], a[2]));
	}
}
