/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A chain of groups (residues). The group list is live.
 */
public interface Chain extends Serializable, Cloneable {
	void addGroup(Group group);

	Group getGroup(int position);

	ArrayList<Group> getGroups();

	/** Groups of one kind: "amino", "nucleotide" or "hetatm". */
	ArrayList<Group> getGroups(String type);

	/** All groups. */
	int getLength();

	/** Amino-acid groups only. */
	int getLengthAminos();

	/** One-letter codes of the current amino-acid groups. */
	String getSequence();

	String getName();

	void setName(String name);

	String getSwissprotId();

	void setSwissprotId(String id);

	/** Deep copy. */
	Object clone();
}
