/*
 * Parses the loop database text into Loop objects and adds them to the given LoopDB. A line
 * starting with '>' opens a loop, and other lines are atom records grouped into residues by
 * residue number. A group or loop is handed on only when the next residue, the next header or the
 * end of input arrives. With lazy parsing, the one-argument constructor's default, atom lines are
 * skipped and each loop keeps its file position, so fillInLoopInfo can later seek there and read
 * just that loop. Fully read loops are renumbered by cleanupLoop.
 */
package edu.pribelia.proteus.program.homodeller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.NucleotideImpl;
import org.biojava.bio.structure.io.PDBParseException;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.utils.io.CountedBufferedReader;
import org.biojava.utils.io.RandomAccessReader;

public class LoopDBReader {
	private LoopDB db;
	/**
	 * The loop and residue under construction carry over between handler calls, so one reader must
	 * not parse two inputs at once.
	 */
	private Loop current_loop;
	private Group current_group;
	private String nucleotides[] = { "C", "G", "A", "T", "U", "I", "+C", "+G",
			"+A", "+T", "+U", "+I" };
	private SymbolTokenization threeLetter, oneLetter;
	private boolean lazyParsing = false;

	public LoopDBReader(LoopDB db) {
		this(db, true);
	}

	public LoopDBReader(LoopDB db, boolean lazyParsing) {
		this.db = db;
		this.lazyParsing = lazyParsing;
		Alphabet alpha_prot = ProteinTools.getAlphabet();

		try {
			threeLetter = alpha_prot.getTokenization(
					"name");
			oneLetter = alpha_prot.getTokenization(
					"token");
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Reading through a CountedBufferedReader lets parseDB record each loop's file position; open
	 * and read errors are printed, not thrown.
	 */
	public void parseDB(File file) {
		try {
			RandomAccessReader reader = new RandomAccessReader(
					new RandomAccessFile(file.getAbsolutePath(), "r"));
			CountedBufferedReader buf = new CountedBufferedReader(reader);
			parseDB(buf);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void parseDB(InputStream inputStream) {
		try {
			parseDB(new BufferedReader(new InputStreamReader(inputStream)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty input throws, but every exception, this one included, is caught below and replaced by
	 * an IOException saying the Loop DB failed to parse.
	 */
	public void parseDB(BufferedReader buf) throws IOException {
		current_group = null;
		logger.debug("Reading Loop DB...");
		try {
			String line = buf.readLine();
			if (line == null) {
				throw new IOException("could not parse PDB File, "
						+ "BufferedReader returns null!");
			}

			while (line != null) {
				if (line.length() > 0) {
					if (line.startsWith(">")) {
						pdb_RECORD_Handler(line);
						if (buf instanceof CountedBufferedReader) {
							current_loop.setFileIndex(
									((CountedBufferedReader) buf)
											.getFilePointer());
						}
						current_loop.setInitialized(!lazyParsing);
					} else {
						if (lazyParsing == false) {
							if (line.startsWith("*")) {
								// line is a comment, ignore
							} else {
								pdb_ATOM_Handler(line);
							}
						}
					}
				}
				line = buf.readLine();
			}

			// don't forget the last group
			if (current_group != null) {
				current_loop.addGroup(current_group);
			}
			if (current_loop != null) {
				db.addLoop(current_loop);
				if (current_loop.getInitialized()) {
					cleanupLoop(current_loop);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Error parsing Loop DB");
		}
		logger.debug("Done");
	}

	/**
	 * Closes any pending residue into the current loop and adds that loop to the database before
	 * starting the next, so header order gives database order.
	 */
	private void pdb_RECORD_Handler(String line) {
		if (current_group != null) {
			current_loop.addGroup(current_group);
			current_group = null;
		}

		if (current_loop != null) {
			db.addLoop(current_loop);
			if (current_loop.getInitialized()) {
				cleanupLoop(current_loop);
			}
		}

		current_loop = new Loop();
		// For '>12:7' this gives loop number 12 and length 7; a missing field or a non-number
		// throws, and parseDB reports it as its IOException.
		String strings[] = line.replace(">", "").split(":");
		current_loop.setLoopNumber(Integer.parseInt(strings[0]));
		current_loop.setLoopLength(Integer.parseInt(strings[1]));
	}

	/**
	 * Groups: 1 residue number, 2 three-letter residue code, 3 atom name, 5 residue type, 6 to 8
	 * x, y and z; group 4 is matched but not read.
	 */
	private static String patternStr = "\\s+(\\d+)\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)\\s+([0-9.-]+)\\s+([0-9.-]+)\\s+([0-9.-]+)";
	protected static Pattern pattern = Pattern.compile(patternStr);
	private static Logger logger = Logger.getLogger(LoopDBReader.class);

	private void pdb_ATOM_Handler(String line) throws PDBParseException {
		// match the atom record
		Matcher matcher = pattern.matcher(line);
		matcher.find();

		AtomImpl atom = new AtomImpl();

		String residueNumber = matcher.group(1);
		String groupCode3 = matcher.group(2);

		// shift the name columns by the residue number's width beyond three digits
		int offset = residueNumber.length() - 3;

		// With a three-digit residue number the name is characters 8 to 11; a four-digit number
		// such as 1024 gives offset 1 and characters 9 to 12, and a two-digit one gives offset -1
		// and characters 7 to 10.
		String fullname = line.substring((8 + offset), (12 + offset)).replace(
				'\t', ' ');
		atom.setFullName(fullname);
		atom.setName(matcher.group(3));

		// parse coordinates
		double x, y, z;
		x = Double.parseDouble(matcher.group(6));
		y = Double.parseDouble(matcher.group(7));
		z = Double.parseDouble(matcher.group(8));
		double coords[] = new double[3];
		coords[0] = x;
		coords[1] = y;
		coords[2] = z;
		atom.setCoords(coords);

		// set the atom's group
		Character aminoCode;
		try {
			// A code the converter rejects becomes null for nucleotides, so getNewGroup makes a
			// NucleotideImpl, or 'x' with an error log for anything else.
			aminoCode = HomodellerUtils.convert_3code_1code(groupCode3);
		} catch (IllegalSymbolException e) {
			if (isNucleotide(groupCode3))
				aminoCode = null;
			else {
				logger.error("unknown amino acid " + groupCode3);
				aminoCode = 'x';
			}
		}

		if (current_group == null) {
			current_group = getNewGroup(aminoCode,
					matcher.group(5));
			current_group.setPDBCode(residueNumber);
			current_group.setPDBName(groupCode3);
		}

		// A new residue number closes the current group; a residue's amino code, type and name
		// come from its first atom, so atoms of one residue split by another residue form two
		// groups.
		if (!residueNumber.equals(current_group.getPDBCode())) {
			current_loop.addGroup(current_group);
			current_group = getNewGroup(aminoCode,
					matcher.group(5));
			current_group.setPDBCode(residueNumber);
			current_group.setPDBName(groupCode3);
		}

		current_group.addAtom(atom);

	}

	/**
	 * Seeks to the loop's stored file pointer and parses atom lines until the next header or end
	 * of file, skipping blank and '*' lines. current_group must be null on entry, as in a new
	 * reader; otherwise a leftover residue becomes this loop's first group.
	 */
	public void fillInLoopInfo(File file, Loop loop) throws IOException {
		RandomAccessReader reader = new RandomAccessReader(
				new RandomAccessFile(file.getAbsolutePath(), "r"));
		CountedBufferedReader buf = new CountedBufferedReader(reader);
		reader.seek(loop.getFilePointer());
		current_loop = loop;
		String line = null;
		while ((line = buf.readLine()) != null) {
			if (line.length() == 0 || line.startsWith("*")) {
				continue;
			}
			if (line.startsWith(">")) {
				break;
			}
			try {
				pdb_ATOM_Handler(line);
			} catch (PDBParseException e) {
				e.printStackTrace();
			}
		}
		// the loop's last residue, at the next header or at the end of the file
		if (current_group != null) {
			current_loop.addGroup(current_group);
			current_group = null;
		}
		buf.close();
		loop.setInitialized(true);
		cleanupLoop(current_loop);
	}

	/**
	 * Numbers atoms from 0 across the whole loop and sets each group's code to its position; for
	 * groups of 3 and 4 atoms, serials become 0 to 2 and 3 to 6, and codes become '0' and '1'.
	 */
	private void cleanupLoop(Loop loop) {
		/**
		 * Biojava sets the atom number based on numbers it reads in.
		 * Reset the atom number.
		 */
		int atomNum = 0;
		ArrayList<Group> groups = loop.getGroups();
		for (int i = 0; i < groups.size(); i++) {
			Group g = groups.get(i);
			String residueNumber = g.getPDBCode();
			for (Atom a : g.getAtoms()) {
				a.setPDBserial(atomNum++);
			}
			g.setPDBCode(String.valueOf(i));
		}
	}

	protected boolean isNucleotide(String groupCode3) {
		for (String n : nucleotides) {
			if (groupCode3.trim().equals(n)) {
				return true;
			}
		}
		return false;
	}

	private Group getNewGroup(Character aminoCode, String residueType) {
		Group o;
		if (aminoCode != null) {
			LoopResidueGroup aa = new LoopResidueGroup();
			aa.setAminoType(aminoCode);
			aa.setResidueType(residueType);
			o = aa;
		} else {
			o = new NucleotideImpl();
		}
		return o;
	}

}
