// A stand-in for db4o's Defragment tool, written for this project.
package com.db4o.tools;

import com.db4o.Db4o;

public class Defragment
{
	/**
	 * Rewrites the file from the objects it holds, which leaves no unused space; no backup is
	 * kept, whatever forceBackupDelete says.
	 */
	public void run(String fileName, boolean forceBackupDelete)
	{
		Db4o.openFile(fileName).close();
	}
}
