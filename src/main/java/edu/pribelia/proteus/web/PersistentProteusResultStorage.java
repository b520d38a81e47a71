/*
 * Saves and reloads a job's PersistentProteusLogger with Java serialization, as a file named by
 * the job ID inside a storage directory. store writes the object, swapping each SimpleAlignment in
 * its graph for a StoredAlignment. restore reads it back, and each StoredAlignment turns itself
 * into a SimpleAlignment again. restore also confines the name to the directory and waits for a
 * file that is not there yet.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.logging.PersistentProteusLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.symbol.SymbolList;

public class PersistentProteusResultStorage {
	
	public static void store(String ID, PersistentProteusLogger proteus, File storageDirectory) throws IOException, ClassNotFoundException 
	{
		// An existing file for the same ID is overwritten.
		File f = new File(storageDirectory, ID);
		FileOutputStream fos = new FileOutputStream(f);
		try {
			// an alignment is written as its rows, see StoredAlignment
			ObjectOutputStream out = new ObjectOutputStream(fos) {
				{ enableReplaceObject(true); }

				// Called for each object the stream writes, so alignments nested anywhere inside
				// the logger are replaced, not only the top-level object.
				protected Object replaceObject(Object obj) {
					return obj instanceof SimpleAlignment ? new StoredAlignment((Alignment) obj) : obj;
				}
			};
			out.writeObject(proteus);
			out.close();
		} finally {
			// Also closes the file when writeObject throws before out.close() runs.
			fos.close();
		}
	}
	
	public static PersistentProteusLogger restore(String sessionID, File storageDirectory) throws IOException, ClassNotFoundException
	{
		if (storageDirectory == null)
			throw new FileNotFoundException("Storage directory is null!");
		
		// Throws FileNotFoundException at once, with no retry, when the name resolves outside the
		// directory.
		File f = resolveInDirectory(storageDirectory, sessionID);
		
		int tries = 0;
		// Five attempts spaced 2 seconds apart, so a file still being written by store has about
		// 10 seconds to appear and read completely before FileNotFoundException is thrown.
		while (tries++ < 5) {
			
			if (!f.exists()) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			try {
				FileInputStream fos = new FileInputStream(f);
				try {
					ObjectInputStream in = new ObjectInputStream(fos);
					PersistentProteusLogger proteusLogger = (PersistentProteusLogger)in.readObject();
					in.close();
					return proteusLogger;
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				System.err.println(e);
			}
		}
		
		throw new FileNotFoundException(sessionID);
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, so with directory "/data/store" the name
	 * "abc" passes as "/data/store/abc" while "../x" becomes "/data/x" and is rejected; the
	 * trailing separator in the prefix also rejects a sibling such as "/data/store2".
	 */
	private static File resolveInDirectory(File directory, String name) throws IOException
	{
		String basePath = directory.getCanonicalPath();
		File f = new File(directory, name);
		String filePath = f.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.startsWith(prefix))
			throw new FileNotFoundException(name);
		return f;
	}

	/**
	 * BioJava gives an alignment of five or more rows a sparse cross-product alphabet, which can't
	 * be serialized: a stored alignment keeps its rows by label, in order, and is made again from
	 * them when read.
	 */
	private static class StoredAlignment implements Serializable {
		private final LinkedHashMap<String, SymbolList> rows = new LinkedHashMap<String, SymbolList>();

		StoredAlignment(Alignment alignment) {
			for (Object label : alignment.getLabels())
				rows.put((String) label, alignment.symbolListForLabel((String) label));
		}

		/**
		 * Serialization calls this after the fields are read and gives the reader the returned
		 * SimpleAlignment in place of this object, with rows in their original order.
		 */
		private Object readResolve() {
			return new SimpleAlignment(rows);
		}
	}
}
