// A stand-in for db4o's ObjectClass, written for this project. The store keeps
// every object reachable from a stored one, so updates always cascade.
package com.db4o.config;

public class ObjectClass
{
	public void cascadeOnUpdate(boolean cascade)
	{
	}
}
