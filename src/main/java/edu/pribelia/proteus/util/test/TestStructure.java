/*
 * Loads the PDB file for entry 1C0VA from the pdb_dir directory named in the HOMODELLER
 * configuration and parses it with BioJava's PDBFileParser. It prints the parsed structure, then
 * wraps it in ProteusStructureImpl and prints that after a Copy banner so the two can be compared.
 */
package edu.pribelia.proteus.util.test;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.PDBFileLoader;
import edu.pribelia.proteus.util.ProteusStructureImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.TestCase;

import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.io.PDBFileParser;

public class TestStructure extends TestCase {
	public void test1() throws IOException {
		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
		String pathname = config.getStringValue("pdb_dir");
		InputStream stream = PDBFileLoader.getPDBFile("1C0VA", new File[] {
			new File(pathname)
		});

		PDBFileParser parser = new PDBFileParser();
		Structure structure1;
		// The parser is given the open stream rather than a path, so the stream is closed in
		// finally even when parsing throws.
		try {
			structure1 = parser.parsePDBFile(stream);
		} finally {
			stream.close();
		}
		System.out.println(structure1);

		System.out.println("*********   Copy: **********");

		ProteusStructureImpl structure = new ProteusStructureImpl(structure1);
		System.out.println(structure);
	}
}
