// A stand-in for db4o's ObjectSet, written for this project: the result of a
// query, a List that can also be walked with hasNext() and next().
package com.db4o;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ObjectSet<T> extends ArrayList<T> implements Iterator<T>
{
	private int next = 0;

	public boolean hasNext()
	{
		return next < size();
	}

	public T next()
	{
		if(!hasNext())
			throw new NoSuchElementException();
		return get(next++);
	}
}
