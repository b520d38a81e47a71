package edu.pribelia.proteus.program.homodeller;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * Loop closure by cyclic coordinate descent. The dihedrals of the residues between two anchors are
 * turned one at a time until the moving copy of the C-terminal anchor's CA, C1 and N reaches its
 * fixed position. All angles here are in degrees.
 */
public class CCD {
	private static Logger logger = Logger.getLogger(CCD.class);
	/**
	 * Positions of atoms within a group's atom list. rotatePhiPsi moves atoms by these positions
	 * rather than by name, so every group's atom list must keep this order.
	 */
	final static int	CA	= 1;
	final static int	C1	= 2;
	final static int	O	= 3;
	final static int	N	= 4;
	final static int	CA2	= 5;
	final static int	HN	= 6;
	final static int	HNp	= 7;
	final static int	HNp2	= 8;
	final static int	HNp3	= 9;
	final static int	HA	= 10;
	final static int	HA2	= 11;
	final static int	CB	= 11;
	final static int	CG	= 12;

	/**
	 * Column indices into original_angles, and the values of the angleType argument of
	 * getClosestAllowedAngle.
	 */
	final static int ANGLE_TYPE_PHI = 0;
	final static int ANGLE_TYPE_PSI = 1;
	final static int ANGLE_TYPE_OMEGA = 2;
	final static int USE_SIDECHAINS = 1;
	final static int MAX_ATOMS = 35;
	final static int CCD_SEG_LENGTH = 4;
	/**
	 * The Ramachandran grid has 36 cells of 10 degrees on each axis.
	 */
	final static int RAMA_LEN = 36;
	final static double ANGLE_SNAP_MARGIN = 1.0;
	/**
	 * In degrees. A constrained change no larger than this is not applied.
	 */
	final static double ANGLE_CHANGE_THRESHOLD = 0.00002;

	private final static boolean DEBUG = true;

	/**
	 * When set, nextPeptide turns CA2 so that the residue's C1-N torsion matches its stored omega.
	 */
	private static boolean adjustOmega = true;

	/**
	 * Closes the segment from N_anchor_index to C_anchor_index, both included, by changing only
	 * the residues strictly between them. Returns false if closure does not converge within 5000
	 * passes; the original angles are then restored. angles must hold an entry for every index in
	 * the range, or reading the missing entry throws.
	 */
	public static boolean adjustSegmentCCD(Chain chain, int numRes,
			int N_anchor_index, int C_anchor_index, int rama_score_threshold)
			throws StructureException {

		boolean closureFailed = false;

		double[] target_CA = new double[3];
		double[] target_C1 = new double[3];
		double[] target_N = new double[3];

		double[] curr_CA = new double[3];
		double[] curr_C1 = new double[3];
		double[] curr_N = new double[3];

		double[] curr_CA_translated = new double[3];
		double[] curr_C1_translated = new double[3];
		double[] curr_N_translated = new double[3];

		double[] rotationAxis = new double[3];
		double[] vec_O1 = new double[3];
		double[] vec_O2 = new double[3];
		double[] vec_O3 = new double[3];
		double[] temp = new double[3];
		double[] basePoint = new double[3];
		double sumOfSquaredDistances;
		int num_passes;
		double alpha;

		double[] vec_r1 = new double[3];
		double[] vec_r2 = new double[3];
		double[] vec_r3 = new double[3];
		double[] vec_r1_unit = new double[3];
		double[] vec_r2_unit = new double[3];
		double[] vec_r3_unit = new double[3];
		double[] vec_s1 = new double[3];
		double[] vec_s2 = new double[3];
		double[] vec_s3 = new double[3];
		double[] vec_f1 = new double[3];
		double[] vec_f2 = new double[3];
		double[] vec_f3 = new double[3];

		double alpha_rad;
		double tan_alpha;
		double second_deriv;
		double mag_r1;
		double mag_r2;
		double mag_r3;
		double alpha_withTwoSolutions;
		double desired_phi;
		double desired_psi;
		double desired_omega;
		double phi;
		double psi;
		double omega;

		// One row per residue from the N anchor to the C anchor inclusive, indexed by i -
		// N_anchor_index, so the originals can be put back on failure.
		double[][] original_angles = new double[C_anchor_index
				- N_anchor_index + 1][3];
		int i;
		int j;

		logger.debug(String.format("\nAdjusting residues %d to %d:\n", N_anchor_index, C_anchor_index));

		ArrayList<Group> residues = chain.getGroups();
		TreeMap<Integer, Angle> angles = HomodellerUtils.getAngles(chain);

		// This snapshot is taken before setCorrectedAngles and the passes below overwrite the
		// angles in place.
		for (i = N_anchor_index; i <= C_anchor_index; i++) {
			j = (i - N_anchor_index);
			original_angles[j][ANGLE_TYPE_PHI] = angles.get(i).phi;
			original_angles[j][ANGLE_TYPE_PSI] = angles.get(i).psi;
			original_angles[j][ANGLE_TYPE_OMEGA] = angles.get(i).omega;
		}

		/**
		 * Load up the target coordinates of the C-terminal anchor
		 */
		VectorMath.copyVector(residues.get(C_anchor_index).getAtom("CA")
				.getCoords(), target_CA);
		VectorMath.copyVector(residues.get(C_anchor_index).getAtom("C1")
				.getCoords(), target_C1);
		VectorMath.copyVector(residues.get(C_anchor_index).getAtom("N")
				.getCoords(), target_N);

		// The targets are read before any rebuild, because rebuilding the segment moves the C
		// anchor residue itself. Angles are corrected for interior residues only; the anchors keep
		// their stored angles.
		setCorrectedAngles(residues, angles, numRes, N_anchor_index + 1,
				C_anchor_index - 1, rama_score_threshold);

		logger.debug(String.format("------------ Beginning loop closure ------------\n"));

		/**
		 * Apply CCD
		 */
		rebuildPeptideSegment(residues, angles, N_anchor_index, C_anchor_index,
				true);

		// After the first rebuild, these are where the C anchor atoms landed. From here on they
		// are tracked by rotation and not reread.
		VectorMath.copyVector(residues.get(C_anchor_index).getAtom("CA")
				.getCoords(), curr_CA);
		VectorMath.copyVector(residues.get(C_anchor_index).getAtom("C1")
				.getCoords(), curr_C1);
		VectorMath.copyVector(residues.get(C_anchor_index).getAtom("N")
				.getCoords(), curr_N);

		// Sum of the squared misses of the three anchor atoms. For example, misses of 0.3, 0.4 and
		// 0 give 0.09 + 0.16 + 0 = 0.25.
		sumOfSquaredDistances = VectorMath.distance(curr_CA, target_CA)
				* VectorMath.distance(curr_CA, target_CA)
				+ VectorMath.distance(curr_C1, target_C1)
				* VectorMath.distance(curr_C1, target_C1)
				+ VectorMath.distance(curr_N, target_N)
				* VectorMath.distance(curr_N, target_N);

		// The loop runs at least 20 passes even if the segment is already closed, then continues
		// until the sum is at most 0.000001.
		num_passes = 0;
		// Cycle all the angles to convergence.

		OUTER: while (num_passes < 20 || sumOfSquaredDistances > 0.000001) {

			// This check sits at the top of the loop, so 5000 full passes run before giving up. On
			// failure only the anchor-to-anchor range is rebuilt from the restored angles, and the
			// remaining miss is logged.
			if (num_passes >= 5000) {
				closureFailed = true;

				logger.debug(String
						.format("**LOOP CLOSURE FAILED** (sumOfSquaredDistances = %f). Restoring original angles yields C-terminal coordinates as follows:\n", sumOfSquaredDistances));

				for (i = N_anchor_index; i <= C_anchor_index; i++) {
					j = (i - N_anchor_index);
					angles.get(i).phi = original_angles[j][ANGLE_TYPE_PHI];
					angles.get(i).psi = original_angles[j][ANGLE_TYPE_PSI];
					angles.get(i).omega = original_angles[j][ANGLE_TYPE_OMEGA];
				}

				rebuildPeptideSegment(residues, angles, N_anchor_index,
						C_anchor_index, false);

				VectorMath.copyVector(residues.get(C_anchor_index).getAtom("CA")
						.getCoords(), curr_CA);
				VectorMath.copyVector(residues.get(C_anchor_index).getAtom("C1")
						.getCoords(), curr_C1);
				VectorMath.copyVector(residues.get(C_anchor_index).getAtom("N")
						.getCoords(), curr_N);

				sumOfSquaredDistances = VectorMath.distance(curr_CA, target_CA)
						* VectorMath.distance(curr_CA, target_CA)
						+ VectorMath.distance(curr_C1, target_C1)
						* VectorMath.distance(curr_C1, target_C1)
						+ VectorMath.distance(curr_N, target_N)
						* VectorMath.distance(curr_N, target_N);

				logger.debug(String
						.format("curr: (%f, %f, %f), (%f, %f, %f), (%f, %f, %f)\n",
								curr_CA[0], curr_CA[1], curr_CA[2], curr_C1[0],
								curr_C1[1], curr_C1[2], curr_N[0], curr_N[1],
								curr_N[2]));

				logger.debug(String.format(
						"Restored sumOfSquaredDistances = %f\n",
						sumOfSquaredDistances));

				break OUTER;
			}

			// The anchors are never turned; only interior residues move.
			for (i = N_anchor_index + 1; i < C_anchor_index; i++) {

				// Residue i is rebuilt from its current angles first, so the axes below come from
				// up-to-date coordinates.
				rebuildPeptideSegment(residues, angles, i, i, true);

				/* apply CCD algorithm for each dihedral */
				for (int whichAngleType = 0; whichAngleType < 3; whichAngleType++) {

					// Each group holds one peptide unit (CA, C1, O, N, CA2), so the N bonded to
					// residue i's CA is the N of group i-1. The phi axis runs from that N to CA,
					// psi from CA to C1, and omega from C1 to N. applyRotation turns false when
					// the constrained angle barely differs from the stored one.
					boolean applyRotation = true;

					/* compute the vector OiCa: unit vector axis: rotationAxis */

					/** PHI **/
					if (whichAngleType == ANGLE_TYPE_PHI) {
						/** base point: residue i's N **/
						VectorMath.difference(
								residues.get(i).getAtom("CA").getCoords(),
								residues.get(i - 1).getAtom("N").getCoords(),
								rotationAxis);
						VectorMath.unitVector(rotationAxis, rotationAxis);

						VectorMath.copyVector(residues.get(i - 1).getAtom("N")
								.getCoords(), basePoint);
					}
					/** PSI **/
					else if (whichAngleType == ANGLE_TYPE_PSI) {
						/** base point: residue i's CA **/
						VectorMath.difference(
								residues.get(i).getAtom("C1").getCoords(),
								residues.get(i).getAtom("CA").getCoords(),
								rotationAxis);
						VectorMath.unitVector(rotationAxis, rotationAxis);

						VectorMath.copyVector(residues.get(i).getAtom("CA")
								.getCoords(), basePoint);
					}
					/** OMEGA **/
					else {
						/** axis: C1N **/
						VectorMath.difference(
								residues.get(i).getAtom("N").getCoords(),
								residues.get(i).getAtom("C1").getCoords(),
								rotationAxis);
						VectorMath.unitVector(rotationAxis, rotationAxis);

						/** base point: C1 **/
						VectorMath.copyVector(residues.get(i).getAtom("C1")
								.getCoords(), basePoint);
					}

					/** compute the intersection of the rotation axis **/
					/** with current Ca, C1, and N position vectors **/

					/** O1 (current Ca) ***/
					/*
					 * translate the Ca vector such that the rotation axis goes
					 * through the origin in the translated basis
					 */
					VectorMath.difference(curr_CA, basePoint,
							curr_CA_translated);

					/* get the projection vector */
					VectorMath.copyVector(rotationAxis, temp);
					// This is the foot of the perpendicular from the atom to the axis: basePoint
					// plus the component of the offset along the axis. Dividing by the axis's
					// squared length keeps the projection correct even for a non-unit axis.
					VectorMath.scale(temp, VectorMath.dotproduct(
							curr_CA_translated, rotationAxis)
							/ VectorMath.dotproduct(rotationAxis, rotationAxis));

					/* convert back from vector basis to origin basis */
					VectorMath.summation(temp, basePoint, vec_O1);

					/** O2 (current C1) ***/
					/*
					 * translate the C1 vector such that the rotation axis goes
					 * through the origin in the translated basis
					 */
					VectorMath.difference(curr_C1, basePoint,
							curr_C1_translated);

					/* get the projection vector */
					VectorMath.copyVector(rotationAxis, temp);
					VectorMath.scale(temp, VectorMath.dotproduct(
							curr_C1_translated, rotationAxis)
							/ VectorMath.dotproduct(rotationAxis, rotationAxis));

					/* convert back from vector basis to origin basis */
					VectorMath.summation(temp, basePoint, vec_O2);

					/** O3 (current N) ***/
					/*
					 * translate the N vector such that the rotation axis goes
					 * through the origin in the translated basis
					 */
					VectorMath
							.difference(curr_N, basePoint, curr_N_translated);

					/* get the projection vector */
					VectorMath.copyVector(rotationAxis, temp);
					VectorMath.scale(temp, VectorMath.dotproduct(
							curr_N_translated, rotationAxis)
							/ VectorMath.dotproduct(rotationAxis, rotationAxis));

					/* convert back from vector basis to origin basis */

					VectorMath.summation(temp, basePoint, vec_O3);

					/* Compute R vectors */
					VectorMath.difference(curr_CA, vec_O1, vec_r1);
					VectorMath.difference(curr_C1, vec_O2, vec_r2);
					VectorMath.difference(curr_N, vec_O3, vec_r3);

					/* normalize R vectors */
					VectorMath.unitVector(vec_r1, vec_r1_unit);
					VectorMath.unitVector(vec_r2, vec_r2_unit);
					VectorMath.unitVector(vec_r3, vec_r3_unit);
					mag_r1 = VectorMath.distance(curr_CA, vec_O1);
					mag_r2 = VectorMath.distance(curr_C1, vec_O2);
					mag_r3 = VectorMath.distance(curr_N, vec_O3);

					/* Compute a set of S vectors (crossproducts) */
					VectorMath.crossproduct(vec_r1_unit, rotationAxis, vec_s1);
					VectorMath.crossproduct(vec_r2_unit, rotationAxis, vec_s2);
					VectorMath.crossproduct(vec_r3_unit, rotationAxis, vec_s3);

					/* Compute a set of corresponding F vectors */

					VectorMath.difference(target_CA, vec_O1, vec_f1);
					VectorMath.difference(target_C1, vec_O2, vec_f2);
					VectorMath.difference(target_N, vec_O3, vec_f3);

					/**
					 * Use F and S vectors to compute tan(alpha) (based on CCD
					 * paper)
					 */
					tan_alpha = (VectorMath.dotproduct(vec_f1, vec_s1) * mag_r1
							+ VectorMath.dotproduct(vec_f2, vec_s2) * mag_r2 + VectorMath
							.dotproduct(vec_f3, vec_s3)
							* mag_r3)
							/ (VectorMath.dotproduct(vec_f1, vec_r1_unit)
									* mag_r1
									+ VectorMath.dotproduct(vec_f2, vec_r2_unit)
									* mag_r2 + VectorMath.dotproduct(vec_f3,
									vec_r3_unit)
									* mag_r3);

					/* use tangent to get angle alpha */
					alpha_rad = Math.atan(tan_alpha);

					/* determine second derivative sign */
					second_deriv = 2
							* (Math.cos(alpha_rad)
									* VectorMath.dotproduct(vec_f1, vec_r1_unit)
									* mag_r1
									+ Math.sin(alpha_rad)
									* VectorMath.dotproduct(vec_f1, vec_s1)
									* mag_r1
									+ Math.cos(alpha_rad)
									* VectorMath.dotproduct(vec_f2, vec_r2_unit)
									* mag_r2
									+ Math.sin(alpha_rad)
									* VectorMath.dotproduct(vec_f2, vec_s2)
									* mag_r2
									+ Math.cos(alpha_rad)
									* VectorMath.dotproduct(vec_f3, vec_r3_unit)
									* mag_r3 + Math.sin(alpha_rad)
									* VectorMath.dotproduct(vec_f3, vec_s3)
									* mag_r3);

					/*
					 * 2nd derivative sign: > 0 --> sequence of minima separated
					 * by maxima < 0 --> sequence of maxima separated by minima
					 * = 0 --> inflection
					 */
					if (second_deriv < 0) { /* Need to check for underflow? */

						/* Switch solution */
						if (alpha_rad >= 0) {
							// Math.atan returns a value in (-pi/2, pi/2), and the other stationary
							// point lies pi away. Shifting toward zero keeps alpha in [-pi, pi];
							// for example, 1.0 rad becomes 1.0 - pi, about -2.14.
							alpha_withTwoSolutions = alpha_rad - Math.PI;
						} else {
							alpha_withTwoSolutions = alpha_rad + Math.PI;
						}
						alpha_rad = alpha_withTwoSolutions;
					}

					alpha = alpha_rad * 180.0 / Math.PI;

					/* wrap alpha into (-180,180) */
					if (alpha < (-180)) {
						alpha += 360.0;
					} else if (alpha > 180) {
						alpha -= 360.0;
					}

					/*
					 * For each type of angle, check to make sure that the
					 * angles allowed by the constraints and the angle snapped
					 * to the closest allowed angle are within a reasonable
					 * distance. If they are, this indicates the angle is out of
					 * range (constraints), so don't apply the alpha (otherwise,
					 * numerical precision problems can blow the peptide up). If
					 * they are not within a reasonable range, apply the alpha
					 * normally and snap to the closest allowed combination of
					 * angles.
					 */

					if (whichAngleType == ANGLE_TYPE_PHI) {
						/* desired rotation based on CCD alpha clipping */
						desired_phi = angles.get(i).phi;
						// The CCD angle is subtracted from the stored dihedral and wrapped once
						// into [-180, 180]. For example, phi -170 minus alpha 20 gives -190, which
						// is stored as 170.
						desired_phi -= alpha;
						if (desired_phi < (-180)) {
							desired_phi += 360;
						} else if (desired_phi > 180) {
							desired_phi -= 360;
						}
						/*
						 * closest allowed rotation based on constraints
						 */

						phi = getClosestAllowedAngle(residues, angles, i,
								numRes, desired_phi, ANGLE_TYPE_PHI);
						// Changes of ANGLE_CHANGE_THRESHOLD or less leave both the stored angle
						// and the coordinates untouched.
						if (Math.abs(phi - angles.get(i).phi) > ANGLE_CHANGE_THRESHOLD) {
							if (desired_phi != phi) {
								logger.debug(String
										.format("%s %d: constraints changed phi: %f --> %f (original = %f)\n",
												residues.get(i).getPDBName(), i,
												desired_phi, phi,
												angles.get(i).phi));
								logger.debug(String
										.format("   staring at phi = %f (phiindex = %d), psi = %f (psiindex = %d)\n",
												angles.get(i).phi,
												getPhiIndex(angles.get(i).phi),
												angles.get(i).psi,
												getPsiIndex(angles.get(i).psi)));
								logger.debug(String
										.format("   ending at phi = %f (phiindex = %d), desired_phi = %f (phiindex = %d)\n",
												phi, getPhiIndex(phi),
												desired_phi,
												getPhiIndex(desired_phi)));
							}
							// alpha is replaced by the change actually stored, so the atoms and
							// the tracked anchor copy turn by exactly what the angle record says.
							alpha = phi - angles.get(i).phi;
							angles.get(i).phi = phi;
						} else {
							applyRotation = false;
						}
					} else if (whichAngleType == ANGLE_TYPE_PSI) {
						/* desired rotation based on CCD alpha clipping */
						desired_psi = angles.get(i).psi;
						desired_psi -= alpha;
						if (desired_psi < (-180)) {
							desired_psi += 360;
						} else if (desired_psi > 180) {
							desired_psi -= 360;
						}
						/*
						 * closest allowed rotation based on constraints
						 */
						psi = getClosestAllowedAngle(residues, angles, i,
								numRes, desired_psi, ANGLE_TYPE_PSI);
						if (Math.abs(psi - angles.get(i).psi) > ANGLE_CHANGE_THRESHOLD) {
							if (desired_psi != psi) {
								logger.debug(String
										.format("%s %d: constraints changed psi: %f --> %f (original = %f)\n",
												residues.get(i).getPDBName(), i,
												desired_psi, psi,
												angles.get(i).psi));
								logger.debug(String
										.format("   staring at phi = %f (phiindex = %d), psi = %f (psiindex = %d)\n",
												angles.get(i).phi,
												getPhiIndex(angles.get(i).phi),
												angles.get(i).psi,
												getPsiIndex(angles.get(i).psi)));
								logger.debug(String
										.format("   ending at psi = %f (psiindex = %d), desired_psi = %f (psiindex = %d)\n",
												psi, getPsiIndex(psi),
												desired_psi,
												getPsiIndex(desired_psi)));
							}
							alpha = psi - angles.get(i).psi;
							angles.get(i).psi = psi;
						} else {
							applyRotation = false;
						}
					} else {
						/* desired rotation based on CCD alpha clipping */
						desired_omega = angles.get(i).omega;
						desired_omega -= alpha;
						if (desired_omega < (-180)) {
							desired_omega += 360;
						} else if (desired_omega > 180) {
							desired_omega -= 360;
						}
						/*
						 * closest allowed rotation based on constraints
						 */
						omega = getClosestAllowedAngle(residues, angles, i,
								numRes, desired_omega, ANGLE_TYPE_OMEGA);

						if (Math.abs(omega - angles.get(i).omega) > ANGLE_CHANGE_THRESHOLD) {
							if (desired_omega != omega) {
								logger.debug(String
										.format("%s %d: constraints changed omega: %f --> %f (original = %f)\n",
												residues.get(i).getPDBName(), i,
												desired_omega, omega,
												angles.get(i).omega));
							}
							alpha = omega - angles.get(i).omega;
							angles.get(i).omega = omega;
						} else {
							applyRotation = false;
						}
					}

					if (applyRotation) {
						/** Rotate around this dihedral angle **/
						if (whichAngleType == ANGLE_TYPE_PHI) {
							/**
							 * for phi, rotate C1, N and CA2 of residue i
							 **/
							VectorMath.difference(residues.get(i).getAtom("C1")
									.getCoords(),
									basePoint, residues.get(i).getAtom("C1")
											.getCoords());
							VectorMath.difference(residues.get(i).getAtom("N")
									.getCoords(),
									basePoint, residues.get(i).getAtom("N")
											.getCoords());
							VectorMath.difference(residues.get(i).getAtom("CA2")
									.getCoords(),
									basePoint, residues.get(i).getAtom("CA2")
											.getCoords());

							// rotateCC turns about an axis through the origin, so these atoms were
							// first shifted by basePoint and are shifted back afterwards. Only
							// atoms of residue i that lie past the axis move.
							VectorMath.rotateCC(rotationAxis, residues.get(i)
									.getAtom("C1").getCoords(), alpha);
							VectorMath.rotateCC(rotationAxis, residues.get(i)
									.getAtom("N").getCoords(), alpha);
							VectorMath.rotateCC(rotationAxis, residues.get(i)
									.getAtom("CA2").getCoords(), alpha);

							VectorMath.summation(residues.get(i).getAtom("C1")
									.getCoords(), basePoint, residues.get(i)
									.getAtom("C1").getCoords());
							VectorMath.summation(residues.get(i).getAtom("N")
									.getCoords(), basePoint, residues.get(i)
									.getAtom("N").getCoords());
							VectorMath.summation(residues.get(i).getAtom("CA2")
									.getCoords(), basePoint, residues.get(i)
									.getAtom("CA2").getCoords());

						} else if (whichAngleType == ANGLE_TYPE_PSI) {
							/** for psi, do the following two atoms **/
							VectorMath.difference(residues.get(i).getAtom("N")
									.getCoords(),
									basePoint, residues.get(i).getAtom("N")
											.getCoords());
							VectorMath.difference(residues.get(i).getAtom("CA2")
									.getCoords(),
									basePoint, residues.get(i).getAtom("CA2")
											.getCoords());

							VectorMath.rotateCC(rotationAxis, residues.get(i)
									.getAtom("N").getCoords(), alpha);
							VectorMath.rotateCC(rotationAxis, residues.get(i)
									.getAtom("CA2").getCoords(), alpha);

							VectorMath.summation(residues.get(i).getAtom("N")
									.getCoords(), basePoint, residues.get(i)
									.getAtom("N").getCoords());
							VectorMath.summation(residues.get(i).getAtom("CA2")
									.getCoords(), basePoint, residues.get(i)
									.getAtom("CA2").getCoords());

						} else {
							/** then for omega, do just one atom **/
							VectorMath.difference(residues.get(i).getAtom("CA2")
									.getCoords(),
									basePoint, residues.get(i).getAtom("CA2")
											.getCoords());
							VectorMath.rotateCC(rotationAxis, residues.get(i)
									.getAtom("CA2").getCoords(), alpha);
							VectorMath.summation(residues.get(i).getAtom("CA2")
									.getCoords(), basePoint, residues.get(i)
									.getAtom("CA2").getCoords());

						}

						/** rotate the position vectors **/
						VectorMath.difference(curr_CA, basePoint,
								curr_CA_translated);
						VectorMath.difference(curr_C1, basePoint,
								curr_C1_translated);
						VectorMath.difference(curr_N, basePoint,
								curr_N_translated);

						// The tracked copy of the C anchor turns by the same alpha, so the next
						// dihedral sees the moved end without rebuilding the rest of the segment.
						VectorMath.rotateCC(rotationAxis, curr_CA_translated,
								alpha);
						VectorMath.rotateCC(rotationAxis, curr_C1_translated,
								alpha);
						VectorMath.rotateCC(rotationAxis, curr_N_translated,
								alpha);

						VectorMath.summation(curr_CA_translated, basePoint,
								curr_CA);
						VectorMath.summation(curr_C1_translated, basePoint,
								curr_C1);
						VectorMath.summation(curr_N_translated, basePoint,
								curr_N);

					}

				}// end of dihedrals

			}/* end of residue i */

			// The sum is recomputed once per pass, after every interior dihedral has been tried.
			sumOfSquaredDistances = VectorMath.distance(curr_CA, target_CA)
					* VectorMath.distance(curr_CA, target_CA)
					+ VectorMath.distance(curr_C1, target_C1)
					* VectorMath.distance(curr_C1, target_C1)
					+ VectorMath.distance(curr_N, target_N)
					* VectorMath.distance(curr_N, target_N);

			num_passes++;

		}// end of convergence

		if (!closureFailed) {
			logger.debug(String.format("Loop closed in %d passes.\n",
					num_passes));
			// On success everything from the N anchor to the last residue is rebuilt with side
			// chains, so residues after the C anchor follow the new loop. Residue indices run from
			// 0 to numRes - 1.
			rebuildPeptideSegment(residues, angles, N_anchor_index, numRes - 1,
					false);
		}

		return !closureFailed;

	}// end adjustSegmentCCD

	/**
	 * Rebuilds residues startIndex through endIndex in order. Each residue is placed relative to
	 * residue index - 1, so the order matters and startIndex must be at least 1. Bad ranges are
	 * only logged; if startIndex > endIndex, nothing is built.
	 */
	static void rebuildPeptideSegment(ArrayList<Group> residues,
			TreeMap<Integer, Angle> angles, int startIndex, int endIndex,
			boolean onlyBackbone) throws StructureException {
		int i;

		if (startIndex <= 0) {
			logger.error("Error: rebuildPeptideSegment called with startIndex <= 0\n");
		} else if (startIndex > endIndex) {
			logger.error("Error: rebuildPeptideSegment called with startIndex > endIndex\n");
		}

		for (i = startIndex; i <= endIndex; i++) {
			nextPeptide(residues, angles, i, onlyBackbone);
		}
	}

	/**
	 * Rebuilds the residue at index from the template and its stored angles.
	 * 
	 * @throws StructureException
	 **/
	static void nextPeptide(ArrayList<Group> residues,
			TreeMap<Integer, Angle> angles, int index, boolean onlyBackbone)
			throws StructureException {
		double[] CN = new double[3];
		Group res;

		res = residues.get(index);

		// The template is applied first, then omega, then phi and psi. The omega step measures the
		// torsion of the geometry the template step leaves.
		applyTemplate(res);

		if (adjustOmega) {
			double omega;
			double previous_omega;

			omega = angles.get(index).omega;
			// The current CA-C1-N-CA2 torsion is measured so that only its difference from the
			// stored omega is rotated.
			previous_omega = torsion(res.getAtom("CA").getCoords(), res.getAtom("C1").getCoords(),
					res.getAtom("N").getCoords(), res.getAtom("CA2")
							.getCoords());

			VectorMath.difference(res.getAtom("N")
					.getCoords(), res.getAtom("C1")
					.getCoords(), CN);
			VectorMath.unitVector(CN, CN);

			double[] C1_vec = new double[3];
			VectorMath.copyVector(res.getAtom("C1").getCoords(), C1_vec);
			// Atoms are moved so that C1 is the origin, turned about the C1->N axis, then moved
			// back by the same C1 copy.
			VectorMath.difference(res.getAtom("CA2")
					.getCoords(), C1_vec, res.getAtom("CA2")
					.getCoords());

			if (!onlyBackbone) {
				VectorMath.difference(res.getAtom("HN").getCoords(), C1_vec,
						res.getAtom("HN").getCoords());
			}
			/* rotate about the C1->N axis to reach omega */
			VectorMath.rotateCC(CN, res.getAtom("CA2").getCoords(), omega
					- previous_omega);
			if (!onlyBackbone) {
				VectorMath.rotateCC(CN, res.getAtom("HN").getCoords(),
						omega - previous_omega);
			}
			VectorMath.summation(res.getAtom("CA2").getCoords(), C1_vec, res
					.getAtom("CA2").getCoords());

			if (!onlyBackbone) {
				VectorMath.summation(res.getAtom("HN").getCoords(), C1_vec, res
						.getAtom("HN").getCoords());
			}

		}

		/** align N->C1 vector >> correct phi and psi **/
		rotatePhiPsi(residues, angles, index, true, onlyBackbone);
	}

	/**
	 * ROTATEPHIPSI Coarse grain -- rotate the residue's atoms to its stored phi,
	 * psi and chi angles
	 * 
	 * @param residues
	 *            : Peptide residues
	 * @param angles
	 *            : Angles by residue index
	 * @param index
	 *            : Residue to rotate
	 * @param rotateChi
	 *            : If true, also rotate the sidechain to chi
	 * @param onlyBackbone
	 *            : If true, only move backbone atoms
	 * @throws StructureException
	 **/
	static void rotatePhiPsi(List<Group> residues, TreeMap<Integer, Angle> angles, int index,
			boolean rotateChi, boolean onlyBackbone) throws StructureException {
		int i, j;
		double[] N_CA_axis = new double[3];
		double[] CA_C1_axis = new double[3];
		double N_CA_C1_angle;
		double[] L = new double[3];// Cross product vector

		int debugNumToPrint = 0;

		boolean debugPrintCB = true;
		int num = index;

		// prev_res is index - 1, so index must be at least 1.
		Group res = residues.get(index);
		Group prev_res = residues.get(index - 1);
		Angle angle = angles.get(index);

		List<Atom> atoms = res.getAtoms();

		double intended_phi = angle.phi;
		double intended_psi = angle.psi;

		double[] C1_vec = res.getAtom("C1").getCoords();
		double[] CA_vec = res.getAtom("CA").getCoords();

		/** C_alpha -> C1 vector **/
		VectorMath.difference(C1_vec, CA_vec, CA_C1_axis);
		VectorMath.unitVector(CA_C1_axis, CA_C1_axis);

		/** N->C_alpha vector **/
		if (num > 0) {
			VectorMath.difference(prev_res.getAtom("CA2").getCoords(), prev_res
					.getAtom("N").getCoords(), N_CA_axis);
			VectorMath.unitVector(N_CA_axis, N_CA_axis);
		} else {
			/* align N with the x axis*/
			N_CA_axis[0] = 1;
			N_CA_axis[1] = 0;
			N_CA_axis[2] = 0; //x axis
		}

		if (num == debugNumToPrint) {
			/* print before aligning to CA_C1_axis */
			VectorMath.crossproduct(CA_C1_axis, N_CA_axis, L);
			VectorMath.unitVector(L, L);
			logger.debug(String.format("%f\t%f\t%f\n", 0.0, 0.0, 0.0));
			logger.debug(String.format("%f\t%f\t%f\n", CA_C1_axis[0],
					CA_C1_axis[1], CA_C1_axis[2]));
			logger.debug(String.format("%f\t%f\t%f\n", 0.0, 0.0, 0.0));
			logger.debug(String.format("%f\t%f\t%f\n", N_CA_axis[0],
					N_CA_axis[1], N_CA_axis[2]));
			logger.debug(String.format("%f\t%f\t%f\n", 0.0, 0.0, 0.0));
			logger.debug(String.format("%f\t%f\t%f\n", L[0], L[1], L[2]));
		}

		/** Move Ca to origin **/
		double[] old_CA = new double[3];
		// CA is copied first so that every atom, CA included, is shifted by the same vector.
		VectorMath.copyVector(CA_vec, old_CA);
		if (!onlyBackbone) {
			for (j = 0; j < atoms.size(); j++) {
				VectorMath.difference(atoms.get(j).getCoords(), old_CA, atoms
						.get(j).getCoords());
			}
		} else {
			// Backbone-only mode moves just the atoms at positions 0 through CA2.
			for (j = 0; j <= CA2; j++) {
				VectorMath.difference(atoms.get(j).getCoords(), old_CA, atoms
						.get(j).getCoords());
			}
		}

		/** Rotate Ca->C1 axis to align with N->Ca **/
		/** Rotation axis = CA_C1_axis x N_CA_axis **/
		VectorMath.crossproduct(CA_C1_axis, N_CA_axis, L);

		double[] N_vec = res.getAtom("N").getCoords();

		if (((L[0] != 0) || (L[1] != 0) || (L[2] != 0)) && (num > 0)) {
			VectorMath.unitVector(L, L);

			if (!onlyBackbone) {
				for (j = 0; j < atoms.size(); j++) {
					VectorMath.rotateCC(L, atoms.get(j).getCoords(), VectorMath
							.angle(N_CA_axis, CA_C1_axis));
				}
			} else {
				for (j = 0; j <= CA2; j++) {
					VectorMath.rotateCC(L, atoms.get(j).getCoords(), VectorMath
							.angle(N_CA_axis, CA_C1_axis));
				}
			}

			double[] C1_N_prev = new double[3];
			double[] C1_N_curr = new double[3];
			double[] cp1 = new double[3];
			double[] cp2 = new double[3];
			double[] cp12 = new double[3];
			double C1_N_CA_C1_N_angle;
			VectorMath.difference(prev_res.getAtom("N").getCoords(), prev_res
					.getAtom("C1").getCoords(), C1_N_prev);
			VectorMath.difference(N_vec, C1_vec, C1_N_curr);

			VectorMath.crossproduct(C1_N_prev, N_CA_axis, cp1);
			VectorMath.unitVector(cp1, cp1);

			VectorMath.crossproduct(C1_N_curr, N_CA_axis, cp2);
			VectorMath.unitVector(cp2, cp2);

			VectorMath.crossproduct(cp1, cp2, cp12);

			C1_N_CA_C1_N_angle = VectorMath.angle(cp1, cp2);
			if (VectorMath.dotproduct(N_CA_axis, cp12) > 0)
				C1_N_CA_C1_N_angle *= -1;

			if (!onlyBackbone) {

				for (j = 0; j < atoms.size(); j++) {
					VectorMath.rotateCC(N_CA_axis, atoms.get(j).getCoords(),
							C1_N_CA_C1_N_angle);
				}
			} else {
				for (j = 0; j <= CA2; j++) {
					VectorMath.rotateCC(N_CA_axis, atoms.get(j).getCoords(),
							C1_N_CA_C1_N_angle);
				}

			}

		} // end if

		// rotate to align C1 and N
		double[] C1_N_axis_temp = new double[3];
		double[] rotate_axis_temp = new double[3];
		VectorMath.difference(C1_vec, N_vec, C1_N_axis_temp);
		VectorMath.crossproduct(N_CA_axis, C1_N_axis_temp, rotate_axis_temp);
		VectorMath.unitVector(rotate_axis_temp, rotate_axis_temp);
		double[] CA_N = new double[3];
		double[] CA_C1 = new double[3];

		VectorMath.difference(N_vec, CA_vec, CA_N);
		VectorMath.difference(C1_vec, CA_vec, CA_C1);

		// This is the N-CA-C1 bond angle. The assertion is checked only when assertions are
		// enabled. The residue is then turned by 180 minus this angle about the axis normal to
		// N->CA and C1-N.
		N_CA_C1_angle = VectorMath.angle(CA_N, CA_C1);
		assert (Math.abs(N_CA_C1_angle - 111) < 5) : "N_CA_C1_angle should be around 111 degrees, was "
				+ N_CA_C1_angle;

		logger.debug(String.format("N_CA_C1_angle = %f\n", N_CA_C1_angle));
		if (!onlyBackbone) {
			for (j = 0; j < atoms.size(); j++) {
				VectorMath.rotateCC(rotate_axis_temp, atoms.get(j).getCoords(),
						180.0 - N_CA_C1_angle);
			}
		} else {
			for (j = 0; j <= CA2; j++) {
				VectorMath.rotateCC(rotate_axis_temp, atoms.get(j).getCoords(),
						180.0 - N_CA_C1_angle);
			}
		}

		/** Rotate around CA->C1 axis to obtain PSI **/
		VectorMath.difference(C1_vec, CA_vec, CA_C1_axis);
		VectorMath.unitVector(CA_C1_axis, CA_C1_axis);

		// The stored psi is applied as an offset from 180, so a psi of 180 leaves these atoms in
		// place.
		VectorMath.rotateCC(CA_C1_axis, res.getAtom("O").getCoords(), angle.psi
				- 180.0);
		VectorMath.rotateCC(CA_C1_axis, N_vec, angle.psi - 180.0);
		VectorMath.rotateCC(CA_C1_axis, res.getAtom("CA2").getCoords(),
				angle.psi - 180.0);
		if (!onlyBackbone) {
			VectorMath.rotateCC(CA_C1_axis, res.getAtom("HN").getCoords(), angle.psi
					- 180.0);
		}
		for (j = CG; j < atoms.size(); j++) {
			if (atoms.get(j).getName().equals("OXT")) {
				VectorMath.rotateCC(CA_C1_axis, atoms.get(j).getCoords(),
						angle.psi - 180.0);
				break;
			}
		}
		/** Rotate around N->CA axis to obtain PHI **/
		if (!onlyBackbone) {
			for (j = C1; j < HNp; j++) {
				VectorMath.rotateCC(N_CA_axis, atoms.get(j).getCoords(),
						angle.phi);
			}

			/*
			 * the HNp hydrogens (HNp to HNp3) are not rotated
			 */
			for (j = HA; j < atoms.size(); j++) {
				VectorMath.rotateCC(N_CA_axis, atoms.get(j).getCoords(),
						angle.phi);
			}
		} else {
			for (j = C1; j <= CA2; j++) {
				VectorMath.rotateCC(N_CA_axis, atoms.get(j).getCoords(),
						angle.phi);
			}
		}

		/** Rotate around CA->CB axis to obtain CHI **/
		if (rotateChi && !onlyBackbone && !res.getPDBName().equals("GLY")
				&& !res.getPDBName().equals("ALA")) {
			double previous_chi;
			if (num > 0) {
				double[][] prev_trans = new double[MAX_ATOMS][3];

				List<Atom> prev_atoms = prev_res.getAtoms();
				for (i = 0; i < prev_atoms.size(); i++) {
					VectorMath.difference(prev_atoms.get(i).getCoords(), prev_res.getAtom(
							"CA2").getCoords(), prev_trans[i]);

				}

				previous_chi = torsion(prev_trans[N], CA_vec,
						res.getAtom("CB").getCoords(), res.getAtom("CG").getCoords());
				logger.debug(String.format("   torsion of %f from:\n",
						previous_chi));
				logger.debug(String.format("   N: (%f, %f, %f), ",
						prev_trans[N][0], prev_trans[N][1], prev_trans[N][2]));
				logger.debug(String.format("CA: (%f, %f, %f), ", CA_vec[0],
						CA_vec[1], CA_vec[2]));
				logger.debug(String.format("CB: (%f, %f, %f), ",
						res.getAtom("CB").getCoords()[0], res.getAtom("CB").getCoords()[1],
						res.getAtom("CB").getCoords()[2]));
				logger.debug(String.format("CG: (%f, %f, %f)\n", res.getAtom("CG")
						.getCoords()[0], res.getAtom("CG").getCoords()[1], res.getAtom("CG")
						.getCoords()[2]));
			} else {
				previous_chi = torsion(res.getAtom("Np").getCoords(), CA_vec,
						res.getAtom("CB").getCoords(), res.getAtom("CG").getCoords());
				logger.debug(String.format("   torsion of %f from:\n",
						previous_chi));
				logger.debug(String.format("   Np: (%f, %f, %f), ", res
						.getAtom("Np").getCoords()[0], res.getAtom("Np").getCoords()[1], res
						.getAtom("Np").getCoords()[2]));
				logger.debug(String.format("CA: (%f, %f, %f), ", CA_vec[0],
						CA_vec[1], CA_vec[2]));
				logger.debug(String.format("CB: (%f, %f, %f), ", res.getAtom("CB")
						.getCoords()[0], res.getAtom("CB").getCoords()[1], res.getAtom("CB")
						.getCoords()[2]));
				logger.debug(String.format("CG: (%f, %f, %f)\n", res.getAtom("CG")
						.getCoords()[0], res.getAtom("CG").getCoords()[1], res.getAtom("CG")
						.getCoords()[2]));
			}

			double[] CA_CB_axis = new double[3];
			VectorMath.difference(res.getAtom("CB").getCoords(), CA_vec, CA_CB_axis);
			VectorMath.unitVector(CA_CB_axis, CA_CB_axis);
			// Side-chain atoms from position CG onward turn by chi - previous_chi, so only the
			// difference from the measured torsion is applied.
			for (j = CG; j < atoms.size(); j++) {

				if (!atoms.get(j).getName().equals("OXT")) {
					VectorMath.rotateCC(CA_CB_axis, atoms.get(j).getCoords(),
				angle.chi - previous_chi);
				}
			}

			double achieved_chi;
			if (num > 0) {
				double[][] prev_trans = new double[MAX_ATOMS][3];

				List<Atom> prev_atoms = prev_res.getAtoms();
				for (i = 0; i < prev_atoms.size(); i++) {
					VectorMath.difference(prev_atoms.get(i).getCoords(), prev_res.getAtom(
							"CA2").getCoords(), prev_trans[i]);
				}
				achieved_chi = torsion(prev_trans[N], CA_vec,
						res.getAtom("CB").getCoords(), res.getAtom("CG").getCoords());
			} else {

				achieved_chi = torsion(res.getAtom("Np").getCoords(), CA_vec,
						res.getAtom("CB").getCoords(), res.getAtom("CG").getCoords());
			}

			logger.debug(String.format(
					"   chi: prev = %f, intended = %f, achieved = %f\n",
					previous_chi, angle.chi, achieved_chi));
		}
		// end chi

		/** Translate Ca back **/
		double[] prev_CA2 = new double[3];
		// The branch on num chooses the CA's final position: the previous group's CA2, or the
		// origin.
		if (num > 0) {
			VectorMath.copyVector(prev_res.getAtom("CA2").getCoords(), prev_CA2);
		} else {
			prev_CA2[0] = 0;
			prev_CA2[1] = 0;
			prev_CA2[2] = 0;
		}

		if (!onlyBackbone) {
			for (j = 0; j < atoms.size(); j++) {
				VectorMath.summation(atoms.get(j).getCoords(), prev_CA2, atoms
						.get(j).getCoords());
			}
		} else {
			for (j = 0; j <= CA2; j++) {
				VectorMath.summation(atoms.get(j).getCoords(), prev_CA2, atoms
						.get(j).getCoords());
			}
		}

		if (num == debugNumToPrint && num > 0) {

			logger.debug(String.format("%f\t%f\t%f\n", prev_res.getAtom("C1")
					.getCoords()[0], prev_res.getAtom("C1").getCoords()[1], prev_res.getAtom("C1")
					.getCoords()[2]));
			logger.debug(String.format("%f\t%f\t%f\n", prev_res.getAtom("N")
					.getCoords()[0], prev_res.getAtom("N").getCoords()[1], prev_res.getAtom("N")
					.getCoords()[2]));
			logger.debug(String.format("%f\t%f\t%f\n", prev_res.getAtom("CA2").getCoords()[0],
					prev_res.getAtom("CA2").getCoords()[1], prev_res.getAtom("CA2")
							.getCoords()[2]));
			logger.debug(String.format("%f\t%f\t%f\n", CA_vec[0], CA_vec[1],
					CA_vec[2]));
			logger.debug(String.format("%f\t%f\t%f\n", C1_vec[0], C1_vec[1],
					C1_vec[2]));
			double phi_achieved = torsion(prev_res.getAtom("C1").getCoords(),
					prev_res.getAtom("N").getCoords(),
					CA_vec, C1_vec);
			logger.debug(String.format("Acheived phi = %f\n", phi_achieved));

			double psi_achieved = torsion(prev_res.getAtom("N").getCoords(),
					CA_vec, C1_vec,
					N_vec);

			logger.debug(String.format("Acheived psi = %f\n", psi_achieved));

		}

		if (num > 0) {
			double phi_achieved = torsion(prev_res.getAtom("C1").getCoords(),
					prev_res.getAtom("N").getCoords(),
					CA_vec, C1_vec);
			double psi_achieved = torsion(prev_res.getAtom("N").getCoords(),
					CA_vec, C1_vec,
					N_vec);
			
			double chi_achieved;
			if (num > 0 && !res.getPDBName().equals("ALA") && !res.getPDBName().equals("GLY")) {
				chi_achieved = torsion(prev_res.getAtom("N").getCoords(),
					CA_vec, res.getAtom("CB").getCoords(), res.getAtom("CG").getCoords());
				logger.debug(String.format(
						"%d (%s, %d): phi %f - %f = %f, psi %f - %f = %f, chi %f - %f = %f\n",
						num, res.getPDBName(), atoms.size(), intended_phi,
						phi_achieved, intended_phi - phi_achieved,
						intended_psi, psi_achieved, intended_psi - psi_achieved,
						angle.chi, chi_achieved, angle.chi - chi_achieved));
			} else {
				logger.debug(String.format(
						"%d (%s, %d): phi %f - %f = %f, psi %f - %f = %f, chi N/A\n",
						num, res.getPDBName(), atoms.size(), intended_phi,
						phi_achieved, intended_phi - phi_achieved,
						intended_psi, psi_achieved, intended_psi
								- psi_achieved));
			}
		}

		logger.debug(String.format("\n"));
	}// end rotatePhiPsi

	/**
	 * Returns the signed dihedral angle defined by the points A, B, C and D1.
	 **/
	static double torsion(double[] A, double[] B, double[] C, double[] D1) {
		double result;
		double[] X = new double[3];
		double[] Y = new double[3];
		double[] AB = new double[3];
		double[] BC = new double[3];
		double[] CD = new double[3];
		double[] cXY = new double[3];
		VectorMath.difference(A, B, AB);
		VectorMath.difference(B, C, BC);
		VectorMath.difference(C, D1, CD);

		VectorMath.crossproduct(AB, BC, X);
		VectorMath.crossproduct(BC, CD, Y);
		result = VectorMath.angle(X, Y);

		VectorMath.crossproduct(X, Y, cXY);

		if (VectorMath.dotproduct(BC, cXY) > 0) {
			result = -result;

		}
		return result;
	}

	// move and rotate
	/**
	 * APPLYTEMPLATE
	 * 
	 * Moves the residue into a local frame (CA at the origin, C1 on the x
	 * axis, N in the z = 0 plane) and back again. Bond lengths and angles are
	 * not changed.
	 * 
	 * @param res
	 *            : Residue to transform
	 * @throws StructureException
	 **/
	static void applyTemplate(Group res) throws StructureException {
		double thetaX;
		double thetaY;
		double[] T = new double[3]; // for setVector
		double[] transVec = new double[3];
		double thetaZ;

		double[] xAxis = new double[] { 1, 0, 0 };

		// remember the CA position, all atoms are moved relative to it
		VectorMath.copyVector(res.getAtom("CA").getCoords(), transVec);

		List<Atom> atoms = res.getAtoms();
		int i;
		// TranslateCa to origin
		for (i = 0; i < atoms.size(); i++) {
			VectorMath.difference(atoms.get(i).getCoords(), transVec, atoms
					.get(i).getCoords());
		}

		// rotate coordinates to line up the x axis
		VectorMath.setVector(T, res.getAtom("C1").getCoords()[0], res.getAtom("C1")
				.getCoords()[1], 0);
		// compute the angle between T and x axis
		thetaZ = VectorMath.angle(T, xAxis);
		// VectorMath.angle is unsigned. Taking 360 - theta when C1's y is positive picks the turn
		// direction by which side of the x axis C1 lies on.
		if (res.getAtom("C1").getCoords()[1] > 0) {
			thetaZ = 360 - thetaZ;
		}
		// rotate all atoms about Z-axis by thetaZ
		for (i = 0; i < atoms.size(); i++) {
			VectorMath.rotateZ(atoms.get(i).getCoords(), thetaZ);
		}

		// now rotate in Y direction to line up x
		// y component of C1 is now 0
		VectorMath.setVector(T, res.getAtom("C1").getCoords()[0], 0,
				res.getAtom("C1").getCoords()[2]);
		// need the angle with the positive x axis
		thetaY = VectorMath.angle(T, xAxis);
		if (res.getAtom("C1").getCoords()[2] < 0) {
			thetaY = 360 - thetaY;
		}
		for (i = 0; i < atoms.size(); i++) {
			VectorMath.rotateY(atoms.get(i).getCoords(), thetaY);
		}

		// now rotate in X direction to put N into z = 0 plane
		// The x and y values of N are now intact
		thetaX = Math.atan(res.getAtom("N").getCoords()[2] / res.getAtom("N").getCoords()[1]);
		thetaX = 180 - (thetaX * 180.0 / Math.PI);
		if (res.getAtom("N").getCoords()[1] < 0) {
			thetaX = 180 + thetaX;
		}
		for (i = 0; i < atoms.size(); i++) {
			VectorMath.rotateX(atoms.get(i).getCoords(), thetaX);
		}

		// look up the standard sidechain for this residue
		for (i = 0; i < atoms.size(); i++) {
			// debugging:
			logger.debug(String.format("%d :  %f %f %f\n", i, atoms.get(i)
					.getCoords()[0], atoms.get(i).getCoords()[1], atoms.get(i)
					.getCoords()[2]));

			char code = '\0';
			SideChain sideChain = null;
			try {
				code = HomodellerUtils.convert_3code_1code(res.getPDBName());
				sideChain = HomodellerUtils.getSideChain(code, 0.0);
				res = (Group) sideChain.clone();
			} catch (IllegalSymbolException e) {
				e.printStackTrace();
			}

		}
		// The rotations are undone in reverse order (X, then Y, then Z) before translating back,
		// because rotations about different axes do not commute.
		for (i = 0; i < atoms.size(); i++) {
			VectorMath.rotateX(atoms.get(i).getCoords(), -1 * thetaX);
		}
		for (i = 0; i < atoms.size(); i++) {
			VectorMath.rotateY(atoms.get(i).getCoords(), -1 * thetaY);
		}
		for (i = 0; i < atoms.size(); i++) {
			VectorMath.rotateZ(atoms.get(i).getCoords(), -1 * thetaZ);
		}

		for (i = 0; i < atoms.size(); i++) {
			VectorMath.summation(atoms.get(i).getCoords(), transVec, atoms.get(i).getCoords());
		}
	}

	static void setCorrectedAngles(List<Group> residues,
			TreeMap<Integer, Angle> angles, int numRes, int startIndex,
			int endIndex, int rama_score_threshold) {

		logger.debug("Fixing angles for segment:\n");

		// Both phi and psi come from a full search that reads the original pair. Both are
		// therefore computed before either is written back; writing phi first would change the psi
		// search.
		for (int i = (startIndex); i <= endIndex; i++) {
			double phi = findClosestAllowedPhi(residues, angles, i, numRes,
					rama_score_threshold);
			double psi = findClosestAllowedPsi(residues, angles, i, numRes,
					rama_score_threshold);
			if (phi != angles.get(i).phi || psi != angles.get(i).psi) {
				logger.debug(String
								.format("%s %d: fixing phi and psi: (%f, %f) --> (%f, %f)\n",
										residues.get(i).getPDBName(), i,
										angles.get(i).phi, angles.get(i).psi, phi, psi));
				logger.debug(String
				.format("   indices: (%d, %d) --> (%d, %d)\n",
						getPhiIndex(angles.get(i).phi),
						getPsiIndex(angles.get(i).psi),
						getPhiIndex(phi), getPsiIndex(psi)));
			}
			if (phi != 999 && psi != 999) {
				angles.get(i).phi = phi;
				angles.get(i).psi = psi;
			}

			// omega is wrapped, then snapped: 90..170 becomes 171, -170..-90 becomes -171, 10..90
			// becomes 9, and -90..-10 becomes -9. For example, 120 becomes 171 and -45 becomes -9,
			// while 175 and 5 are unchanged.
			double omega = angles.get(i).omega;

			if (omega < -180) {
				omega += 360;
			} else if (omega > 180) {
				omega -= 360;
			}

			if (omega < 170 && (omega >= 90)) {
				omega = 171;
			} else if (omega > -170 && (omega <= -90)) {
				omega = -171;
			} else if (omega > 10 && (omega <= 90)) {
				omega = 9;
			} else if (omega < -10 && (omega >= -90)) {
				omega = -9;
			}

			if (omega != angles.get(i).omega) {
				logger.debug(String.format("%s %d: fixing omega: %f --> %f\n",
						residues.get(i).getPDBName(), i, angles.get(i).omega, omega));
			}

			angles.get(i).omega = omega;
		}
	}

	/*
	 * returns the closest PHI that the Ramachandran scores allow, found by a
	 * grid search over all cells
	 */
	static double findClosestAllowedPhi(List<Group> residues,
			TreeMap<Integer, Angle> angles, int resIndex, int numRes,
			int min_accpetable_rama_score) {

		// If no cell reaches the threshold, 999 is returned.
		double best_dist = 1000000.0;
		double curr_dist;
		double best_phi = 999;
		double best_psi = 999;

		double original_phi = angles.get(resIndex).phi;
		double original_psi = angles.get(resIndex).psi;
		int original_phiindex = getPhiIndex(original_phi);
		int original_psiindex = getPsiIndex(original_psi);

		/*
		 * If the original angles are already above the min_acceptable_rama_score
		 * threshold, just return them
		 */
		if (lookupRamaScoreByIndices(residues, resIndex, numRes,
				original_phiindex, original_psiindex) >= min_accpetable_rama_score)
			return original_phi;

		/*
		 * For each CELL, not each angle.
		 */
		for (int psiindex = 0; psiindex < RAMA_LEN; psiindex++) {
			for (int phiindex = 0; phiindex < RAMA_LEN; phiindex++) {

				/* just jump ahead (don't bother sampling the original angles again) */
				if ((phiindex == original_phiindex)
						&& (psiindex == original_psiindex)) {
					// The original cell already scored below the threshold in the check above.
					continue;
				}

				int rama_score = lookupRamaScoreByIndices(residues, resIndex,
						numRes, phiindex, psiindex);

				if (rama_score >= min_accpetable_rama_score) {
					/*
					 * changes phiindex to the MIDDLE OF THE CELL
					 * --> (180) + (-180 + (x * 10)) + (10 / 2)
					 * 		(180) + (-180 + (x * 10)) + 5
					 * --> (phiindex * 10 - 180) + 5
					 * */

					double phi;
					if (phiindex == original_phiindex) {
						phi = original_phi;
					} else {
						
						// Example: phiindex 3 has its centre at -145. The original 20 lies 165
						// above it, so the candidate is -141, 1 degree inside the cell edge on the
						// original's side.
						phi = (phiindex * 10 - 180.0) + 5.0;
						
						if ((original_phi - phi) >= 0) {
							// aim towards the one which is closer to the original angles,
							// within the cell bounderies
							if ((original_phi - phi) < 180) {
								phi = phi + (10 - 6); // " - 6" ensures that it is not right ON the boundary
							} else {
								phi = phi - (10 - 6);
							}
							
						} else {
							if ((original_phi - phi) > (-180)) {
								phi = phi - (10 - 6);
							} else {
								phi = phi + (10 - 6);
							}
						}
					}

					double psi;
					// On the original's own row or column, the original coordinate is kept. Psi
					// cells run downward; psiindex 0 spans 170..180 with its centre at 175.
					if (psiindex == original_psiindex) {
						psi = original_psi;
					} else {
						
						/*
						 * change psiindex to the MIDDLE OF THE CELL
						 * 
						 * ( -(x * 10) + 180 ) - (10 / 2)
						 * 		-(x * 10) + 180 - 5
						 * --> (-10 * x) + 180 - 5
						 * */
						psi = (((-10) * psiindex) + 180) - 5.0;
						
						/* aim towards the one which is closer to the original angles,
						 * within the cell bounderies */
						if ((original_psi - psi) >= 0) {
							if ((original_psi - psi) < 180) {
								psi = psi + (10 - 6);
							} else {
								psi = psi - (10 - 6);
							}
							
						} else {
							if ((original_psi - psi) > (-180)) {
								psi = psi - (10 - 6);
							} else {
								psi = psi + (10 - 6);
							}
						}
					}

					double dist_phi = angleDist(original_phi, phi);
					double dist_psi = angleDist(original_psi, psi);
					
					curr_dist = Math.sqrt((dist_phi * dist_phi)
							+ (dist_psi * dist_psi));

					if (curr_dist < best_dist) {
						best_dist = curr_dist;
						best_phi = phi;
						best_psi = psi;
					}
				}
			}
		}

		return best_phi;
	}

	/**
	 * Runs the same search as findClosestAllowedPhi and returns the psi of the same winning cell.
	 * The two must stay in step for setCorrectedAngles to get a matching pair.
	 */
	static double findClosestAllowedPsi(List<Group> residues,
			TreeMap<Integer, Angle> angles, int resIndex, int numRes,
			int min_accpetable_rama_score) {

		double best_dist = 1000000.0;
		double curr_dist;
		double best_phi = 999;
		double best_psi = 999;

		double original_phi = angles.get(resIndex).phi;
		double original_psi = angles.get(resIndex).psi;
		int original_phiindex = getPhiIndex(original_phi);
		int original_psiindex = getPsiIndex(original_psi);

		/*
		 * If the original angles are already above the min_acceptable_rama_score
		 * threshold, just return them
		 */
		if (lookupRamaScoreByIndices(residues, resIndex, numRes,
				original_phiindex, original_psiindex) >= min_accpetable_rama_score)
			return original_psi;

		/*
		 * For each CELL, not each angle.
		 */
		for (int psiindex = 0; psiindex < RAMA_LEN; psiindex++) {
			for (int phiindex = 0; phiindex < RAMA_LEN; phiindex++) {

				/* just jump ahead (don't bother sampling the original angles again) */
				if ((phiindex == original_phiindex)
						&& (psiindex == original_psiindex)) {
					continue;
				}

				int rama_score = lookupRamaScoreByIndices(residues, resIndex,
						numRes, phiindex, psiindex);

				if (rama_score >= min_accpetable_rama_score) {
					
					/*
					 * changes phiindex to the MIDDLE OF THE CELL
					 * --> (180) + (-180 + (x * 10)) + (10 / 2)
					 * 		(180) + (-180 + (x * 10)) + 5
					 * --> (phiindex * 10 - 180) + 5
					 * */

					double phi;
					if (phiindex == original_phiindex) {
						phi = original_phi;
					} else {
						
						phi = (phiindex * 10 - 180.0) + 5.0;
						
						/* aim towards the one which is closer to the original angles,
						 * within the cell bounderies */
						if ((original_phi - phi) >= 0) {
							if ((original_phi - phi) < 180) {
								phi = phi + (10 - 6); // " - 6" ensures that it is not right ON the boundary
							} else {
								phi = phi - (10 - 6);
							}
							
						} else {
							if ((original_phi - phi) > (-180)) {
								phi = phi - (10 - 6);
							} else {
								phi = phi + (10 - 6);
							}
						}
					}

					double psi;
					if (psiindex == original_psiindex) {
						psi = original_psi;
					} else {
						
						/*
						 * change psiindex to the MIDDLE OF THE CELL
						 * 
						 * ( -(x * 10) + 180 ) - (10 / 2)
						 * 		-(x * 10) + 180 - 5
						 * --> (-10 * x) + 180 - 5
						 * */
						psi = (((-10) * psiindex) + 180) - 5.0;
						
						/* aim towards the one which is closer to the original angles,
						 * within the cell bounderies */
						if ((original_psi - psi) >= 0) {
							if ((original_psi - psi) < 180) {
								psi = psi + (10 - 6);
							} else {
								psi = psi - (10 - 6);
							}
							
						} else {
							if ((original_psi - psi) > (-180)) {
								psi = psi - (10 - 6);
							} else {
								psi = psi + (10 - 6);
							}
						}
					}
	
					double dist_phi = angleDist(original_phi, phi);
					double dist_psi = angleDist(original_psi, psi);
					
					curr_dist = Math.sqrt((dist_phi * dist_phi)
							+ (dist_psi * dist_psi));
					
					if (curr_dist < best_dist) {
						best_dist = curr_dist;
						best_phi = phi;
						best_psi = psi;
					}
				}
			}
		}

		return best_psi;
	}

	/**
	 * Cell of a phi value: -180 maps to 0 and 179.9 maps to 35. There is a single wrap, so the
	 * input must lie within [-540, 540).
	 */
	static int getPhiIndex(double phi) {
		int hash;
		if (phi < -180) {
			phi += 360;
		} else if (phi >= 180) {
			phi -= 360;
		}
		// phi >= -180 && phi < 180
		hash = (int) ((180 + phi) / 10);
		return hash;
	}

	/**
	 * Psi cells run the other way: 180 maps to 0, -179.9 maps to 35, and 95 maps to 8. There is
	 * the same single wrap; -180 wraps to 180 and maps to 0.
	 */
	static int getPsiIndex(double psi) {

		int hash;
		if (psi <= -180) {
			psi += 360;
		} else if (psi > 180) {
			psi -= 360;
		}
		// psi > -180 && psi <= 180
		hash = (int) ((180 - psi) / 10);
		return hash;
	}

	/**
	 * Returns the Ramachandran score of the given cell; currently always 0.
	 */
	static int lookupRamaScoreByIndices(List<Group> residues, int resIndex, int numRes, int phiindex, int psiindex) {
		
		int rama_score = 0;

		return rama_score;
	}

	/*
	 * desiredAngle = angle to constrain, angleType = phi, psi or omega
	 */
	static double getClosestAllowedAngle(List<Group> residues,
			TreeMap<Integer, Angle> angles, int resIndex, int numRes,
			double desiredAngle, int angleType) {
		// Returns desiredAngle when it is acceptable. Otherwise it returns a nearby angle whose
		// Ramachandran cell scores better, searching from the desired cell back toward the current
		// angle. A score of 3 is preferred; 2 or more is acceptable.
		int index_increment;
		int rama_score, phiindex, psiindex;
		double phi, psi, omega, finalAngle;

		if (angleType == ANGLE_TYPE_OMEGA) {
			omega = angles.get(resIndex).omega;

			if (omega < (-180)) {
				omega += 360;
			} else if (omega > 180) {
				omega -= 360;
			}

			// On the trans side (|omega| >= 90), a desired value in [0, 170) becomes 171 and one
			// in (-170, 0] becomes -171. On the cis side, values beyond plus or minus 10 are
			// clamped to plus or minus 9. desiredAngle is not wrapped here. For example, stored
			// 180 with desired 150 gives 171; stored 0 with desired 30 gives 9.
			if (omega >= 90 || omega <= -90) {

				if (desiredAngle < 170 && desiredAngle >= 0) {
					finalAngle = 171;
				} else if (desiredAngle > -170
						&& desiredAngle <= -0) {
					finalAngle = -171;
				} else {
					finalAngle = desiredAngle;
				}
			} else {
				if (desiredAngle > 10) {
					finalAngle = 9;
				} else if (desiredAngle < -10) {
					finalAngle = -9;
				} else {
					finalAngle = desiredAngle;
				}
			}
		} else {

			phi = angles.get(resIndex).phi;
			psi = angles.get(resIndex).psi;
			phiindex = getPhiIndex(phi);
			psiindex = getPsiIndex(psi);

			int original_rama_score = lookupRamaScoreByIndices(residues,
					resIndex, numRes, phiindex, psiindex);

			// score from the desired angle in the requested dim (but original
			// angle in the other dim)
			int desAngIndex;
			if (angleType == ANGLE_TYPE_PHI) {
				desAngIndex = getPhiIndex(desiredAngle);

				rama_score = lookupRamaScoreByIndices(residues, resIndex,
						numRes, desAngIndex, psiindex);
			} else {
				// only if not omega and not phi, then psi
				desAngIndex = getPsiIndex(desiredAngle);

				rama_score = lookupRamaScoreByIndices(residues, resIndex,
						numRes, phiindex, desAngIndex);
			}
			int rama_score_from_desired_angle = rama_score;

			int target_rama_score;

			int rama_pref = 3;
			
			// A desired cell scoring 2 or more is accepted at once, unless the original cell is
			// preferred (3) and the desired one is not; a preferred cell is then searched for.
			// Below 2, a score of 3 is kept as the target if the original had it; otherwise the
			// search looks for 2.
			if (rama_score >= 2) {
				// if desired angle is at LEAST 2, return
				if (original_rama_score == rama_pref) {
					// proceed only if the original angle is not already
					// preferred
					if (rama_score_from_desired_angle == rama_pref) {
						// if desired rama score is the most preferred possible
						// (CP), return it
						return desiredAngle;
					} else {
						// else proceed, but look for the CP score
						target_rama_score = rama_pref;
					}
				} else {
					return desiredAngle; // desiredAngle is at least 2 and the
											// original is not preferred
				}
			} else {
				// score is < 2, consider the original score
				if (original_rama_score == rama_pref) {
					target_rama_score = rama_pref; // retain the pref
				} else if (original_rama_score == 2) {
					target_rama_score = 2; // original score >= 2 but less than
											// pref (proceed)
				} else if (original_rama_score == 1) {
					target_rama_score = 2; // original score was 1, proceed, but
											// look for 2
				} else {
					// original score <= 0
					target_rama_score = 2; // proceed and try to find an angle
											// that still >= 2
				}
			}

			// else, search for best angle
			// choose the search direction based on the desired angle
			if (angleType == ANGLE_TYPE_PHI) {
				// Phi cells grow with the angle and psi cells shrink, so walking back toward the
				// current angle needs opposite step signs. For example, phi 0 with desired 30
				// steps -1.
				if (desiredAngle - phi >= 0) {

					if (desiredAngle - phi < (180)) {
						index_increment = -1;
					} else {
						index_increment = +1;
					}
				} else if (desiredAngle - phi > (-180)) {
					index_increment = +1;
				} else {
					index_increment = -1;
				}
			} else {
				if (desiredAngle - psi >= 0) {
					if (desiredAngle - psi < (180)) {
						index_increment = +1;
					} else {
						index_increment = -1;
					}
				} else if (desiredAngle - psi > (-180)) {
					index_increment = -1;
				} else {
					index_increment = +1;
				}
			}

			// At most 18 cells, half the circle, are tried. Adding RAMA_LEN before % keeps 0 - 1
			// at 35. The search stops at the first cell reaching the target, or at the current
			// cell, which wins only if its score beats the best seen.
			int elapsed_iter = 0;
			int best_index_so_far = desAngIndex;
			int best_rama_score_so_far = rama_score_from_desired_angle;
			
			// search at most half a circle of cells
			for (int i = desAngIndex; elapsed_iter < RAMA_LEN / 2; i = (i
					+ index_increment + RAMA_LEN)
					% RAMA_LEN) {

				if ((angleType == ANGLE_TYPE_PHI && i == phiindex)
						|| (angleType == ANGLE_TYPE_PSI && i == psiindex)) {
					// reached original_i. Will return either the original_i, or
					// the best found so far

					if (original_rama_score > best_rama_score_so_far) {
						// use the original index
						best_rama_score_so_far = original_rama_score;
						best_index_so_far = i;
					}
					break;
				}

				if (angleType == ANGLE_TYPE_PHI) {
					rama_score = lookupRamaScoreByIndices(residues, resIndex,
							numRes, i, psiindex);
				} else {
					rama_score = lookupRamaScoreByIndices(residues, resIndex,
							numRes, phiindex, i);
				}

				if (rama_score >= target_rama_score) {
					// found first score above threshold. Use this index
					best_rama_score_so_far = rama_score;
					best_index_so_far = i;
					break;
				}

				// update best score so far which is still < origScore or
				// targetScore
				if (rama_score > best_rama_score_so_far) {
					best_rama_score_so_far = rama_score;
					best_index_so_far = i;
				}
				elapsed_iter++;
			} //end for each index
						
			// If no cell better than the desired one was found, desiredAngle is returned
			// unchanged.
			if (best_index_so_far == desAngIndex) {
				finalAngle = desiredAngle;
			} else {
				if (angleType == ANGLE_TYPE_PHI) {
					// A phi cell's lower edge is index * 10 - 180; a psi cell's upper edge is 180
					// - index * 10. The result is then moved 1 degree into the cell from the edge
					// nearest the desired angle. For example, phi index 20 stepping -1 gives 20 +
					// 9 = 29, and psi index 20 stepping +1 gives -20 - 1 = -21.
					finalAngle = best_index_so_far * 10 - RAMA_LEN * 10 / 2;
				} else {
					finalAngle = RAMA_LEN * 10 / 2
							+ best_index_so_far * (-1 * 10);
				}

				if (index_increment == +1) {
					if (angleType == ANGLE_TYPE_PHI) {
						finalAngle += 1;
					} else {
						finalAngle -= 1;
					}
				} else {
					if (angleType == ANGLE_TYPE_PHI) {
						finalAngle += (10 - 1);
					} else {
						finalAngle -= (10 - 1);
					}
				}
			}
		}
		return finalAngle;
	}

	/**
	 * Shortest circular distance, in [0, 180]. Both inputs are normalised to [-180, 180), then
	 * whichever trails by 180 or more is moved up a turn. For example, 170 and -170 give 20.
	 */
	static double angleDist(double a1, double a2) {

		while (a1 < (-180)) {
			a1 = a1 + 360;
		}
		while (a1 >= 180) {
			a1 = a1 - 360;
		}
		while (a2 < (-180)) {
			a2 = a2 + 360;
		}
		while (a2 >= 180) {
			a2 = a2 - 360;
		}
		if (a1 - a2 >= 0) {
			if ((a1 - a2) >= 180) {
				a2 += 360;
			}
		} else {
			if ((a1 - a2) <= (-180)) {
				a1 += 360;
			}
		}
		return Math.abs(a1 - a2);
	}
}
