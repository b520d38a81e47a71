package edu.pribelia.proteus.program.homodeller;

import edu.pribelia.proteus.biojava.PDBFileParser;
import edu.pribelia.proteus.program.transsec.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import junit.framework.TestCase;

import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;

/**
 * A homology model of one cytochrome c (1LFM) on another (1M60, from the theseus examples) read
 * from pdb_dir, aligned with ClustalW, side chains from the sample side.db, written as PDB text.
 */
public class HomodellerImplTest extends TestCase {

	private static final String QUERY = "GDVAKGKKTFVQKCAQCHTVENGGKHKVGPNLWGLFGRKTGQAEGYSYTDANKSK"
			+ "GIVWNNDTLMEYLENPKKYIPGTKMIFAGIKKKGERQDLVAYLKSATS";

	public void testModelOnTemplateFromPdbDir() throws IOException {
		File dir = Files.createTempDirectory("pdb").toFile();
		File pdb = new File(dir, "1M60.pdb");
		Files.copy(new GZIPInputStream(new FileInputStream(
				"/usr/share/doc/theseus/examples/cytochromes/d1m60a_.pdb.gz")), pdb.toPath());
		Config config = Config.getConfig();
		config.setStringValue("pdb_dir", dir.getPath());
		config.setStringValue("clustalw.command", "clustalw");
		String data = new File(System.getProperty("basedir"), "stubs/data").getPath();
		config.setStringValue("side.db", data + "/side.db");
		config.setStringValue("loop.db", data + "/looppdb.new");

		HomodellerImpl.Result result = new HomodellerImpl().run(QUERY, "1M60");
		pdb.delete();
		dir.delete();

		// the query aligns over its whole length: one residue each, with its backbone
		Chain model = result.model.getChain(0);
		assertEquals(QUERY, model.getSequence());
		for (Group g : model.getGroups()) {
			for (String atom : new String[] {"N", "CA", "C", "O"}) {
				assertTrue(g.getPDBName() + g.getPDBCode() + " " + atom, g.hasAtom(atom));
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HomodellerUtils.writeChainToStream(out, model);
		Structure back = new PDBFileParser().parsePDBFile(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(QUERY, back.getChain(0).getSequence());
		assertEquals(model.getGroup(50).getAtoms().size(), back.getChain(0).getGroup(50).getAtoms().size());
	}
}
