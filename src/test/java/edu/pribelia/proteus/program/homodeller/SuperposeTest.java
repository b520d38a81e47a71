package edu.pribelia.proteus.program.homodeller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import junit.framework.TestCase;

import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.io.PDBFileParser;

/**
 * The key numbers of the first commit's homodeller/test/SuperposeTest: the three-point frame
 * used to place side chains, the six-atom fit used to place loops, and the RMSD of a shifted
 * copy.
 */
public class SuperposeTest extends TestCase {

	public void testThreePointFrame() {
		double[][] pqr = { { 42.833, 64.280, 52.163 }, { 44.176, 63.734, 52.290 }, { 44.733, 63.898, 50.844 } };
		double[][] abc = { { -17.775, 41.398, 46.220 }, { -16.791, 40.917, 45.201 }, { -16.728, 39.422, 45.076 } };
		double[] p = Superpose.superpose(abc, pqr, 44.176, 63.734, 52.290);
		assertEquals(-16.818, p[0], 0.001);
		assertEquals(40.930, p[1], 0.001);
		assertEquals(45.229, p[2], 0.001);
	}

	/**
	 * N, CA, C of the first and last residue are fitted onto six target atoms; every atom of the
	 * chain moves, not only the six.
	 */
	public void testSixAtomFitMovesWholeChain() throws IOException, StructureException {
		double[][] from = { { 7.131, -2.784, -4.269 }, { 8.259, -3.723, -4.343 }, { 9.503, -3.012, -3.805 },
				{ 5.713, 1.954, 1.589 }, { 4.356, 1.461, 1.316 }, { 3.388, 2.638, 1.458 } };
		double[][] to = { { -11.658, 42.209, 11.266 }, { -12.706, 42.490, 12.323 }, { -14.022, 41.888, 11.827 },
				{ -18.161, 34.827, 15.497 }, { -19.045, 35.322, 16.512 }, { -20.453, 34.778, 16.334 } };
		Atom[] original = new Atom[6];
		Atom[] target = new Atom[6];
		for (int i = 0; i < 6; i++) {
			original[i] = new AtomImpl();
			original[i].setCoords(from[i]);
			target[i] = new AtomImpl();
			target[i].setCoords(to[i]);
		}
		String pdb = "ATOM      1  N   GLY   205       7.131  -2.784  -4.269  1.00  1.00\n"
				+ "ATOM      4  O   GLY   205      10.392  -3.642  -3.213  1.00  1.00\n"
				+ "ATOM      9  CB  HIS   206      11.593  -0.638  -4.773  1.00  1.00\n"
				+ "ATOM     23  CB  TYR   209       3.993   0.376   2.331  1.00  1.00\n";
		Chain chain = new PDBFileParser().parsePDBFile(new BufferedReader(new StringReader(pdb))).getChain(0);
		Superpose.superpose(original, target, chain);
		assertAt(chain.getGroup(0).getAtom("N"), -13.072, 40.759, 13.160);
		assertAt(chain.getGroup(0).getAtom("O"), -14.721, 42.621, 10.650);
		assertAt(chain.getGroup(1).getAtom("CB"), -13.858, 40.048, 8.297);
		assertAt(chain.getGroup(2).getAtom("CB"), -19.135, 37.138, 16.838);
	}

	/**
	 * A cloned chain shifted by (1, 1, 1) has RMSD 0 after superposition (an atom missing from
	 * one chain is left out); with one side-chain atom moved, the result is the same both ways
	 * round.
	 */
	public void testRMSDOfShiftedCopy() throws IOException {
		String pdb = "ATOM      1  N   MET A   1     -17.775  41.398  46.220     1 26.26\n"
				+ "ATOM      2  CA  MET A   1     -16.791  40.917  45.201     1 30.69\n"
				+ "ATOM      3  C   MET A   1     -16.728  39.422  45.076     1  28.4\n"
				+ "ATOM      5  CB  MET A   1     -15.361  41.348  45.496     1 36.41\n"
				+ "ATOM      9  N   ASN A   2     -16.264  38.989  43.924     1 27.73\n"
				+ "ATOM     10  CA  ASN A   2     -16.102  37.600  43.507     1 21.66\n"
				+ "ATOM     13  CB  ASN A   2     -17.406  36.802  43.480     1  17.2\n";
		Chain a = new PDBFileParser().parsePDBFile(new BufferedReader(new StringReader(pdb))).getChain(0);
		Chain b = (Chain) a.clone();
		for (Group g : b.getGroups()) {
			for (Atom x : g.getAtoms()) {
				Superpose.translate(x.getCoords(), new double[] { 1, 1, 1 });
			}
		}
		b.getGroup(1).getAtoms().remove(2);
		assertEquals(-17.775, a.getGroup(0).getAtoms().get(0).getX(), 1e-9);
		Superpose.RMSD ab = Superpose.findRMSD(a, b);
		assertEquals(0.0, ab.all, 1e-5);
		assertEquals(0.0, ab.sidechain, 1e-5);
		b.getGroup(0).getAtoms().get(3).getCoords()[0] += 2.0;
		ab = Superpose.findRMSD(a, b);
		assertTrue(ab.toString(), ab.all > 0.1 && ab.sidechain > ab.CA);
		assertEquals(ab, Superpose.findRMSD(b, a));
	}

	private static void assertAt(Atom a, double x, double y, double z) {
		assertEquals(x, a.getX(), 0.002);
		assertEquals(y, a.getY(), 0.002);
		assertEquals(z, a.getZ(), 0.002);
	}
}
