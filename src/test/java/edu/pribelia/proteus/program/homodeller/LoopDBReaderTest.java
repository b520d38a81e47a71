/*
 * Writes small loop and side-chain database files into a temporary folder and reads them back.
 * Loop files are read in two passes: parseDB keeps only each '>' header, then fillInLoopInfo fills
 * one loop's residues from the same file. Side-chain files are read in one pass by parseDB.
 */
package edu.pribelia.proteus.program.homodeller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;

/**
 * The loop and side-chain databases read from small loop.db and side.db files, the way the loop
 * builder reads them: loops first by header only, then filled in from the file position.
 */
public class LoopDBReaderTest extends TestCase {

	/**
	 * A fresh temporary folder for each test, made in setUp and emptied in tearDown.
	 */
	private File dir;

	protected void setUp() throws IOException {
		dir = Files.createTempDirectory("homodellerdb").toFile();
	}

	protected void tearDown() {
		// File.delete fails on a folder that still holds files, so the written files go first.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	private File write(String name, String text) throws IOException {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		// Closing flushes the text, so the readers see the whole file.
		w.close();
		return f;
	}

	public void testLoopDBLazyThenFilled() throws IOException, StructureException {
		File file = write("loop.db", ">7:1:1\n"
				+ "* comment\n"
				+ "        6       ASN     N   BBB B    2.067   -1.206    0.000\n"
				+ "        6       ASN     CA  BBB B    3.519   -1.436    0.000\n"
				+ "        9       GLY     N   CCC C    7.902   -5.388   -5.999\n"
				+ "        9       GLY     CA  CCC C    9.092   -5.526   -6.851\n"
				+ "        10      LYS     CA  EEE E   11.312   -8.583   -6.444\n"
				+ ">8:2:1\n"
				+ "        3       ALA     N   CCC C    1.000    2.000    3.000\n");
		LoopDB db = new LoopDB();
		LoopDBReader reader = new LoopDBReader(db);
		reader.parseDB(file);
		// Two '>' headers give two loops.
		assertEquals(2, db.size());
		Loop loop = db.get(1);
		// The first header field is the loop number: '>8:2:1' gives 8.
		assertEquals(8, loop.getLoopNumber());
		assertEquals(1, db.getLoopsBySize(2).size());
		// parseDB reads only the header, so the loop stays uninitialized until fillInLoopInfo
		// fills it.
		assertFalse(loop.getInitialized());

		loop = db.get(0);
		reader.fillInLoopInfo(file, loop);
		// Three residues (6, 9 and 10) are read from the atom lines after the header, and the '*'
		// line is skipped; the gap in the numbering adds no residues.
		assertEquals(3, loop.getLength());
		assertEquals("NGK", loop.getSequence());
		Group gly = loop.getGroup(1);
		// residues renumbered from 0, atom serials counted over the loop
		assertEquals("1", gly.getPDBCode());
		assertEquals("GLY", gly.getPDBName());
		// The residue type comes from the letter column of the atom line, and GLY's lines carry C.
		assertEquals("C", ((LoopResidueGroup) gly).getResidueType());
		assertEquals(-6.851, gly.getAtom("CA").getZ(), 1e-9);
		// Only GLY has type C (ASN is B, LYS is E), so the coil sequence is 'G'.
		assertEquals("G", loop.getCoilSequence());
		// This is the CA-CA distance between the loop's first and last residues, here ASN and LYS.
		assertEquals(HomodellerUtils.getDistance(loop.getGroup(0).getAtom("CA"), loop.getGroup(2).getAtom("CA")),
				loop.getCA_CADist(), 1e-9);

		// the file's last loop ends at the end of the file, with no header after it
		loop = db.get(1);
		reader.fillInLoopInfo(file, loop);
		assertEquals("A", loop.getSequence());
	}

	public void testSideDB() throws IOException, StructureException {
		// Each header starts with the residue letter and its angle. A blank line separates the
		// entries, and a header may end in a space.
		File file = write("side.db", ">A -177.5 B 0.3 C 0.2 H 0.0 \n"
				+ "ATOM    236  N   ALA    30      -3.403  25.827  12.109  1.00  8.26  \n"
				+ "ATOM    237  CA  ALA    30      -2.289  26.744  11.966  1.00  9.10  \n"
				+ "ATOM    240  CB  ALA    30      -2.768  28.172  12.222  1.00  9.73  \n"
				+ "\n"
				+ ">C 61.0 B 0.0 C 0.0 H 0.0\n"
				+ "ATOM    241  SG  CYS    31      -1.481  29.428  12.004  1.00 11.14  \n");
		SideDB db = new SideDB();
		new SideDBReader(db).parseDB(file);
		assertEquals(2, db.size());
		SideChain ala = db.getSideChains('A').get(0);
		assertEquals(-177.5, ala.getAngle(), 1e-9);
		assertEquals(3, ala.getAtoms().size());
		// The side chain's PDB code is the residue number of its atoms.
		assertEquals("30", ala.getPDBCode());
		assertEquals(28.172, ala.getAtom("CB").getY(), 1e-9);
		assertEquals(61.0, db.getSideChains('C').get(0).getAngle(), 1e-9);
	}
}
