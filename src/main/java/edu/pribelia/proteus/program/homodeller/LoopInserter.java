package edu.pribelia.proteus.program.homodeller;

import edu.pribelia.proteus.program.minimization.PepmakeRunner;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.ProteusTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.PDBParseException;

public class LoopInserter {

	private Structure newStructure;
	private Structure template;
	private GappedSequence databaseSeq;
	private GappedSequence querySeq;
	private static boolean debug = Config.getConfig().getBooleanValue("debug");
	private static boolean debugSideChains = Config.getConfig()
			.getBooleanValue("debugSideChains");

	final int MINIMIZATION_MAX_TRIES = 5;
	private static final double MINIMIZATION_DISTANCE = 1.5;

    private static Logger logger = Logger.getLogger(LoopInserter.class);
	
	public LoopInserter(Structure template, GappedSequence querySeq,
			GappedSequence templateSeq) {
		super();
		this.querySeq = querySeq;
		this.databaseSeq = templateSeq;
		this.template = template;
	}

	public Structure run() {
		try {
			// These assertions are checked only when the JVM runs with -ea.
			assert template.size() == 1 : "Template has too many chains";
			// modify the new structure
			newStructure = (Structure) template.clone();
			HomodellerUtils.removeHetatoms(newStructure.getChain(0));
			// this is calculated from the database template
			chiAngles = HomodellerUtils.getAngles(newStructure.getChain(0));

			assert newStructure.getChain(0).getSequence().equals(
					databaseSeq.getSourceSymbolList().seqString()) : "The database structure and template structure do not match";

			// After this, the chain has one group per query residue, which the assertion checks.
			insertTemporaryGaps();
			assert querySeq.getSourceSymbolList().length() == newStructure.getChain(
					0).getSequence().length();

			// look, now we have a structure, but there are huge gaps in it
			// we need to add loops to fill them in. This is tricky!
			if (debug) {
				String pdbText = newStructure.toPDB();
				File tempFile = new File("newStructure.pdb");
				// Debug files are deleted when the JVM exits.
				tempFile.deleteOnExit();
				PrintWriter w = new PrintWriter(tempFile);
				w.print(pdbText);
				w.close();
			}
			insertLoops();
			assert querySeq.getSourceSymbolList().length() == newStructure.getChain(
					0).getSequence().length();

			// this changes all the necessary non-gapped residues
			modifyResidues();
			cleanupChain();

			// Now for those regions we couldn't fill with the DB, we'll
			// just cut out all of these residues and hope for the best
			removeAllUnFilledGaps();

			checkBumps();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return newStructure;
	}

    private void checkBumps() {
        ArrayList<Group> groups = newStructure.getChain(0).getGroups();

        // Residue i supplies C, O and CA, and residue i + 1 supplies N, so the last residue is
        // never the C side. A missing atom raises StructureException, which is logged, and that
        // pair is left as it is.
        for (int i = 0; i < groups.size() - 1; i++) {
            Group N_Group = groups.get(i + 1);
            Group C_Group = groups.get(i);
            

            try {
                // get the interesting atoms
                Atom N_atom = N_Group.getAtom("N");
                Atom O_atom = C_Group.getAtom("O");
                Atom C_atom = C_Group.getAtom("C");
                Atom CA_atom = C_Group.getAtom("CA");

                double N_O_dist = HomodellerUtils.getDistance(N_atom, O_atom);

                // A carbonyl O closer than 1.5 Å to the next residue's N is placed again. It goes
                // on the line from the midpoint of this residue's CA and the next residue's N
                // through C, beyond C.
                if (N_O_dist < MINIMIZATION_DISTANCE) {
                    double C_O_dist = HomodellerUtils.getDistance(C_atom,
                            O_atom);

                    // calculate the midpoint
                    double[] CA_coords = CA_atom.getCoords();
                    double[] N_coords = N_atom.getCoords();
                    double[] C_coords = C_atom.getCoords();

                    double[] point = new double[3];
                    point[0] = (CA_coords[0] + N_coords[0]) / 2.0; 
                    point[1] = (CA_coords[1] + N_coords[1]) / 2.0; 
                    point[2] = (CA_coords[2] + N_coords[2]) / 2.0;

                    // get the line joing the mid point and the new provided
                    // point
                    double[] line = new double[3];
                    line[0] = C_coords[0] - point[0];
                    line[1] = C_coords[1] - point[1];
                    line[2] = C_coords[2] - point[2];

                    double multiplier = C_O_dist / Superpose.normalize(line);
                    line[0] *= multiplier;
                    line[1] *= multiplier;
                    line[2] *= multiplier;
                    
                    double[] O_coords = O_atom.getCoords();
                    O_coords[0] = C_coords[0] + line[0];
                    O_coords[1] = C_coords[1] + line[1];
                    O_coords[2] = C_coords[2] + line[2];
                }
            } catch (StructureException e) {
                logger.error("Error", e);
            }
        }

    }

	private void removeAllUnFilledGaps() {
		List<Gap> gaps = findGaps();
		LoopDB db = LoopDB.getInstance();

		List<Integer> groupsToRemove = new ArrayList<Integer>();
		for (Gap gap : gaps) {
			if (gap.getType() == Gap.TYPE.DELETION) continue;
			List<Loop> loops = db.getLoopsBySize(gap.getAdjustedLength());
			// A gap's placeholder residues are kept only when it is interior and the loop database
			// has loops of its adjusted length. Deletions are skipped because their residues were
			// already removed by insertTemporaryGaps.
			if (loops.size() != 0 && !gap.isEnd() && !gap.isBeginning())
				continue;

			int first = querySeq.viewToSource(gap.getStart() + 1) - 1;
			for (int i = first; i < first + gap.getLength(); i++) {
				groupsToRemove.add(i);
			}
		}

		ArrayList<Group> groups = newStructure.getChain(0).getGroups();
		// Removal runs from the highest collected index down, so an earlier removal never shifts
		// an index that is still pending. Indices past the end of the chain are skipped.
		for (int i = groupsToRemove.size() - 1; i >= 0; i--) {
			int removeIndex = groupsToRemove.get(i);
			if (removeIndex < groups.size())
				groups.remove(removeIndex);
		}

	}

	/**
	 * Make sure all the side chains of the structure are at least reasonable,
	 * and that numbers get re-assigned
	 */
	private void cleanupChain() {
		Chain chain = newStructure.getChain(0);
		ArrayList<Group> groups = chain.getGroups();
		SideDB db = SideDB.getInstance();
		int atomNum = 1;
		for (int i = 0; i < groups.size(); i++) {
			Group g = groups.get(i);
			g.getPDBCode();
			Character aminoType = ((AminoAcid) g).getAminoType();

			List<SideChain> sideChains = db.getSideChains(aminoType);
			if (sideChains.size() > 0) {
				SideChain example = sideChains.get(0);

				// the example side chain was returned from the database
				List<Atom> atoms = example.getAtoms();
				// A residue counts as complete only if its atom count matches the database example
				// and every example atom name is found in it.
				boolean allAtomsPresent = atoms.size() == g.getAtoms().size();
				if (allAtomsPresent) {
					for (Atom a : atoms) {
						Atom atom = null;
						try {
							atom = g.getAtom(a.getName());

						} catch (StructureException e) {
							e.printStackTrace();
						}
						if (atom == null) {
							logger.warn("Residue is missing atom "
									+ a.getName());
							allAtomsPresent = false;
							break;
						}
					}
				}

				if (!allAtomsPresent) {
					// find the appropriate chi value from the Groups map
					Angle angle = chiAngles.get(Math.abs(databaseSeq.viewToSource(querySeq.sourceToView(i + 1))));
					// TODO: I'm sure this is a sensible way to handle missing
					// chi angles, but who knows?
					double chi = 999;
					if (angle != null)
						chi = angle.getChi();

					// get the right side chain with appropriate chi value
					// TODO: For future development
					// Well, instead of the side chain with nearby chi values,
					// we should use the angle of the OLD side chain
					// from the query sequence and measure that angle.
					SideChain newSideChain = HomodellerUtils.getSideChain(
							aminoType, chi);
					superImposeResidue(g, newSideChain);
					groups.set(i, (Group) newSideChain.clone());
					g = groups.get(i);
				}
			} else {
				if (aminoType != 'G') {
					// will this ever happen, or have we already encountered
					// this bug?
					logger.warn("Could not get example side chain for residue "
							+ aminoType);
				}
			}

			// first atom's get renumbered atom by atom
			List<Atom> atoms = g.getAtoms();
			// Atom serial numbers run on across residues starting at 1, and residue numbers become
			// 1-based chain positions.
			for (Atom a : atoms) {
				a.setPDBserial(atomNum++);
			}

			// now the groups get renumbered
			g.setPDBCode(String.valueOf(i + 1));
		}
	}

	private Map<Integer, Angle> chiAngles;

	/**
	 * Look for gaps and insert appropriate loops. Except for the gaps at the
	 * beginning or the end...
	 * 
	 * 1. Find gaps in sequence alignment. 2. Filter to exclude loops at
	 * beginning or the end. 3. For gaps at beginning or the end, cut out
	 * residues from the structure. 4. For the rest, calculate phi-psi angles and
	 * intra-loop distance. 5. Search for loops matching those criteria
	 */
	public void insertLoops() {
		List<Gap> gaps = findGaps();
		// huge gaps at the beginning and end are not going to have loops.
		// We're going to manually remove those residues, later.
		gaps = removeEndGaps(gaps);

		// if we get two gaps in a row, just count it as one gap
		gaps = mergeGaps(gaps);

		for (Gap gap : gaps) {
			logger.debug("Gap: " + gap);
			try {
				// At a terminus only insertion gaps are filled here. Terminal deletions were
				// either closed by removeEndGaps or wait for removeAllUnFilledGaps.
				if (gap.isBeginning() || gap.isEnd()) {
					// We'll deal with these later
					if (gap.getType() != Gap.TYPE.INSERTION) {
						continue;
					}
				}
				
				try {
					fillGap(gap);
				} catch (HomodellerException e) {
					logger.error("Could not fill loop at "
							+ gap.getStart() + "-" + gap.getAdjustedEnd());
					// TODO: mark this down as a "failed" gap
				}

				if (debug) {
					// be friendly
					cleanupChain();
					writeChainToFile("final.pdb", newStructure.getChain(0));
				}
				// no matter what, we *always* must fill in gaps with pepmake
				fillGapWithPepmake(gap);

			} catch (StructureException e) {
				e.printStackTrace();
			}
		}
	}

	private void fillGapWithPepmake(Gap gap) {
		List<Group> before = newStructure.getChain(0).getGroups();
		PepmakeRunner runner = new PepmakeRunner(newStructure);
		newStructure = runner.runPepmake(gap);
		// placeholders of gaps not (yet) filled have no atoms, so pepmake's PDB text loses them: put them back
		for (int i = 0; i < before.size(); i++) {
			if (before.get(i) instanceof EmptyResidue) {
				newStructure.getChain(0).getGroups().add(i, before.get(i));
			}
		}
	}


	/**
	 * In the hopes of reducing the search space, deletion gaps lying close to
	 * the beginning or the end of the alignment are closed by moving the
	 * terminal fragment onto the residue on the other side of the gap.
	 * Pepmake can handle proper termini, eh?
	 * 
	 * @param gaps
	 * @return the remaining gaps
	 */
	private List<Gap> removeEndGaps(List<Gap> gaps) {
		Chain chain = newStructure.getChain(0);

		// The walk goes backwards because a handled gap is removed with gaps.remove(i), which
		// would otherwise shift the gaps not yet visited.
		for (int i = gaps.size() - 1; i >= 0; i--) {
			Gap gap = gaps.get(i);
			// ONLY delete
			if (gap.getType() != Gap.TYPE.DELETION || gap.isBeginning()
					|| gap.isEnd())
				continue; // only applies to inter-sequence gaps

			int start = gap.getAdjustedStart();
			int end = gap.getAdjustedEnd();

			int length = querySeq.getSourceSymbolList().length();

			// Gaps ending within the first cutoffStart residues, or starting within the last
			// cutoffStart, count as near a terminus. For length 150, cutoffStart is 30 and
			// cutoffEnd is 120. For length 60, 20% gives only 12, so the floor of 20 applies and
			// cutoffEnd is 40.
			int cutoffStart = (int) Math.max(20, length * 0.20);
			int cutoffEnd = length - cutoffStart;

			Chain fragment = null;
			Atom N_atom = null;
			Atom C_atom = null;
			Atom O_atom = null;
			Group referenceGroup = null;

			if (end <= cutoffStart) {
				if (debug)
					writeChainToFile("before_transposed.pdb", chain);

				// The gap is at the beginning.
				// We want to identify all the residues that occur
				// before the beginning of the gap. Count backwards
				// to the beginning of the structure, hitting dashes
				// to terminate.
				fragment = new ChainImpl();

				// The fragment collects the residues before the gap, back to the chain start or
				// the first '-' residue. Each is prepended, so the fragment keeps chain order and
				// its last group is the one just before the gap.
				for (int j = Math.abs(querySeq.viewToSource(gap.getStart())) - 1; j >= 0; j--) {
					AminoAcid group = (AminoAcid) chain.getGroup(j);
					if (group.getAminoType().equals('-'))
						break;
					fragment.getGroups().add(0, group);
				}
				try {
					// we know the final N_Atom is there.
					N_atom = fragment.getGroup(fragment.getGroups().size() - 1)
							.getAtom("N");

					// We're using the residue AFTER THE GAP!!! in order to get
					// the atoms we need since the OLD O and C are (rightly) no
					// long adjacent. We're going to MOVE the fragment...
					referenceGroup = chain.getGroup(gap.getAdjustedStart() + 1);
					C_atom = referenceGroup.getAtom("C");
					O_atom = referenceGroup.getAtom("O");

				} catch (StructureException e) {
					e.printStackTrace();
				}

			}

			if (start >= cutoffEnd) {
				// this is a terminal gap at the end.

				if (debug)
					writeChainToFile("before_transposed.pdb", chain);

				fragment = new ChainImpl();
				// Residues from the gap end onward are collected up to the chain end or the first
				// '-' residue. Group 0 is therefore the residue just after the gap, and its N is
				// the atom moved.
				for (int j = Math.abs(querySeq.viewToSource(gap.getEnd())) - 1; j < chain
						.getLength(); j++) {
					AminoAcid group = (AminoAcid) chain.getGroup(j);
					if (group.getAminoType().equals('-'))
						break;
					fragment.addGroup(group);
				}

				try {
					// we know the first atom exists
					N_atom = fragment.getGroup(0).getAtom("N");

					// NOTE we're using the group BEFORE THE GAP!!! in order to
					// get the C atoms
					// we need since the OLD C, O and N atoms have all been
					// deleted
					referenceGroup = chain.getGroup(start);

					C_atom = referenceGroup.getAtom("C");
					O_atom = referenceGroup.getAtom("O");

				} catch (StructureException e) {
					e.printStackTrace();
				}
			}

			if (fragment != null) {
				assert N_atom != null && C_atom != null : "N or C atom is null";

				// it comes out too short
				final double N_C_DISTANCE = 1.45;

				// measure the translation...
				double[] C_coords = C_atom.getCoords();
				double[] N_coords = N_atom.getCoords();

				// translate the coordinates by the difference between the atoms
				double[] transpose = new double[3];
				// offset is 1.45/√3 ≈ 0.837, taken off each axis, so N lands at C minus (0.837,
				// 0.837, 0.837). That point is 1.45 Å from C along the diagonal, so N sits near C
				// instead of directly on top of it.
				double offset = N_C_DISTANCE / Math.sqrt(3);

				for (int k = 0; k < N_coords.length; k++) {
					transpose[k] = C_coords[k] - N_coords[k] - offset;
				}

				// Every atom of the fragment is shifted by the same vector, so the fragment's
				// internal geometry is unchanged.
				for (Group g : fragment.getGroups()) {
					for (Atom a : g.getAtoms()) {
						double[] coords = a.getCoords();
						Superpose.translate(coords, transpose);
					}
				}

				if (debug)
					writeChainToFile("transposed.pdb", chain);

                double N_O_dist = HomodellerUtils.getDistance(N_atom, O_atom);

                // When the moved N comes within 1.5 Å of the reference O, that O is placed again.
                // It goes on the line from the midpoint of CA and N through C, beyond C.
                if (N_O_dist < MINIMIZATION_DISTANCE) {
                    Atom CA_atom = null;
                    try {
                        CA_atom = referenceGroup.getAtom("CA");
                    } catch (StructureException e) {
                        e.printStackTrace();
                    }

                    double C_O_dist = HomodellerUtils.getDistance(C_atom,
                            O_atom);

                    // calculate the midpoint
                    assert CA_atom != null : "CA Atom is null";
                    double[] CA_coords = CA_atom.getCoords();

                    double[] point = new double[3];
                    point[0] = (CA_coords[0] + N_coords[0]) / 2.0; 
                    point[1] = (CA_coords[1] + N_coords[1]) / 2.0; 
                    point[2] = (CA_coords[2] + N_coords[2]) / 2.0;

                    // get the line joing the mid point and the new provided
                    // point
                    double[] line = new double[3];
                    line[0] = C_coords[0] - point[0];
                    line[1] = C_coords[1] - point[1];
                    line[2] = C_coords[2] - point[2];

                    double multiplier = C_O_dist / Superpose.normalize(line);
                    line[0] *= multiplier;
                    line[1] *= multiplier;
                    line[2] *= multiplier;
                    
                    double[] O_coords = O_atom.getCoords();
                    O_coords[0] = C_coords[0] + line[0];
                    O_coords[1] = C_coords[1] + line[1];
                    O_coords[2] = C_coords[2] + line[2];
                }

				if (debug)
					writeChainToFile("transposed_fixed.pdb", chain);

				gaps.remove(i);
			}
		}
		return gaps;
	}

	/**
	 * When generating loops, if we find a gap that is next to another gap, we
	 * want to merge them. But only when they are of the same type. Since these
	 * type of "gaps" only pick up one type of residue at a time!
	 * 
	 * @param gaps
	 * @return the merged gaps
	 */
	public List<Gap> mergeGaps(List<Gap> gaps) {
		// After each merge the list has changed, so the scan restarts from the front. Each merge
		// shrinks the list, so the recursion ends. For example, a gap at 10 of length 3 followed
		// by a same-type gap at 14 of length 2 becomes one gap at 10 of length 14 + 2 - 10 = 6.
		for (int i = 0; i < gaps.size() - 1; i++) {
			Gap gap = gaps.get(i);
			Gap next = gaps.get(i + 1);
			if (next.getAdjustedStart() - gap.getAdjustedEnd() < 2
					&& gap.getType() == next.getType()) {
				gap.setLength(next.getStart() + next.getLength()
						- gap.getStart());
				logger.debug("Merging gap (" + gap + ") and (" + next + "): "
						+ gap);
				gaps.remove(next);
				// try merging again
				return mergeGaps(gaps);
			}
		}
		return gaps;
	}

	private void fillGap(Gap gap) throws StructureException,
			HomodellerException {
		LoopDB db = LoopDB.getInstance();
		List<Loop> loops = db.getLoopsBySize(gap.getAdjustedLength());
		double prePhi = 0, prePsi = 0, postPhi = 0, postPsi = 0;
		Group preResidue = null;
		Group postResidue = null;
		Atom preCA_Atom = null;
		Atom postCA_Atom = null;

		// Anchor phi/psi are looked up by template position: the query position's alignment column,
		// then databaseSeq.viewToSource. The anchor residues themselves are taken from the chain at
		// adjustedStart - 1 and adjustedEnd.
		if (!gap.isBeginning()) {
			int adjustedStart = gap.getAdjustedStart() - 1;
			adjustedStart = Math.abs(databaseSeq.viewToSource(querySeq.sourceToView(
					adjustedStart)));
			Angle preGapAngles = chiAngles.get(adjustedStart);
			prePhi = preGapAngles.getPhi();
			prePsi = preGapAngles.getPsi();

			// this group might be an EmptyResidue... that's why we need to
			// adjust the gap start here
			preResidue = newStructure.getChain(0).getGroup(
					gap.getAdjustedStart() - 1);
			if (!(preResidue instanceof EmptyResidue)) {
				preCA_Atom = preResidue.getAtom("CA");
			}
		}

		if (!gap.isEnd()) {
			int adjustedEnd = gap.getAdjustedEnd();
			adjustedEnd = Math
					.abs(databaseSeq.viewToSource(querySeq.sourceToView(adjustedEnd)));
			Angle postGapAngles = chiAngles.get(adjustedEnd);
			postPhi = postGapAngles.getPhi();
			postPsi = postGapAngles.getPsi();

			// this group might be an EmptyResidue... that's why we need to
			// adjust the gap start here
			postResidue = newStructure.getChain(0).getGroup(gap.getAdjustedEnd());
			if (!(postResidue instanceof EmptyResidue)) {
				postCA_Atom = postResidue.getAtom("CA");
			}
		}

		// this stays 0.0 if the gap.isBeginning() or gap.isEnd()
		double CA_CAdist = 0;
		if (preCA_Atom != null && postCA_Atom != null) {
			CA_CAdist = HomodellerUtils.getDistance(preCA_Atom, postCA_Atom);
		}

		Map<Loop, LoopScore> scores = new HashMap<Loop, LoopScore>();
		double maxScore = 0;
		Loop bestLoop = null;

		String querySequence = gap.getQueryGapSequence().seqString();
		for (Loop loop : loops) {
			if (!loop.getInitialized()) {
				// the loops come out of the database raw, and must be
				// initialized, one at a time
				db.fillInLoopInfo(loop);
			}
			double loopCA_CAdist = loop.getCA_CADist();
			String loopSequence = loop.getCoilSequence();
			// We're going to cut the first and last residue
			TreeMap<Integer, Angle> loopAngles = HomodellerUtils
					.getAngles(loop.getCoilLoop());
			// Angles come from the second and second-to-last loop residues, because the first and
			// last are the anchors.
			Angle firstLoopResidueAngle = loopAngles
					.get(loopAngles.firstKey() + 1);
			Angle lastLoopResidueAngle = loopAngles
					.get(loopAngles.lastKey() - 1);

			// if either of these angles are missing, CHUCK the loop
			if (firstLoopResidueAngle == null || lastLoopResidueAngle == null) {
				// something went wrong
				System.err.println("Phipsi failed - Skipping loop "
						+ loop.getLoopNumber());
				continue;
			}
			double loopPrePhi = firstLoopResidueAngle.getPhi();
			double loopPrePsi = firstLoopResidueAngle.getPsi();
			double loopPostPhi = lastLoopResidueAngle.getPhi();
			double loopPostPsi = lastLoopResidueAngle.getPsi();

			LoopScore score = new LoopScore();
			if (!gap.isBeginning()) {
				// A phi or psi of exactly 0 is treated as missing data here.
				assert prePsi != 0;
				assert prePhi != 0;
				// Deltas are taken the short way round the circle, so they lie in [0, 180]. For
				// example, 179 and -179 differ by 2.
				score.pre_phi_delta = angleDelta(prePhi, loopPrePhi);
				score.pre_psi_delta = angleDelta(prePsi, loopPrePsi);
			} 

			if (!gap.isEnd()) {
				
				assert postPsi != 0;
				assert postPhi != 0;
				score.post_phi_delta = angleDelta(postPhi, loopPostPhi);
				score.post_psi_delta = angleDelta(postPsi, loopPostPsi);
			}
			score.CA_CA_dist_delta = Math.abs(CA_CAdist - loopCA_CAdist);
			score.similarityScore = HomodellerUtils.getSequenceSimilarity(
					loopSequence, querySequence);

			scores.put(loop, score);

			// maxScore starts at 0, so a loop is chosen only if its score is positive. With no
			// loops, or every loop skipped, bestLoop stays null and HomodellerException is thrown.
			if (score.getScore() > maxScore) {
				maxScore = score.getScore();
				bestLoop = loop;
			}
		}

		if (debug) {
			if (bestLoop == null) {
				throw new HomodellerException(
						"No optimal loop selected");
			}
			writeChainToFile("loop.pdb", bestLoop.getCoilLoop());
		}
		logger.debug("Highest score = " + maxScore);
		if (bestLoop == null) {
			throw new HomodellerException("No optimal loop selected");
		}
		LoopScore bestScore = scores.get(bestLoop);
		logger.debug("Best pre phi delta = " + bestScore.pre_phi_delta);
		logger.debug("Best pre psi delta= " + bestScore.pre_psi_delta);

		assert bestLoop != null : "No optimal loop selected";

		// This loop contains all the dummy sidechain residues still
		// and it also contains the anchor residues that we used for
		// the distance measurement and phi-psi measure.
		Loop coilLoop = bestLoop.getCoilLoop();

		// The whole loop is superimposed through one residue pair: the residue before the gap, or
		// the one after it when the gap is at the beginning.
		if (preResidue != null) {
			// we superimpose the loop onto the structure
			superImposeLoop(preResidue, coilLoop.getGroup(0), coilLoop);
		} else {
			// for beginning gaps, this should be true!!!
			assert gap.isBeginning() : "Pre residue is null, not a loop at beginning";
			superImposeLoop(postResidue,
					coilLoop.getGroup(coilLoop.getGroups().size() - 1), coilLoop);
		}

		if (debug) {
			writeChainToFile("loop.pdb", bestLoop.getCoilLoop());
		}
		Chain rotatedLoop = null;
		// The six-atom refit onto both flanks is done only when both flanking residues are real
		// and the gap is interior.
		if (gap.isEnd() || gap.isBeginning() || postResidue instanceof EmptyResidue || preResidue instanceof EmptyResidue) {
			// terminal gaps don't need to be rotated
			rotatedLoop = coilLoop;
		} else {
			rotatedLoop = insertLoopInGap(preResidue, postResidue, bestLoop.getCoilLoop());
		}

		if (debug) {
			writeChainToFile("rotatedLoop.pdb", rotatedLoop);
		}

		Chain finalLoop = rotatedLoop;
		if (!gap.isEnd() && !gap.isBeginning()) {
			finalLoop = minimizeDistances(preResidue, postResidue, rotatedLoop);
		} 

		ArrayList<Group> loopGroups = finalLoop.getGroups();
		ArrayList<Group> groups = newStructure.getChain(0).getGroups();

		// NOTE: we're removing the anchor residues from the loops, at this
		// point.
		for (int i = 1; i < loopGroups.size() - 1; i++) {
			groups.set(gap.getAdjustedStart() + i - 1, loopGroups.get(i));
		}
	}

	private static double angleDelta(double a, double b) {
		double d = Math.abs((a - b) % 360.0);
		return Math.min(d, 360.0 - d);
	}

	private Chain minimizeDistances(Group preResidue, Group postResidue,
			Chain loop) {
		SimplexRunner runner = new SimplexRunner(preResidue, postResidue, loop);

		Group preLoopResidue = loop.getGroup(1);
		Group postLoopResidue = loop.getGroup(loop.getGroups().size() - 2);

		Chain chainToMinimize = loop;
		try {
			double NC_dist = HomodellerUtils.getDistance(preResidue.getAtom("C"),
					preLoopResidue.getAtom("N"));
			double CN_dist = HomodellerUtils.getDistance(postResidue.getAtom("N"),
					postLoopResidue.getAtom("C"));
			int num_tries = 0;
			// Simplex minimisation and the six-atom refit repeat while either junction bond is
			// longer than 1.5 Å. num_tries is post-incremented, so at most MINIMIZATION_MAX_TRIES
			// (5) rounds run.
			while ((NC_dist > MINIMIZATION_DISTANCE || CN_dist > MINIMIZATION_DISTANCE) && num_tries++ < MINIMIZATION_MAX_TRIES) {
				runner.setLoop(chainToMinimize);
				Chain simplexed = runner.runSimplex();
				if (simplexed == null) {
					break;
				}
				chainToMinimize = insertLoopInGap(preResidue, postResidue, simplexed);

				if (chainToMinimize == null) {
					continue;				
				}
				
				preLoopResidue = chainToMinimize.getGroup(1);
				postLoopResidue = chainToMinimize.getGroup(chainToMinimize
						.getGroups().size() - 2);
				CN_dist = HomodellerUtils.getDistance(preResidue.getAtom("C"),
						preLoopResidue.getAtom("N"));
				NC_dist = HomodellerUtils.getDistance(postResidue.getAtom("N"),
						postLoopResidue.getAtom("C"));
				logger.info(num_tries + ": CN_dist = " + CN_dist
						+ ", NC_dist = " + NC_dist);

				if (debug) {
					writeChainToFile("rotatedLoop.pdb", chainToMinimize);
				}
			}
			return chainToMinimize;
		} catch (StructureException e) {
			logger.error(e);
		}

		return chainToMinimize;
	}

	private class LoopScore {
		double pre_phi_delta;
		double pre_psi_delta;
		double post_phi_delta;
		double post_psi_delta;
		double similarityScore;
		public double CA_CA_dist_delta;
		
		double getScore() {
			// The pre- and post-gap angle deltas and the CA–CA delta enter the denominator, with
			// angles scaled to turns. For pre-gap deltas of 36° and 36°, post-gap deltas of 0° and a
			// CA–CA delta of 0.3 Å the denominator is 0.1 + 0.1 + 0 + 0 + 0.3
			// = 0.5, so the score is similarity + 2. A zero denominator gives Double.MAX_VALUE, so
			// an exact geometric match outranks any other loop.
			double denominator = pre_phi_delta / 360.0 + pre_psi_delta / 360.0
					+ post_phi_delta / 360.0 + post_psi_delta / 360.0 + CA_CA_dist_delta;
			double score;
			if (denominator == 0) {
				score = Double.MAX_VALUE;
			} else {
				score = similarityScore + 1.0 / (denominator);
			}
			
			return score;
		}
	}

	public void setQuerySeq(GappedSequence query) {
		this.querySeq = query;
	}

	public void setDatabaseSeq(GappedSequence database) {
		this.databaseSeq = database;
	}

	private void writeChainToFile(String filename, Chain chain) {
		// writes chain to file
		StructureImpl tmp = new StructureImpl();
		tmp.addChain(chain);
		String pdbText = tmp.toPDB();
		File tempFile = new File(filename);
		tempFile.deleteOnExit();
		PrintWriter w;
		try {
			w = new PrintWriter(tempFile);
			w.print(pdbText);
			w.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public List<Gap> findGaps() {
		String query = querySeq.seqString();
		String database = databaseSeq.seqString();

		List<Gap> gaps = new ArrayList<Gap>();
		// at insertions, gaps get added
		// at deletions, gaps get deleted
		for (int i = 0; i < query.length(); i++) {
			char q = query.charAt(i);
			char d = database.charAt(i);

			if (ProteusTools.isGap(d)) {
				// insertion
				Gap gap = new Gap(databaseSeq, querySeq);
				gap.setStart(i);
				gap.setType(Gap.TYPE.INSERTION);
				int gapLength = 0;
				// The inner loop consumes the whole run of gap characters. The i-- that follows
				// undoes the outer loop's increment, so no residue is skipped. Query and database
				// strings must be the same length.
				while (i < database.length() && ProteusTools.isGap(database.charAt(i))) {
					gapLength++;
					i++;
				}
				i--;
				gap.setLength(gapLength);
				gaps.add(gap);

			} else if (ProteusTools.isGap(q)) {
				// deletion
				Gap gap = new Gap(databaseSeq, querySeq);
				gap.setStart(i);
				gap.setType(Gap.TYPE.DELETION);
				int gapLength = 0;
				while (i < database.length() && ProteusTools.isGap(query.charAt(i))) {
					gapLength++;
					i++;
				}
				i--;
				gap.setLength(gapLength);
				gaps.add(gap);

			} else if (ProteusTools.isGap(d) && ProteusTools.isGap(q)) {
				throw new IllegalStateException("wtf??");
			}
		}

		return gaps;
	}

	public void modifyResidues() {
		assert querySeq.getSourceSymbolList().length() == newStructure
				.getChain(0).getSequence().length();
		assert chiAngles != null : "Chi angles from Phipsi are null";

		String query = querySeq.getSourceSymbolList().seqString();
		String database = newStructure.getChain(0).getSequence();

		ArrayList<Group> groups = newStructure.getChain(0).getGroups();

		for (int i = 0; i < query.length(); i++) {
			char q = query.charAt(i);
			char d = database.charAt(i);

			// Positions are compared between the ungapped query and the chain sequence, which
			// insertTemporaryGaps has made equal in length.
			if (q != d) {
				if (q == 'G') {
					// we need to eliminate the side chain. Also easy
					// since there won't be any sidechain atoms for
					// gly
					Group group = groups.get(i);
					// Glycine keeps only the backbone atoms N, CA, C and O. Removal is done in a
					// second pass so the atom list is not modified while it is being iterated.
					List<Atom> removals = new ArrayList<Atom>();
					for (Atom a : group.getAtoms()) {
						String name = a.getName();
						if (!name.equals("CA") && !name.equals("C")
								&& !name.equals("O") && !name.equals("N")) {
							removals.add(a);
						}
					}

					for (Atom a : removals) {
						group.getAtoms().remove(a);
					}

					// now we have to fix the group name
					try {
						group.setPDBName("GLY");
						((AminoAcid) group).setAminoType('G');
					} catch (PDBParseException e) {
						e.printStackTrace();
					}

				} else {
					// find the appropriate chi value from the Groups map
					// In order to match the Map, we need the template index of
					// the alignment column that holds query residue i + 1
					int index = Math.abs(databaseSeq.viewToSource(querySeq.sourceToView(i + 1)));
					Angle angle = chiAngles.get(index);

					// TODO: I'm sure this is a sensible way to handle missing
					// chi angles, but who knows?
					double chi = 999;
					if (angle != null)
						chi = angle.getChi();

					// get the right side chain with appropriate chi value
					// TODO: For future development
					// Well, instead of the side chain with nearby chi values,
					// we should use the angle of the OLD side chain
					// from the query sequence and measure that angle.

					SideChain newSideChain = HomodellerUtils.getSideChain(q,
							chi);

					assert newSideChain != null : "Can't find side chain for residue "
							+ i + " " + q;
					// Placeholder residues get no superposition, so the side chain goes in at its
					// stored coordinates. The clone is taken after fitting, so fitted coordinates
					// are what gets inserted.
					if (!(groups.get(i) instanceof EmptyResidue))
						superImposeResidue(groups.get(i), newSideChain);
					groups.set(i, (Group) newSideChain.clone());
					if (debugSideChains) {
						logger.debug("Debugging side chains... (this should be off by default)");
						cleanupChain();
						writeChainToFile("finalModified.pdb", newStructure
								.getChain(0));
					}

				}
			}
		}

		String sequence = newStructure.getChain(0).getSequence();
		String querySequence = querySeq.getSourceSymbolList().seqString();
		// Any remaining mismatch with the query sequence is fatal, and both sequences are printed
		// first.
		if (!sequence.equals(querySequence)) {
			System.err.println(sequence);
			System.err.println(querySequence);
			throw new IllegalStateException(
					"Wasn't able to modify the side chains to fit");
		}
	}

	private void superImposeResidue(Group original, SideChain newSideChain) {

		try {
			double[][] abc = SideChain.getReferenceCoordinates(original);
			double[][] pqr = SideChain
					.getReferenceCoordinates(newSideChain);
			List<Atom> atoms = newSideChain.getAtoms();
			for (Atom a : atoms) {

				double[] coordinates = Superpose.superpose(abc, pqr, a.getX(),
						a.getY(), a.getZ());
				a.setX(coordinates[0]);
				a.setY(coordinates[1]);
				a.setZ(coordinates[2]);
			}
		} catch (StructureException e) {
			logger.error("Error getting atom", e);

		}

	}

	private Chain superImposeLoop(Group original, Group representativeNewResidue,
			Chain chain) {
		// An empty chain is returned unchanged.
		if (chain.getGroups().size() == 0) {
			return chain;
		}
		
		try {
			// One transform, from the representative residue's reference frame to the original's,
			// is applied to every atom of the chain.
			double[][] abc = SideChain.getReferenceCoordinates(original);
			double[][] pqr = SideChain
					.getReferenceCoordinates(representativeNewResidue);
			ArrayList<Group> groups = chain.getGroups();
			for (Group g : groups) {
				List<Atom> atoms = g.getAtoms();
				for (Atom a : atoms) {

					double[] coordinates = Superpose.superpose(abc, pqr,
							a.getX(), a.getY(), a.getZ());
					a.setX(coordinates[0]);
					a.setY(coordinates[1]);
					a.setZ(coordinates[2]);
				}
			}
		} catch (StructureException e) {
			logger.error("Error getting atom", e);

		}

		return chain;

	}

	/**
	 * Moves the loop to fit spatially with the selected gap, by superimposing
	 * the backbone atoms of the loop's anchor residues onto those of the
	 * residues flanking the gap.
	 */
	private Chain insertLoopInGap(Group preResidue, Group postResidue,
			Chain loop) {
		// An empty loop has no anchors to read atoms from, so it is rejected before any lookup.
		if (loop.getGroups().size() == 0) {
			throw new IllegalArgumentException("Why are you sending me an empty loop?");
		}
		
		// backbone atoms (N, CA, C) of the first and last loop residues are
		// matched against those of the residues flanking the gap
		Atom[] original = new Atom[6];
		Atom[] target = new Atom[6];

		try {
			// pick target atoms
			target[0] = preResidue.getAtom("N");
			target[1] = preResidue.getAtom("CA");
			target[2] = preResidue.getAtom("C");
			target[3] = postResidue.getAtom("N");
			target[4] = postResidue.getAtom("CA");
			target[5] = postResidue.getAtom("C");

			ArrayList<Group> groups = loop.getGroups();
			Group preLoop = groups.get(0);
			Group postLoop = groups.get(groups.size() - 1);

			original[0] = preLoop.getAtom("N");
			original[1] = preLoop.getAtom("CA");
			original[2] = preLoop.getAtom("C");
			original[3] = postLoop.getAtom("N");
			original[4] = postLoop.getAtom("CA");
			original[5] = postLoop.getAtom("C");

			// The fit uses six atoms, N, CA and C of both anchors, so the loop is oriented by both
			// ends at once.
			Superpose.superpose(original, target, loop);
		} catch (StructureException e) {
			logger.error("Error getting atom", e);
		}

		return loop;
	}

	/*
	 * Convert all the dashes in the alignment to EmptyResidue Groups, just so
	 * we don't have to process all the gaps later. Just be sure to cleanup any
	 * left over gaps, at the end!
	 */
	public void insertTemporaryGaps() {
		String query = querySeq.seqString();
		String database = databaseSeq.seqString();

		ArrayList<Group> groups = newStructure.getChain(0).getGroups();

		int index = 0;
		// index walks the chain's groups while i walks the alignment. An insertion adds an
		// EmptyResidue placeholder and advances. A deletion removes the template residue without
		// advancing, so the next residue slides into that slot. Afterwards there is one group per
		// ungapped query residue.
		for (int i = 0; i < query.length(); i++) {
			char q = query.charAt(i);
			char d = database.charAt(i);

			if (ProteusTools.isGap(d)) {
				// insertion
				groups.add(index, new EmptyResidue());
				index++;
			} else if (ProteusTools.isGap(q)) {
				// deletion
				groups.remove(index);
			} else if (ProteusTools.isGap(d) && ProteusTools.isGap(q)) {
				throw new IllegalStateException("wtf??");
			} else {
				index++;
			}
		}

		assert querySeq.getSourceSymbolList().length() == newStructure
				.getChain(0).getSequence().length() : "insertTemporaryGaps(): Sequence lengths don't match";
	}

	/**
	 * Just some simple getters for good measure
	 */
	public Structure getNewStructure() {
		return newStructure;
	}

	public Structure getTemplate() {
		return template;
	}

	public GappedSequence getQuerySeq() {
		return querySeq;
	}

	public GappedSequence getDatabaseSeq() {
		return databaseSeq;
	}

	public static void main(String[] args) {
	}
}
