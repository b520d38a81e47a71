package edu.pribelia.proteus.util;

import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureImpl;

/**
 * A serializable deep copy of a structure, so that results holding it can be stored. Every chain
 * is copied into a ProteusChainImpl.
 */
public class ProteusStructureImpl extends StructureImpl {
	private static final long serialVersionUID = 1L;

	/**
	 * An empty structure.
	 */
	public ProteusStructureImpl() {
	}

	/**
	 * A deep copy of every model of s.
	 */
	public ProteusStructureImpl(Structure s) {
		this(s, false);
	}

	/**
	 * A deep copy of s; with firstModelOnly only its first model is kept.
	 */
	public ProteusStructureImpl(Structure s, boolean firstModelOnly) {
		copyFrom(s, firstModelOnly);
		if (firstModelOnly) {
			setNmr(false);
		}
	}

	protected Chain copyChain(Chain c) {
		return new ProteusChainImpl(c);
	}
}
