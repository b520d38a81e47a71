/*
 * Holds the side chains that SideDBReader reads once, on the first getInstance call, from the file
 * named by the HOMODELLER config key side.db.
 */
package edu.pribelia.proteus.program.homodeller;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SideDB implements Iterable<SideChain> {
	private List<SideChain> data = new ArrayList<SideChain>();
	private static SideDB db;

	public static SideDB getInstance() {
		if (db == null) {
			db = new SideDB();
			Config config = Config.getConfig("HOMODELLER",
					"config/homodeller.xml");
			String dbFile = config.getStringValue("side.db");
			SideDBReader reader = new SideDBReader(db);
			reader.parseDB(new File(dbFile));
		}
		return db;
	}

	public int size() {
		return data.size();
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	public Iterator<SideChain> iterator() {
		return data.iterator();
	}

	public void clear() {
		data.clear();
	}

	public SideChain get(int index) {
		return data.get(index);
	}

	public void addLoop(SideChain loop) {
		data.add(loop);
	}

	/**
	 * Returns a new list, empty when nothing matches; the char is boxed for equals, so 'A' matches
	 * only entries whose header code starts with 'A'.
	 */
	public List<SideChain> getSideChains(char aminoCode) {
		List<SideChain> rv = new ArrayList<SideChain>();
		for (SideChain c : this) {
			if (c.getAminoType().equals(aminoCode)) {
				rv.add(c);
			}
		}
		return rv;
	}


}
