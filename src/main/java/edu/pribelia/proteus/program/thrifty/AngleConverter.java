package edu.pribelia.proteus.program.thrifty;

import edu.pribelia.proteus.program.homodeller.Angle;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;

import java.util.Map;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;

public class AngleConverter {
	
	/**
	 * Converts angles to a secondary structure annotation, using hard-coded translation.
	 * @param sequence Protein sequence
	 * @param angles List of phi/psi angles
	 * @return A structure-annotated sequence
	 */
	public static StructureAnnotatedSequence convertToSecondaryStructure(String sequence, Map<Integer, Angle> angles) {
		// Only checked when assertions are enabled. The map must hold exactly one angle per
		// residue, or the structure and sequence lengths differ.
		assert angles.size() == sequence.length() : "Angles and sequence don't match";
		String structure = convertToSecondaryStructureString(angles);
		try {
			SimpleSymbolList symbolList = ProteusTools.createDavesStructure(structure);
			Sequence protein = ProteinTools.createProteinSequence(sequence, "QUERY");
			return new StructureAnnotatedSequence(protein, symbolList);

		} catch (IllegalSymbolException e) {
			e.printStackTrace();
			// A rejected structure or sequence letter yields null rather than an exception, so
			// callers must null-check.
			return null;
		}
	}
	

	/**
	 * Converts a set of angles to a secondary structure string
	 * @param angles List of phi/psi angles
	 * @return Secondary structure string
	 */
	public static String convertToSecondaryStructureString(Map<Integer, Angle> angles) {
		StringBuilder structure = new StringBuilder();
		// Letters follow the map's iteration order, so the map must iterate residues in sequence
		// order, as the LinkedHashMap from Thrifty.parsePhiPsi does.
		for (Integer resid : angles.keySet()) {
			Angle angle = angles.get(resid);
			double phi = angle.getPhi();
			double psi = angle.getPsi();
			char res = 'G';
			// The boxes overlap, so the first match wins and reordering changes labels. For
			// example, phi -80, psi -50 falls in both Q and E and becomes Q. Angles outside every
			// box stay 'G'.
			if (phi >= -80 && phi <= -20 && psi >= -80 && psi <= -20) res = 'Q';
			else if (phi >= -140 && phi <= -80 && psi >= -90 && psi <= -20) res = 'E';
			else if (phi >= -160 && phi <= -20 && psi >= -20 && psi <= 40) res = 'S';
			else if (phi >= -90 && phi <= 0 && psi >= 40 && psi <= 180) res = 'L';
			else if (phi >= -180 && phi <= -90 && psi >= 40 && psi <= 180) res = 'I';
			else if (phi >= 20 && phi <= 80 && psi >= 20 && psi <= 60) res = 'P';
			else if (phi >= -180 && phi <= -20 && psi >= -180 && psi <= -150) res = 'F';
			else if (phi >= 150 && phi <= 180 && psi >= 90 && psi <= 180) res = 'V';
			structure.append(res);
		}
		return structure.toString();
	}

}
