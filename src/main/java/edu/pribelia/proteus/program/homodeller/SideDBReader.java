/*
 * Reads the side-chain database. Each '>' header gives a one-letter amino type and an angle and
 * starts a new SideChain. Lines that fully match the ATOM pattern add atoms to that chain, and
 * other lines are ignored. Each chain goes into the SideDB at the next header or at the end of
 * input. The private handlers hide the parent's, and the inherited parseDB(InputStream) calls this
 * class's parseDB(BufferedReader).
 */
package edu.pribelia.proteus.program.homodeller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.io.PDBParseException;
import org.biojava.bio.symbol.IllegalSymbolException;

public class SideDBReader extends LoopDBReader {
	private SideDB db;
	private static Logger logger = Logger.getLogger(SideDBReader.class);
	/**
	 * Group 1 gives the amino type, of which only the first character is kept, and group 2 the
	 * angle; 'A 60.5 B 1 C 2 H 3' gives type 'A' and angle 60.5, and the B, C and H values are not
	 * read.
	 */
	private static String recordpatternStr = "\\s*(\\w+)\\s+([0-9.-]+)\\s+B\\s+([0-9.-]+)\\s+C\\s+([0-9.-]+)\\s+H\\s+([0-9.-]+)";
	private static Pattern recordPattern = Pattern.compile(recordpatternStr);
	protected static String atomPatternStr = "ATOM.*(\\d+)\\s+(\\w+)\\s+(\\w+)\\s+(\\d+)\\s+([0-9.-]+)\\s+([0-9.-]+)\\s+([0-9.-]+).*";
	protected static Pattern atomPattern = Pattern.compile(atomPatternStr);

	private SideChain current_sidechain;

	public SideDBReader(SideDB db) {
		super(null);
		this.db = db;
	}

	public void parseDB(File file) {
		try {
			BufferedReader buf = new BufferedReader(new FileReader(file));
			try {
				parseDB(buf);
			} finally {
				buf.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void parseDB(BufferedReader buf) throws IOException {
		current_sidechain = null;
		try {
			String line = buf.readLine();
			if (line == null) {
				throw new IOException("could not parse PDB File, "
						+ "BufferedReader returns null!");
			}

			while (line != null) {
				if (line.startsWith(">")) {
					pdb_RECORD_Handler(line);
				} else if (line.matches(atomPatternStr)) {
					pdb_ATOM_Handler(line);
				}
				line = buf.readLine();
			}
			if (current_sidechain != null) {
				db.addLoop(current_sidechain);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Error parsing Loop DB");
		}
	}

	private void pdb_RECORD_Handler(String line) {
		if (current_sidechain != null) {
			db.addLoop(current_sidechain);
			current_sidechain = null;
		}
		current_sidechain = new SideChain();
		Matcher recordMatcher = recordPattern.matcher(line);
		recordMatcher.find();
		current_sidechain.setAminoType(recordMatcher.group(1).charAt(0));
		current_sidechain.setAngle(Double.parseDouble(recordMatcher.group(2)));
	}

	private void pdb_ATOM_Handler(String line) throws PDBParseException {
		// match the atom record
		Matcher matcher = atomPattern.matcher(line);
		matcher.find();

		AtomImpl atom = new AtomImpl();

		// The full name is always characters 12 to 15, so a shorter line throws.
		atom.setFullName(line.substring(12, 16));

		atom.setName(matcher.group(2));

		double x, y, z;
		x = Double.parseDouble(matcher.group(5));
		y = Double.parseDouble(matcher.group(6));
		z = Double.parseDouble(matcher.group(7));
		double coords[] = new double[3];
		coords[0] = x;
		coords[1] = y;
		coords[2] = z;
		atom.setCoords(coords);

		String residueNumber = matcher.group(4);
		String groupCode3 = matcher.group(3);
		Character aminoCode;
		try {
			aminoCode = HomodellerUtils.convert_3code_1code(groupCode3);
		} catch (IllegalSymbolException e) {
			if (isNucleotide(groupCode3))
				aminoCode = null;
			else {
				logger.error("unknown amino acid " + groupCode3);
				aminoCode = 'x';
			}
		}

		assert aminoCode != null;
		assert aminoCode.equals(current_sidechain.getAminoType()) : "Amino code doesn't match group's";

		assert current_sidechain != null : "Side chain is null";
		// Only the first residue number and name are kept; every atom up to the next header joins
		// this one chain, whatever its residue number.
		if (!residueNumber.equals(current_sidechain.getPDBCode())) {
			current_sidechain.setPDBCode(residueNumber);
			current_sidechain.setPDBName(groupCode3);
		}

		current_sidechain.addAtom(atom);

	}

}
