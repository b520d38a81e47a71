/*
 * Stand-in for ca.smontgomerie.util.Math.MathExt, which no registry serves. Written for this
 * project from its one caller (HomodellerUtils.getDistance).
 */
package ca.smontgomerie.util.Math;

/**
 * Small arithmetic helpers.
 */
public final class MathExt {
	private MathExt() {
	}

	/** x times x. */
	public static double square(double x) {
		return x * x;
	}
}
