package edu.pribelia.proteus.program.homodeller;

/**
 * Public mutable statics: a change here affects every later scoring in the same JVM.
 */
public class Settings {
	/* ================================================================
	 * amount added to the RMS itself before
	 * squaring, when the point is in the middle of the loop
	 * ( == max number of intermediate residues)
	 */
	public static int PENALTY_MIDDLE = 4;

	/* ======================================================
	 * amount added before squaring, when at an edge
	 * ( == 1 residue short of max inter-residues)
	 */
	public static int PENALTY_END = 1;

	/* ========================================================
	 * amount added at the square when in residue coil
	 * (== -1 means too few inter-residues found)
	 */
	public static int PENALTY_COIL = 0;

}
