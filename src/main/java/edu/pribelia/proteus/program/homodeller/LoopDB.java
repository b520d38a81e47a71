/*
 * Keeps the loops of the loop database file named by the HOMODELLER config key loop.db, which the
 * first getInstance call reads once. That read uses the lazy reader, so each loop starts with only
 * its number, length and file position until fillInLoopInfo parses its atoms from the same file.
 */
package edu.pribelia.proteus.program.homodeller;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoopDB implements Iterable<Loop> {
	private List<Loop> data = new ArrayList<Loop>();
	private static LoopDB db;

	public static LoopDB getInstance() {
		if (db == null) {
			db = new LoopDB();
			String dbFile = getDBFile();
			LoopDBReader reader = new LoopDBReader(db);
			reader.parseDB(new File(dbFile));
		}
		return db;
	}

	private static String getDBFile() {
		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
		return config.getStringValue("loop.db");
	}

	public int size() {
		return data.size();
	}

	public Iterator<Loop> iterator() {
		return data.iterator();
	}

	public void clear() {
		data.clear();
	}

	public Loop get(int index) {
		return data.get(index);
	}

	public void addLoop(Loop loop) {
		data.add(loop);
	}

	public List<Loop> getLoopsBySize(int size) {
		List<Loop> rv = new ArrayList<Loop>();
		for (Loop loop : data) {
			if (loop.getLoopLength() == size) {
				rv.add(loop);
			}
		}
		return rv;
	}

	/**
	 * Each call builds a new reader, so no residue is left pending from an earlier parse; an
	 * IOException is printed, not rethrown.
	 */
	public void fillInLoopInfo(Loop loop) {
		try {
			String dbFile = getDBFile();
			new LoopDBReader(this).fillInLoopInfo(new File(dbFile), loop);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
