/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.structure.AminoAcidImpl;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.HetatomImpl;
import org.biojava.bio.structure.NucleotideImpl;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureImpl;

/**
 * Reads PDB-format text: HEADER (ID code), EXPDTA (header key "technique"), MODEL/ENDMDL, ATOM,
 * HETATM, TER and CONECT. ATOM records of the 20 standard residues become AminoAcidImpl groups,
 * nucleotide names NucleotideImpl, everything else HetatomImpl. Of alternate locations only the
 * first atom of each name is kept.
 */
public class PDBFileParser {
	private static final String AMINO3 = "ALA ARG ASN ASP CYS GLN GLU GLY HIS ILE LEU LYS MET PHE PRO SER THR TRP TYR VAL";
	private static final String AMINO1 = "ARNDCQEGHILKMFPSTWYV";
	private static final String NUCLEOTIDES = " A C G T U I DA DC DG DT DU +A +C +G +T +U +I ";

	private List<List<Chain>> models;
	private List<Chain> model;
	private Chain chain;
	private Group group;

	public PDBFileParser() {
	}

	public Structure parsePDBFile(InputStream in) throws IOException {
		return parsePDBFile(new BufferedReader(new InputStreamReader(in)));
	}

	public Structure parsePDBFile(BufferedReader buf) throws IOException {
		StructureImpl s = new StructureImpl();
		models = new ArrayList<List<Chain>>();
		model = new ArrayList<Chain>();
		chain = null;
		group = null;
		String technique = "";
		String line;
		boolean any = false;
		while ((line = buf.readLine()) != null) {
			any = true;
			String l = String.format("%-80s", line);
			String rec = l.substring(0, 6).trim();
			try {
				if (rec.equals("ATOM") || rec.equals("HETATM")) {
					atom(l, rec.equals("HETATM"));
				} else if (rec.equals("TER")) {
					chain = null;
					group = null;
				} else if (rec.equals("MODEL")) {
					endModel();
				} else if (rec.equals("ENDMDL")) {
					endModel();
				} else if (rec.equals("HEADER")) {
					String id = l.substring(62, 66).trim();
					if (id.length() > 0) {
						s.setPDBCode(id);
						s.setName(id);
					}
				} else if (rec.equals("EXPDTA")) {
					technique = (technique + " " + l.substring(10).trim()).trim();
				} else if (rec.equals("CONECT")) {
					s.getConnections().add(conect(l));
				}
			} catch (RuntimeException e) {
				throw new IOException("bad PDB line: " + line, e);
			}
		}
		if (!any) {
			throw new IOException("empty PDB input");
		}
		endModel();
		for (List<Chain> m : models) {
			s.addModel(m);
		}
		s.setNmr(models.size() > 1);
		s.getHeader().put("technique", technique);
		return s;
	}

	private void endModel() {
		if (!model.isEmpty()) {
			models.add(model);
		}
		model = new ArrayList<Chain>();
		chain = null;
		group = null;
	}

	private void atom(String l, boolean het) {
		String chainName = l.substring(21, 22).trim();
		if (chain == null || !chain.getName().equals(chainName)) {
			chain = null;
			for (Chain c : model) {
				if (c.getName().equals(chainName)) {
					chain = c;
				}
			}
			if (chain == null) {
				chain = new ChainImpl();
				chain.setName(chainName);
				model.add(chain);
			}
			group = null;
		}
		String resName = l.substring(17, 20).trim();
		String code = (l.substring(22, 26).trim() + l.substring(26, 27)).trim();
		char altLoc = l.charAt(16);
		if (group == null || !code.equals(group.getPDBCode()) || !resName.equals(group.getPDBName())) {
			int i = AMINO3.indexOf(resName);
			if (!het && resName.length() == 3 && i >= 0 && i % 4 == 0) {
				AminoAcidImpl aa = new AminoAcidImpl();
				aa.setAminoType(AMINO1.charAt(i / 4));
				group = aa;
			} else if (!het && resName.length() > 0 && NUCLEOTIDES.contains(" " + resName + " ")) {
				group = new NucleotideImpl();
			} else {
				group = new HetatomImpl();
			}
			group.setPDBCode(code);
			try {
				group.setPDBName(resName);
			} catch (PDBParseException e) {
				throw new IllegalStateException(e);
			}
			chain.addGroup(group);
		}
		if (altLoc != ' ' && group.hasAtom(l.substring(12, 16).trim())) {
			return;
		}
		AtomImpl a = new AtomImpl();
		a.setPDBserial(Integer.parseInt(l.substring(6, 11).trim()));
		a.setFullName(l.substring(12, 16));
		a.setName(l.substring(12, 16));
		a.setCoords(new double[] { Double.parseDouble(l.substring(30, 38).trim()),
				Double.parseDouble(l.substring(38, 46).trim()), Double.parseDouble(l.substring(46, 54).trim()) });
		a.setOccupancy(number(l.substring(54, 60), 1.0));
		a.setTempFactor(number(l.substring(60, 66), 0.0));
		group.addAtom(a);
	}

	private static double number(String field, double otherwise) {
		try {
			return Double.parseDouble(field.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Keys "atomserial" and "bond1".."bond4" for the serial numbers given. */
	private static Map<String, Integer> conect(String l) {
		Map<String, Integer> m = new HashMap<String, Integer>();
		for (int k = 0; k < 5; k++) {
			String f = l.substring(6 + 5 * k, 11 + 5 * k).trim();
			if (f.length() > 0) {
				m.put(k == 0 ? "atomserial" : "bond" + k, Integer.valueOf(f));
			}
		}
		return m;
	}
}
