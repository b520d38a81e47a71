package edu.pribelia.proteus.util;

import edu.pribelia.proteus.biojava.PDBFileParser;
import edu.pribelia.proteus.biojava.PDBFileParserTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import junit.framework.TestCase;

import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Structure;

/**
 * The copy of a structure that the homology-model results hold and store.
 */
public class ProteusStructureImplTest extends TestCase {

	/**
	 * A multi-model template keeps only its first model; the copy is independent of the parsed
	 * structure and survives serialization.
	 */
	public void testFirstModelCopySurvivesSerialization() throws Exception {
		Structure parsed = new PDBFileParser().parsePDBFile(new ByteArrayInputStream(PDBFileParserTest.PDB.getBytes()));
		ProteusStructureImpl copy = new ProteusStructureImpl(parsed, true);
		assertEquals(1, copy.nrModels());
		assertEquals(2, new ProteusStructureImpl(parsed, false).nrModels());
		copy.getChain(0).getGroup(0).getAtom("N").setX(0.0);
		assertEquals(11.104, parsed.getChain(0).getGroup(0).getAtom("N").getX(), 1e-9);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(copy);
		out.close();
		Structure back = (Structure) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("1ABC", back.getPDBCode());
		assertEquals("X-RAY DIFFRACTION", back.getHeader().get("technique"));
		Chain chain = back.getChain(0);
		assertEquals("GA", chain.getSequence());
		assertEquals(0.0, chain.getGroup(0).getAtom("N").getX(), 1e-9);
		assertEquals(copy.toPDB(), back.toPDB());
	}

	/**
	 * subChain cuts residues start to end (end exclusive), as when a real structure is compared
	 * with a model of part of it.
	 */
	public void testSubChain() throws Exception {
		Structure parsed = new PDBFileParser().parsePDBFile(new ByteArrayInputStream(PDBFileParserTest.PDB.getBytes()));
		Chain sub = new ProteusChainImpl(parsed.getChain(0)).subChain(1, 2);
		assertEquals("A", sub.getSequence());
		assertEquals("2", sub.getGroup(0).getPDBCode());
	}
}
