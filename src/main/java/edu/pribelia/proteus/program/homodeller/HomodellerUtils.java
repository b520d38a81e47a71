package edu.pribelia.proteus.program.homodeller;

import ca.smontgomerie.util.Math.MathExt;

import edu.pribelia.proteus.biojava.FileConvert;
import edu.pribelia.proteus.util.ProteusTools;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Symbol;

public class HomodellerUtils
{
	private static final Logger logger = Logger.getLogger(HomodellerUtils.class);

	// load alphabet for 3-1 and 1-3 conversions
	Alphabet alpha_prot = ProteinTools.getAlphabet();

	private static SymbolTokenization threeLetter;
	private static SymbolTokenization oneLetter;

	// Static block to setup Alphabet objects
	static {
		// If building the tokenizations fails, they stay null and convert_3code_1code throws
		// NullPointerException.
		try
		{
			Alphabet alpha_prot = ProteinTools.getAlphabet();
			threeLetter = alpha_prot.getTokenization("name");
			oneLetter = alpha_prot.getTokenization("token");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Euclidean distance, in the same units as the atom coordinates.
	 */
	public static double getDistance(Atom atom1, Atom atom2)
	{
		double x = atom1.getX() - atom2.getX();
		double y = atom1.getY() - atom2.getY();
		double z = atom1.getZ() - atom2.getZ();
		
		return Math.sqrt(MathExt.square(x) + MathExt.square(y) + MathExt.square(z));
	}
	
	
	/**
	 * Get angles for residues along the chain.
	 * 
	 * @param chain
	 * @return
	 */
	public static TreeMap<Integer, Angle> getAngles(Chain chain)
	{
		// Keys are 1-based positions in the group list, not PDB residue numbers. The third group
		// gets key 3.
		TreeMap<Integer, Angle> rv = new TreeMap<Integer, Angle>();
		ArrayList<Group> groups = chain.getGroups();

		for (int i = 0; i < groups.size(); i++)
		{
			try
			{
				/*
				 * Angles that can't be calculated (like chi on Gly) or don't
				 * apply (like first/last residues) are filled with acceptable
				 * error values
				 */
				double phi = 360.0;
				// 360 marks phi or psi at a chain end, and 999 marks a missing chi. getSideChain
				// tests for chi == 999.
				double psi = 360.0;
				double chi = 999.0;

				// Get atoms for this residue
				Group g = groups.get(i);

				if (g instanceof EmptyResidue)
				{ // Empty residue
					rv.put(i + 1, Angle.EMPTY);
					continue;
				}

				Atom N = g.getAtom("N");
				Atom CA = g.getAtom("CA");
				Atom C = g.getAtom("C");

				// Handle phi, psi
				if (i > 0)
				{
					Group last = groups.get(i - 1);
					if (last instanceof EmptyResidue)
					{
						// A gap next to the residue gives 0.0, not the 360 end marker.
						phi = 0.0;
					}
					else
					{
						Atom preC = last.getAtom("C");
						phi = TorsionUtils.torsion(preC, N, CA, C);
					}
				}

				if (i < groups.size() - 1)
				{
					Group next = groups.get(i + 1);
					if (next instanceof EmptyResidue)
					{
						psi = 0.0;
					}
					else
					{
						Atom nextN = next.getAtom("N");
						psi = TorsionUtils.torsion(N, CA, C, nextN);
					}
				}

				// Handle chi
				Atom CB = null;
				Atom COG = null;
				if (g.hasAtom("CB"))
				{
					CB = g.getAtom("CB");

					// find side chain atoms
					List<Atom> atoms = g.getAtoms();
					for (Atom a : atoms)
					{
						// The first matching atom in the group's atom order is used.
						if (a.getName().equals("CG") || // most residues
							a.getName().equals("CG1") || // ile, val
							a.getName().equals("SG") || // cys
							a.getName().equals("OG") || // ser
							a.getName().equals("OG1") // thr
						)
						{
							COG = a;
							break;
						}
					}
				}

				if (CB != null && COG != null)
				{ // residues without these side chain atoms have no chi
					chi = TorsionUtils.torsion(N, CA, CB, COG);
				}

				Angle a = new Angle();
				a.setPhi(phi);
				a.setPsi(psi);
				a.setChi(chi);
				rv.put(i + 1, a);
			}
			catch (StructureException e)
			{
				// missing backbone atoms: record an empty angle for this residue
				rv.put(i + 1, Angle.EMPTY);

				logger.error("Bad PDB structure!");
				logger.error(e);
			}

		}

		return rv;
	}

	/**
	 * Remove any HETATOM groups and AminoAcids with unknown type.
	 * 
	 * @param realChain
	 */

	public static void removeHetatoms(Chain realChain)
	{
		ArrayList<Group> groups = realChain.getGroups();
		List<Group> removals = new ArrayList<Group>();

		for (Group g : groups)
		{
			// Non-amino-acid groups are removed along with amino acids of type 'x'.
			if ((g instanceof AminoAcid) && //                    <--- we have an AminoAcid
			    !((AminoAcid) g).getAminoType().equals('x'))
			{ // <--------- and for which symbol isn't 'x'
				continue;
			}
			else
			{
				removals.add(g);
			}
		}

		// Removals are collected first so the list is not changed while it is being iterated.
		for (Group g : removals)
		{
			groups.remove(g);
		}
	}
	
	
	/**
	 * Gets the similarity between two aligned sequences. Format is the fraction
	 * of identical positions out of the shorter ungapped sequence length.
	 */
	public static double getSequenceSimilarity(String sequence1, String sequence2)
	{
		// Only checked when assertions are enabled.
		assert (sequence1.length() == sequence2.length()) : "Can't get similarity of different length sequences";
		
		char[] chars1 = sequence1.toCharArray();
		char[] chars2 = sequence2.toCharArray();
		
		double identical = 0;
		int length1 = 0;
		int length2 = 0;
		
		for (int i = 0; i < chars1.length; i++)
		{
			if (chars1[i] == chars2[i]) {
				identical++;
			}
			
			if (!ProteusTools.isGap(chars1[i])) {
				length1++;
			}
			
			if (!ProteusTools.isGap(chars2[i])) {
				length2++;
			}
		}
		
		int length = Math.min(length1, length2);
		
		// For example, "AC-E" against "ACDF" gives 2 identical positions over min(3, 4) = 3, about
		// 0.667. Empty strings give 0.0 / 0, which is NaN.
		return identical / length;
	}
	
	public static void writeChainToFile(String filename, Chain chain)
	{
		try
		{
			// A file that cannot be created is reported to the caller. writeChainToStream closes the stream.
			writeChainToStream(new FileOutputStream(filename), chain);
		}
		catch (FileNotFoundException e)
		{
			logger.error("Cannot write chain to " + filename, e);
			throw new RuntimeException("Cannot write chain to " + filename, e);
		}
	}
	
	public static void writeChainToStream(OutputStream out, Chain chain)
	{
		StructureImpl tmp = new StructureImpl();
		tmp.addChain(chain);
		FileConvert f = new FileConvert(tmp);

		String pdbText = f.toPDB();

		PrintWriter w = new PrintWriter(out);
		w.print(pdbText);
		// Closing the writer also closes the caller's stream.
		w.close();
	}
	
	/** 
	 * Picks a side chain variation for the amino acid matching the given chi angle.
	 * 
	 * @param amino_acid
	 * @param chi
	 * @return
	 */
	public static SideChain getSideChain(char amino_acid, double chi)
	{
		SideDB db = SideDB.getInstance();
		List<SideChain> sideChains = db.getSideChains(amino_acid); // get side chain variations

		SideChain newSideChain = null;

		// take the first variation within 60 degrees of chi (or the first one if chi is unknown)
		for (SideChain c : sideChains)
		{
			// 999 means chi is unknown, so the first variation is taken.
			if (chi == 999)
			{
				newSideChain = c;
				break;
			}

			double anglediff = Math.abs(chi - c.getAngle());

			// The second test handles wrap-around. For chi -170 and angle 170 the difference is
			// 340, and |340 - 360| = 20 is a match.
			if (anglediff < 60 || Math.abs(anglediff - 360) < 60)
			{
				newSideChain = c;
				break;
			}
		}

		if (newSideChain == null)
		{ // Didn't find anything
			logger.debug("Can't find side chain for residue " + amino_acid);

			// Fall back to the variation with the smallest angle difference
			SideChain sc = null;
			double bestAngle = Double.MAX_VALUE;
			for (SideChain c : sideChains)
			{
				// The fallback ignores wrap-around. It returns null when chi is 999 or the list is
				// empty.
				if (chi != 999.)
				{
					double anglediff = Math.abs(chi - c.getAngle());
					if (anglediff < bestAngle)
					{
						sc = c;
						bestAngle = anglediff;
					}
				}
			}
			newSideChain = sc;
		}

		return newSideChain;
	}
	
	public static Character convert_3code_1code(String code3) throws IllegalSymbolException
	{
		Symbol sym = threeLetter.parseToken(code3);
		String code1 = oneLetter.tokenizeSymbol(sym);

		// Returns the first character of the one-letter token.
		return code1.charAt(0);
	}
}
