/*
 * Integration test that loads the PDB entry named 1C0VA from the configured pdb_dir, runs GAFolder
 * on it and prints the minimized structure. It needs the HOMODELLER configuration and a working
 * GAFolder executable.
 */
package edu.pribelia.proteus.program.minimization.test;

import edu.pribelia.proteus.biojava.PDBFileParser;
import edu.pribelia.proteus.program.minimization.GAFolderRunner;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.PDBFileLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.TestCase;

import org.biojava.bio.structure.Structure;

public class TestGARunner extends TestCase {

  public void testGARunner() throws IOException {

    Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
    String pathname = config.getStringValue("pdb_dir");

    InputStream stream = PDBFileLoader.getPDBFile("1C0VA", new File[] { new File(pathname) });
    PDBFileParser parser = new PDBFileParser();
    Structure structure = parser.parsePDBFile(stream);
    GAFolderRunner runner = new GAFolderRunner(structure);

    Structure minimized = runner.runGAFolder();

    // A failed run returns null, so this line throws and the test fails.
    System.out.println(minimized.toPDB());

  }

}
