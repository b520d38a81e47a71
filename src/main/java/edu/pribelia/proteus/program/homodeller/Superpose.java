package edu.pribelia.proteus.program.homodeller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;

/**
 * Rigid-body geometry for homology modelling: placing a point by the N, CA, C frames of two
 * residues, least-squares superposition of atom sets, and RMSD between two chains.
 */
public class Superpose {

	/**
	 * RMSD values of one comparison, in Angstrom: all paired atoms, backbone (N, CA, C, O), CA
	 * only and the side chains (the rest). Two results are equal when they agree to 4 decimals.
	 */
	public static class RMSD {
		public double all;
		public double backbone;
		public double CA;
		public double sidechain;

		private long[] rounded() {
			return new long[] { Math.round(all * 1e4), Math.round(backbone * 1e4), Math.round(CA * 1e4),
					Math.round(sidechain * 1e4) };
		}

		public boolean equals(Object o) {
			return o instanceof RMSD && java.util.Arrays.equals(rounded(), ((RMSD) o).rounded());
		}

		public int hashCode() {
			return java.util.Arrays.hashCode(rounded());
		}

		public String toString() {
			return String.format(Locale.US, "all: %.3f, backbone: %.3f, CA: %.3f, sidechain: %.3f", all, backbone,
					CA, sidechain);
		}
	}

	/**
	 * Returns the Euclidean length of v; v is left unchanged.
	 */
	public static double normalize(double[] v) {
		return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	/**
	 * Adds shift to coords, in place.
	 */
	public static void translate(double[] coords, double[] shift) {
		for (int k = 0; k < 3; k++) {
			coords[k] += shift[k];
		}
	}

	/**
	 * Maps the point (x, y, z) from the frame of the three points pqr into the frame of abc. Each
	 * frame has its origin at point 0, its first axis towards point 1 and its second axis in the
	 * plane of the three points.
	 * 
	 * @return the mapped point
	 */
	public static double[] superpose(double[][] abc, double[][] pqr, double x, double y, double z) {
		double[][] from = frame(pqr);
		double[][] to = frame(abc);
		double[] d = { x - pqr[0][0], y - pqr[0][1], z - pqr[0][2] };
		double[] rv = abc[0].clone();
		for (int k = 0; k < 3; k++) {
			double local = dot(d, from[k]);
			for (int j = 0; j < 3; j++) {
				rv[j] += local * to[k][j];
			}
		}
		return rv;
	}

	/**
	 * Least-squares rigid fit of the atoms original onto the atoms target (paired by index); the
	 * rotation and translation found are applied in place to every atom of chain.
	 */
	public static void superpose(Atom[] original, Atom[] target, Chain chain) {
		double[][] mobile = new double[original.length][];
		double[][] fixed = new double[target.length][];
		for (int i = 0; i < original.length; i++) {
			mobile[i] = original[i].getCoords().clone();
			fixed[i] = target[i].getCoords().clone();
		}
		double[][] t = fit(mobile, fixed);
		for (Group g : chain.getGroups()) {
			for (Atom a : g.getAtoms()) {
				apply(t, a.getCoords());
			}
		}
	}

	/**
	 * RMSD between two chains after the least-squares superposition of their paired atoms.
	 * Residues are paired by position and atoms by name (the first of a name in each residue);
	 * atoms found in only one chain are left out. Neither chain is moved.
	 */
	public static RMSD findRMSD(Chain a, Chain b) {
		List<double[]> fixed = new ArrayList<double[]>();
		List<double[]> mobile = new ArrayList<double[]>();
		List<String> names = new ArrayList<String>();
		List<Group> ga = a.getGroups();
		List<Group> gb = b.getGroups();
		for (int i = 0; i < Math.min(ga.size(), gb.size()); i++) {
			Set<String> seen = new HashSet<String>();
			for (Atom x : ga.get(i).getAtoms()) {
				if (!seen.add(x.getName())) {
					continue;
				}
				for (Atom y : gb.get(i).getAtoms()) {
					if (y.getName() != null && y.getName().equals(x.getName())) {
						fixed.add(x.getCoords().clone());
						mobile.add(y.getCoords().clone());
						names.add(x.getName());
						break;
					}
				}
			}
		}
		double[][] m = mobile.toArray(new double[0][]);
		double[][] t = fit(m, fixed.toArray(new double[0][]));
		double[] sum = new double[4];
		int[] count = new int[4];
		for (int i = 0; i < m.length; i++) {
			apply(t, m[i]);
			double d = 0;
			for (int k = 0; k < 3; k++) {
				d += (m[i][k] - fixed.get(i)[k]) * (m[i][k] - fixed.get(i)[k]);
			}
			String n = names.get(i);
			boolean backbone = n.equals("N") || n.equals("CA") || n.equals("C") || n.equals("O");
			int[] sets = { 0, backbone ? 1 : 3, n.equals("CA") ? 2 : -1 };
			for (int s : sets) {
				if (s >= 0) {
					sum[s] += d;
					count[s]++;
				}
			}
		}
		RMSD rv = new RMSD();
		rv.all = root(sum[0], count[0]);
		rv.backbone = root(sum[1], count[1]);
		rv.CA = root(sum[2], count[2]);
		rv.sidechain = root(sum[3], count[3]);
		return rv;
	}

	private static double root(double sum, int n) {
		return n == 0 ? 0.0 : Math.sqrt(sum / n);
	}

	/** Orthonormal axes of the frame of three points. */
	private static double[][] frame(double[][] p) {
		double[] e1 = new double[3];
		double[] v = new double[3];
		for (int k = 0; k < 3; k++) {
			e1[k] = p[1][k] - p[0][k];
			v[k] = p[2][k] - p[0][k];
		}
		scale(e1, 1.0 / normalize(e1));
		double along = dot(v, e1);
		for (int k = 0; k < 3; k++) {
			v[k] -= along * e1[k];
		}
		scale(v, 1.0 / normalize(v));
		double[] e3 = { e1[1] * v[2] - e1[2] * v[1], e1[2] * v[0] - e1[0] * v[2], e1[0] * v[1] - e1[1] * v[0] };
		return new double[][] { e1, v, e3 };
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static void scale(double[] v, double f) {
		for (int k = 0; k < 3; k++) {
			v[k] *= f;
		}
	}

	/**
	 * The rigid transform that best moves the points mobile onto fixed (least squares, by the
	 * largest eigenvector of Horn's quaternion matrix). Rows 0-2 are the rotation, row 3 the
	 * centroid of mobile and row 4 the centroid of fixed.
	 */
	private static double[][] fit(double[][] mobile, double[][] fixed) {
		int n = mobile.length;
		double[] cm = new double[3];
		double[] cf = new double[3];
		for (int i = 0; i < n; i++) {
			for (int k = 0; k < 3; k++) {
				cm[k] += mobile[i][k] / n;
				cf[k] += fixed[i][k] / n;
			}
		}
		double[][] s = new double[3][3];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 3; k++) {
					s[j][k] += (mobile[i][j] - cm[j]) * (fixed[i][k] - cf[k]);
				}
			}
		}
		double[][] q = {
				{ s[0][0] + s[1][1] + s[2][2], s[1][2] - s[2][1], s[2][0] - s[0][2], s[0][1] - s[1][0] },
				{ s[1][2] - s[2][1], s[0][0] - s[1][1] - s[2][2], s[0][1] + s[1][0], s[2][0] + s[0][2] },
				{ s[2][0] - s[0][2], s[0][1] + s[1][0], -s[0][0] + s[1][1] - s[2][2], s[1][2] + s[2][1] },
				{ s[0][1] - s[1][0], s[2][0] + s[0][2], s[1][2] + s[2][1], -s[0][0] - s[1][1] + s[2][2] } };
		double[] e = largestEigenvector(q);
		double a = e[0], b = e[1], c = e[2], d = e[3];
		return new double[][] {
				{ a * a + b * b - c * c - d * d, 2 * (b * c - a * d), 2 * (b * d + a * c) },
				{ 2 * (b * c + a * d), a * a - b * b + c * c - d * d, 2 * (c * d - a * b) },
				{ 2 * (b * d - a * c), 2 * (c * d + a * b), a * a - b * b - c * c + d * d }, cm, cf };
	}

	/** Moves p in place by the transform from fit. */
	private static void apply(double[][] t, double[] p) {
		double[] d = { p[0] - t[3][0], p[1] - t[3][1], p[2] - t[3][2] };
		for (int k = 0; k < 3; k++) {
			p[k] = dot(t[k], d) + t[4][k];
		}
	}

	/** Eigenvector of the largest eigenvalue of a symmetric 4x4 matrix (Jacobi rotations). */
	private static double[] largestEigenvector(double[][] m) {
		double[][] a = new double[4][];
		double[][] v = new double[4][4];
		for (int i = 0; i < 4; i++) {
			a[i] = m[i].clone();
			v[i][i] = 1.0;
		}
		for (int sweep = 0; sweep < 50; sweep++) {
			double off = 0;
			for (int p = 0; p < 4; p++) {
				for (int r = p + 1; r < 4; r++) {
					off += a[p][r] * a[p][r];
				}
			}
			if (off < 1e-22) {
				break;
			}
			for (int p = 0; p < 4; p++) {
				for (int r = p + 1; r < 4; r++) {
					if (a[p][r] == 0) {
						continue;
					}
					double theta = (a[r][r] - a[p][p]) / (2 * a[p][r]);
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					if (theta == 0) {
						t = 1;
					}
					double c = 1 / Math.sqrt(t * t + 1), s = t * c;
					for (int k = 0; k < 4; k++) {
						double akp = a[k][p], akr = a[k][r];
						a[k][p] = c * akp - s * akr;
						a[k][r] = s * akp + c * akr;
					}
					for (int k = 0; k < 4; k++) {
						double apk = a[p][k], ark = a[r][k];
						a[p][k] = c * apk - s * ark;
						a[r][k] = s * apk + c * ark;
					}
					for (int k = 0; k < 4; k++) {
						double vkp = v[k][p], vkr = v[k][r];
						v[k][p] = c * vkp - s * vkr;
						v[k][r] = s * vkp + c * vkr;
					}
				}
			}
		}
		int best = 0;
		for (int i = 1; i < 4; i++) {
			if (a[i][i] > a[best][best]) {
				best = i;
			}
		}
		return new double[] { v[0][best], v[1][best], v[2][best], v[3][best] };
	}
}
