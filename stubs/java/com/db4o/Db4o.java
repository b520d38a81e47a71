// A stand-in for db4o's Db4o class, written for this project: only what
// util.db.PredictionDB4O calls. Not db4o: its files can't read db4o files.
package com.db4o;

import com.db4o.config.Configuration;

import java.io.File;

/**
 * Opens a file-backed object store (see ObjectContainer).
 */
public class Db4o
{
	private static final Configuration configuration = new Configuration();

	public static Configuration configure()
	{
		return configuration;
	}

	/**
	 * Reads the objects stored in the file, if it exists; close() writes them back.
	 */
	public static ObjectContainer openFile(String fileName)
	{
		return new ObjectContainer(new File(fileName));
	}
}
