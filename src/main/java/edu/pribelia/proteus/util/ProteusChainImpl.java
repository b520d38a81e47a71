package edu.pribelia.proteus.util;

import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;

/**
 * A serializable deep copy of a chain, from which a range of residues can be cut out.
 */
public class ProteusChainImpl extends ChainImpl {
	private static final long serialVersionUID = 1L;

	/**
	 * Copies the name and clones every group of the given chain.
	 */
	public ProteusChainImpl(Chain chain) {
		setName(chain.getName());
		setSwissprotId(chain.getSwissprotId());
		for (Group g : chain.getGroups()) {
			addGroup((Group) g.clone());
		}
	}

	/**
	 * The groups from start to end (0-based, end exclusive) as a new chain of the same name.
	 */
	public Chain subChain(int start, int end) {
		ChainImpl sub = new ChainImpl();
		sub.setName(getName());
		sub.setSwissprotId(getSwissprotId());
		for (int i = start; i < end; i++) {
			sub.addGroup((Group) getGroup(i).clone());
		}
		return sub;
	}
}
