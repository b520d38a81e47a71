/*
 * Checks that the project's PDBFileParser reads a small PDB text, and that HomodellerUtils writes
 * a chain back in a form the parser can read again. The first test writes the text to a temporary
 * file and parses it. It then inspects the header, models, connections and first chain, strips
 * hetero groups, writes the chain out and parses that output. The second test parses a lone ATOM
 * line straight from memory. The temporary directory and its files are removed whether the first
 * test passes or not.
 */
package edu.pribelia.proteus.biojava;

import edu.pribelia.proteus.program.homodeller.HomodellerUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;

/**
 * A template PDB file read with the project's parser and a chain written back as PDB text, as
 * the homology modeller does.
 */
public class PDBFileParserTest extends TestCase {

	/**
	 * The title is padded to 62 characters so that the ID code "1ABC" starts at column 63, where
	 * PDB keeps it. Model 2 repeats three atoms of model 1, shifted by 1.0 in x.
	 */
	public static final String PDB = String.format("%-62s%s%n", "HEADER    HYDROLASE", "1ABC")
			+ "EXPDTA    X-RAY DIFFRACTION\n"
			+ "MODEL        1\n"
			+ "ATOM      1  N   GLY A   1      11.104   6.134  -6.504  1.00 20.00           N\n"
			+ "ATOM      2  CA  GLY A   1      11.639   6.071  -5.147  1.00 21.50           C\n"
			+ "ATOM      3  C   GLY A   1      13.140   5.928  -5.119  1.00 20.00           C\n"
			+ "ATOM      4  O   GLY A   1      13.777   5.774  -6.162  1.00 20.00           O\n"
			+ "ATOM      5  N   ALA A   2      13.719   5.971  -3.923  1.00 20.00           N\n"
			+ "ATOM      6  CA AALA A   2      15.160   5.840  -3.753  0.50 20.00           C\n"
			+ "ATOM      7  CA BALA A   2      15.170   5.850  -3.763  0.50 20.00           C\n"
			+ "ATOM      8  C   ALA A   2      15.614   4.412  -4.044  1.00 20.00           C\n"
			+ "ATOM      9  O   ALA A   2      14.843   3.457  -3.944  1.00 20.00           O\n"
			+ "ATOM     10  CB  ALA A   2      15.594   6.255  -2.351  1.00 20.00           C\n"
			+ "TER      11      ALA A   2\n"
			+ "HETATM   12  O   HOH A 101      10.000  10.000  10.000  1.00 30.00           O\n"
			+ "ENDMDL\n"
			+ "MODEL        2\n"
			+ "ATOM      1  N   GLY A   1      12.104   6.134  -6.504  1.00 20.00           N\n"
			+ "ATOM      2  CA  GLY A   1      12.639   6.071  -5.147  1.00 20.00           C\n"
			+ "ATOM      3  N   ALA A   2      14.719   5.971  -3.923  1.00 20.00           N\n"
			+ "TER\n"
			+ "ENDMDL\n"
			+ "CONECT    1    2\n"
			+ "END\n";

	public void testParseAndWriteBack() throws IOException {
		File dir = Files.createTempDirectory("pdbparser").toFile();
		try {
			File in = new File(dir, "1abc.pdb");
			FileWriter w = new FileWriter(in);
			w.write(PDB);
			w.close();
			InputStream stream = new FileInputStream(in);
			Structure s = new PDBFileParser().parsePDBFile(stream);
			stream.close();

			assertEquals("1ABC", s.getPDBCode());
			assertTrue(((String) s.getHeader().get("technique")).contains("X-RAY"));
			// The two MODEL blocks give two models, and the third group of chain A below is the
			// water, not an atom from model 2.
			assertEquals(2, s.nrModels());
			assertEquals(1, s.getConnections().size());
			Chain chain = s.getChain(0);
			assertEquals("A", chain.getName());
			// the water after TER joins chain A as a third, non-amino group
			assertEquals(3, chain.getLength());
			assertEquals("GA", chain.getSequence());
			assertEquals("1", chain.getGroup(0).getPDBCode());
			assertEquals("GLY", chain.getGroup(0).getPDBName());
			// only the first alternate location is kept
			Group ala = chain.getGroup(1);
			assertEquals(5, ala.getAtoms().size());
			// 15.160 is alternate location A; location B, at 15.170 with serial 7, is dropped.
			assertEquals(15.160, ala.getAtom("CA").getX(), 1e-9);
			// Model index 1 is the second MODEL block, whose ALA N sits at x 14.719, exactly one
			// more than model 1's 13.719.
			assertEquals(13.719, s.getModel(1).get(0).getGroup(1).getAtom("N").getX() - 1.0, 1e-9);

			// Dropping the HOH group takes the chain from three groups to two.
			HomodellerUtils.removeHetatoms(chain);
			assertEquals(2, chain.getLength());
			File out = new File(dir, "model.pdb");
			HomodellerUtils.writeChainToFile(out.getPath(), chain);
			List<String> lines = Files.readAllLines(out.toPath());
			// Index 1 is the second atom written, GLY's CA, and each written record ends after the
			// B-factor column.
			assertEquals("ATOM      2  CA  GLY A   1      11.639   6.071  -5.147  1.00 21.50", lines.get(1));
			// The CB is the ninth atom written (four GLY atoms, then five ALA atoms, so index 8).
			// It still keeps serial 10, because serial 7 was the dropped alternate.
			assertEquals("ATOM     10  CB  ALA A   2      15.594   6.255  -2.351  1.00 20.00", lines.get(8));
			assertTrue(lines.contains("TER"));
			assertEquals("END", lines.get(lines.size() - 1));

			// Parsing the written file again checks that coordinates and residues survive the
			// round trip.
			Structure back = new PDBFileParser().parsePDBFile(new FileInputStream(out));
			Atom cb = back.getChain(0).getGroup(1).getAtom("CB");
			assertEquals(-2.351, cb.getZ(), 1e-9);
			assertEquals("GA", back.getChain(0).getSequence());
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			// The files go first, since File.delete does not remove a directory that still holds
			// any.
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	/**
	 * Without HEADER and EXPDTA the PDB code stays null (the modeller then sets the template ID)
	 * and the technique is empty, so the NMR/X-RAY test on it does not fail.
	 */
	public void testNoHeader() throws IOException {
		// This line has no chain ID and nothing past the z column. The parser still builds one
		// model and a one-residue chain from it.
		String atom = "ATOM      1  CA  GLY     1      11.639   6.071  -5.147\n";
		Structure s = new PDBFileParser().parsePDBFile(new ByteArrayInputStream(atom.getBytes()));
		assertNull(s.getPDBCode());
		assertEquals("", s.getHeader().get("technique"));
		assertEquals(1, s.nrModels());
		assertEquals("G", s.getChain(0).getSequence());
	}
}
