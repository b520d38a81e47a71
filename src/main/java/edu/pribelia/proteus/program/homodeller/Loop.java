package edu.pribelia.proteus.program.homodeller;

import edu.pribelia.proteus.program.exception.NotInitializedException;

import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;

/**
 * Represents a loop to model. Note that this class always refers to the entire loop to be modelled, including the extended loop data.
 * A coil loop is a subset of the loop.
 */
public class Loop extends ChainImpl {
	/**
	 * Every group accessor throws NotInitializedException until setInitialized(true) is called.
	 */
	private int variationNumber;
	private int loopLength;
	private int loopNumber;
	private long filePointer;
	private boolean initialized;
	private ExtendedLoopData loopData;
	
	public int getVariationNumber() {
		return variationNumber;
	}

	public void setVariationNumber(int value) {
		this.variationNumber = value;
	}

	public int getLoopLength() {
		return loopLength;
	}

	public void setLoopLength(int resNumber) {
		this.loopLength = resNumber;
	}

	public int getLoopNumber() {
		return loopNumber;
	}

	public void setLoopNumber(int loopNumber) {
		this.loopNumber = loopNumber;
	}

	public long getFilePointer() {
		return filePointer;
	}

	public void setFileIndex(long filePointer) {
		this.filePointer = filePointer;
	}

	/**
	 * Not guarded, so the name can be read before initialisation.
	 */
	public String getName() {
		return super.getName();
	}
	
	public String toString() {
		String str = "Chain >" + getName() + "< total length:" +
			super.getLength() + " residues" +
			", loop length = " + loopLength + "\n";

		if (getInitialized()) {
			for (int i = 0; i < getGroups().size(); i++) {
				Group gr = (Group)getGroups().get(i);
				str += gr.toString() + "\n";
			}
		} else {
			str += "Not Initialized";
		}

		return str;
	}
	
	 public Group getGroup(int position) {
		ensureInitialized();
		return super.getGroup(position);
	}
	
	 public ArrayList getGroups(String type) {
		ensureInitialized();
		return super.getGroups(type);
	}

	public ArrayList getGroups() {
		ensureInitialized();
		return super.getGroups();
	}

	public int getLength() {
		ensureInitialized();
		return super.getLength();
	}

	public int getLengthAminos() {
		ensureInitialized();
		return super.getLengthAminos();
	}

	 public String getSequence() {
		ensureInitialized();
		return super.getSequence();
	}
	 
	
	private void ensureInitialized () {
		if (getInitialized() == false) {
			throw new NotInitializedException();
		}
	}

	public boolean getInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	public void setLoopData(ExtendedLoopData data) {
		this.loopData = data;
	}
	
	public ExtendedLoopData getLoopData() {
		return loopData;
	}
	
	/**
	 * Get the distance between the CA's of the residues just before and just after the coil region.
	 * @return
	 * @throws StructureException
	 */
	public double getCA_CADist() throws StructureException {
		// get atoms
		Atom preCA = this.getFlankingPreCoilGroup().getAtom("CA");
		// Both flanking residues must have a CA atom.
		Atom postCA = this.getFlankingPostCoilGroup().getAtom("CA");
		
		return HomodellerUtils.getDistance(preCA, postCA);
	}
	
	/**
	 * Gets the coil residues of this loop, together with their direct neighbours.
	 * 
	 * @return
	 */
	public Loop getCoilLoop() {
		Loop loop = new Loop();
		
		loop.setInitialized(this.getInitialized());
		loop.setName(this.getName());
		loop.setSwissprotId(this.getSwissprotId());
		loop.setLoopNumber(this.getLoopNumber());
		
		// Copied unchanged, so it still counts only coil residues while the new loop also holds
		// the flanking ones.
		loop.setLoopLength(this.getLoopLength());
		
		// Every group must be a LoopResidueGroup, or this line throws ClassCastException.
		List<LoopResidueGroup> groups = this.getGroups();
		
		for (int i = 0; i < groups.size(); i++) {
			LoopResidueGroup prev = (i > 0) ? groups.get(i-1) : null;
			LoopResidueGroup g = groups.get(i);
			LoopResidueGroup next = (i < groups.size() - 1) ? groups.get(i+1) : null;
			
			// check if this residue or one of its neighbours is a coil (if so, add to coil loop)
			if ((prev != null && prev.getResidueType().equals("C")) || 
				g.getResidueType().equals("C") ||
				(next != null && next.getResidueType().equals("C"))) {
				
				// A residue is kept if it or a direct neighbour has type "C". For types E H C C H
				// E this keeps H C C H. Groups are cloned so the two loops share no groups.
				loop.addGroup((Group)g.clone());
			}
		}
		
		return loop;
	}
	
	/**
	 * Get the sequence string for the coil residues.
	 * @return
	 */
	public String getCoilSequence() {
		List<LoopResidueGroup> groups = this.getGroups();
		StringBuffer sequence = new StringBuffer();
		
		for (LoopResidueGroup g : groups) {
			if (g.getResidueType().equals("C")) {
				sequence.append(g.getAminoType());
			}
		}
		
		return sequence.toString();
	}
	
	
	/**
	 * Gets distance from the N of the first coil residue to the C of the last coil residue.
	 */
	public double getNCDist () throws StructureException {
		
		// iterate through loop cell to find pre and post loop atoms
		List<LoopResidueGroup> groups = this.getGroups();
		// pre == -1 means "not found yet". post counts up on the assumption that coil residues
		// are contiguous. For E E C C C E, pre = 2 and post = 4, and 4 - 2 + 1 = 3 equals
		// loopLength.
		int pre = -1;
		int post = 0;
		for (int i = 0; i < groups.size(); i++) {
			LoopResidueGroup g = groups.get(i);
			
			if (g.getResidueType().equals("C")) {
				if (pre == -1) {
					pre = i;
					post = i;
				} else {
					post++;
				}
			}
		}
		assert (post - pre + 1 == this.loopLength) : "Pre and post variables do not match loop length";
		
		// get atoms
		Atom preN = this.getGroup(pre).getAtom("N");
		Atom postC = this.getGroup(post).getAtom("C");
		
		return HomodellerUtils.getDistance(preN, postC);
	}
	
	/**
	 * Gets the first residue Group after the coil region.
	 * @return
	 */
	public Group getFlankingPostCoilGroup() {
		// iterate through loop cell to find pre and post loop atoms
		List<LoopResidueGroup> groups = this.getGroups();
		int pre = 0;
		int post = 0;
		for (int i = 0; i < groups.size(); i++) {
			LoopResidueGroup g = groups.get(i);
			
			if (g.getResidueType().equals("C")) {
				if (pre == 0) {
					pre = i;
					post = i;
				} else {
					post++;
				}
			}
		}
		assert (post - pre + 1 == this.loopLength) : "Pre and post variables do not match loop length";
		
		// Requires at least one residue after the last coil residue.
		return this.getGroup(post + 1);
	}
	
	/**
	 * Gets the last residue Group before the coil region.
	 * @return
	 */
	public Group getFlankingPreCoilGroup() {
		// iterate through loop cell to find the first coil residue
		List<LoopResidueGroup> groups = this.getGroups();
		int pre = 0;
		for (int i = 0; i < groups.size(); i++) {
			LoopResidueGroup g = groups.get(i);
			
			// get first residue in coil loop
			if (g.getResidueType().equals("C") && pre == 0) {
				pre = i;
			}
		}
		
		// Requires a residue before the first coil residue.
		return this.getGroup(pre - 1);
	}

}
