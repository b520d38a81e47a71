package edu.pribelia.proteus.program.homodeller;

import edu.pribelia.proteus.biojava.PDBFileParser;
import edu.pribelia.proteus.program.transsec.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import junit.framework.TestCase;

import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;

/**
 * Homology models of one cytochrome c on another (1LFM and 1M60, from the theseus examples) read
 * from pdb_dir, aligned with ClustalW, side chains from the sample side.db, written as PDB text.
 */
public class HomodellerImplTest extends TestCase {

	private static final String LFM = "GDVAKGKKTFVQKCAQCHTVENGGKHKVGPNLWGLFGRKTGQAEGYSYTDANKSK"
			+ "GIVWNNDTLMEYLENPKKYIPGTKMIFAGIKKKGERQDLVAYLKSATS";
	private static final String M60 = "GDVEKGKKIFVQKCAQCHTVEKGGKHKTGPNLHGLFGRKTGQAPGFTYTDANKNK"
			+ "GITWKEETLMEYLENPKKYIPGTKMIFAGIKKKTEREDLIAYLKKATNE";

	private File dir;

	protected void setUp() throws IOException {
		dir = Files.createTempDirectory("pdb").toFile();
		for (String id : new String[] {"1m60a_", "1lfma_"}) {
			Files.copy(new GZIPInputStream(new FileInputStream("/usr/share/doc/theseus/examples/cytochromes/d"
					+ id + ".pdb.gz")), new File(dir, id.substring(0, 4).toUpperCase() + ".pdb").toPath());
		}
		Config config = Config.getConfig();
		config.setStringValue("pdb_dir", dir.getPath());
		config.setStringValue("clustalw.command", "clustalw");
		File stubs = new File(System.getProperty("basedir"), "stubs");
		config.setStringValue("side.db", stubs + "/data/side.db");
		// no loop DB: a gap finds no loop and keeps its placeholders
		config.setStringValue("loop.db", new File(dir, "none").getPath());
		config.setStringValue("pepmake", stubs + "/src/pepmake/pepmake");
	}

	protected void tearDown() {
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/** The model has the query's residues, each with its backbone, and reads back as PDB text. */
	private void assertModel(String expected, String query, String templateID) throws IOException {
		Chain model = new HomodellerImpl().run(query, templateID).model.getChain(0);
		assertEquals(expected, model.getSequence());
		for (Group g : model.getGroups()) {
			for (String atom : new String[] {"N", "CA", "C", "O"}) {
				assertTrue(g.getPDBName() + g.getPDBCode() + " " + atom, g.hasAtom(atom));
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HomodellerUtils.writeChainToStream(out, model);
		Structure back = new PDBFileParser().parsePDBFile(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(expected, back.getChain(0).getSequence());
		assertEquals(model.getGroup(50).getAtoms().size(), back.getChain(0).getGroup(50).getAtoms().size());
	}

	public void testQueryAlignedOverItsLength() throws IOException {
		assertModel(LFM, LFM, "1M60");
	}

	/** The residue past the template's end is a gap placeholder through pepmake, then left out. */
	public void testQueryOverhangLeftOut() throws IOException {
		assertModel(M60.substring(0, M60.length() - 1), M60, "1LFM");
	}

	/** Residues inserted after a deletion have no loop to fill them, and they alone are left out. */
	public void testInsertionAfterDeletionLeftOut() throws IOException {
		// 1LFM's chain without its residues 21 to 24, and with four more after its residue 50
		String query = LFM.substring(0, 20) + LFM.substring(24, 50) + "WWWW" + LFM.substring(50);
		assertModel(LFM.substring(0, 20) + LFM.substring(24), query, "1M60");
	}

	/**
	 * After a deletion in the query, a changed residue takes the side chain that side.db gives for
	 * the chi1 of the template residue it is aligned with.
	 */
	public void testSideChainsAfterDeletionFromAlignedTemplateResidues() throws IOException {
		// 1LFM's chain without its residues 35 to 37: from there on, query residue i faces 1M60's i + 3
		String query = LFM.substring(0, 35) + LFM.substring(38);
		HomodellerImpl.Result result = new HomodellerImpl().run(query, "1M60");
		HomodellerUtils.removeHetatoms(result.template.getChain(0));
		Map<Integer, Angle> template = HomodellerUtils.getAngles(result.template.getChain(0));
		Map<Integer, Angle> model = HomodellerUtils.getAngles(result.model.getChain(0));
		for (int i = 40; i < query.length(); i++) {
			char q = query.charAt(i);
			double chi = template.get(i + 4).getChi();
			if (q != M60.charAt(i + 3) && q != 'G' && chi != 999) {
				Chain sideChain = new ChainImpl();
				sideChain.addGroup((Group) HomodellerUtils.getSideChain(q, chi).clone());
				assertEquals(i + " " + q, HomodellerUtils.getAngles(sideChain).get(1).getChi(),
						model.get(i + 1).getChi(), 1e-3);
			}
		}
	}
}
