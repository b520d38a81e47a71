/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A macromolecular structure: one or more models, each a list of chains. Chain accessors without a
 * model number refer to model 0.
 */
public interface Structure extends Serializable, Cloneable {
	Chain getChain(int position);

	/** The live chain list of a model. */
	List<Chain> getChains(int model);

	List<Chain> getModel(int model);

	void addModel(List<Chain> model);

	/** Appends to model 0, creating it if needed. */
	void addChain(Chain chain);

	int nrModels();

	boolean isNmr();

	void setNmr(boolean nmr);

	/** Number of chains in model 0. */
	int size();

	String getName();

	void setName(String name);

	String getPDBCode();

	void setPDBCode(String pdbCode);

	Map<String, Object> getHeader();

	void setHeader(Map<String, Object> header);

	List<Map<String, Integer>> getConnections();

	void setConnections(List<Map<String, Integer>> connections);

	/** PDB-format text: ATOM/HETATM records, TER after each chain, MODEL/ENDMDL, END. */
	String toPDB();

	/** Deep copy. */
	Object clone();
}
