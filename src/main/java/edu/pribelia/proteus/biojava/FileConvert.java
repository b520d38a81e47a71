package edu.pribelia.proteus.biojava;

import org.biojava.bio.structure.Structure;

/**
 * Writes a structure as PDB-format text, for the homology-model output.
 */
public class FileConvert {
	private Structure structure;

	public FileConvert(Structure structure) {
		this.structure = structure;
	}

	/**
	 * Fixed-column ATOM/HETATM records, TER after each chain, END at the end.
	 */
	public String toPDB() {
		return structure.toPDB();
	}
}
