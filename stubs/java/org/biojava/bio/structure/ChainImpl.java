/*
 * Stand-in for the old BioJava 1.x structure package (org.biojava.bio.structure), which no
 * registry serves. Written for this project from its callers, with only the members they use.
 */
package org.biojava.bio.structure;

import java.util.ArrayList;

/**
 * A chain: its one-character name and its live list of groups. Chains compare by identity.
 */
public class ChainImpl implements Chain {
	private static final long serialVersionUID = 1L;

	private ArrayList<Group> groups = new ArrayList<Group>();
	private String name = "";
	private String swissprotId;

	public ChainImpl() {
	}

	public void addGroup(Group group) {
		groups.add(group);
	}

	public Group getGroup(int position) {
		return groups.get(position);
	}

	public ArrayList<Group> getGroups() {
		return groups;
	}

	public ArrayList<Group> getGroups(String type) {
		ArrayList<Group> rv = new ArrayList<Group>();
		for (Group g : groups) {
			String t = (g instanceof AminoAcid) ? "amino" : (g instanceof NucleotideImpl) ? "nucleotide" : "hetatm";
			if (t.equals(type)) {
				rv.add(g);
			}
		}
		return rv;
	}

	public int getLength() {
		return groups.size();
	}

	public int getLengthAminos() {
		return getGroups("amino").size();
	}

	public String getSequence() {
		StringBuilder sb = new StringBuilder();
		for (Group g : groups) {
			if (g instanceof AminoAcid && ((AminoAcid) g).getAminoType() != null) {
				sb.append(((AminoAcid) g).getAminoType().charValue());
			}
		}
		return sb.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSwissprotId() {
		return swissprotId;
	}

	public void setSwissprotId(String id) {
		this.swissprotId = id;
	}

	/** A plain ChainImpl with the same name and cloned groups. */
	public Object clone() {
		ChainImpl c = new ChainImpl();
		c.name = name;
		c.swissprotId = swissprotId;
		for (Group g : groups) {
			c.groups.add((Group) g.clone());
		}
		return c;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("Chain >" + name + "< total length:" + groups.size() + " residues\n");
		for (Group g : groups) {
			sb.append(g).append('\n');
		}
		return sb.toString();
	}
}
