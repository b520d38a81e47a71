// A stand-in for db4o's Configuration, written for this project. The store
// always writes whole object graphs, holds no lock and has no schema, so these
// settings change nothing in it.
package com.db4o.config;

public class Configuration
{
	public void optimizeNativeQueries(boolean optimize)
	{
	}

	public void lockDatabaseFile(boolean lock)
	{
	}

	public void detectSchemaChanges(boolean detect)
	{
	}

	public void messageLevel(int level)
	{
	}

	public ObjectClass objectClass(Object clazz)
	{
		return new ObjectClass();
	}
}
