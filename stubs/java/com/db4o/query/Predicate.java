// A stand-in for db4o's Predicate, written for this project: a query is a
// subclass whose match(T) says which stored objects of class T it wants.
package com.db4o.query;

import java.lang.reflect.Method;

public abstract class Predicate<T>
{
	public abstract boolean match(T candidate);

	/**
	 * @return the class the subclass's match method takes: only its objects are offered
	 */
	public Class<?> extent()
	{
		for(Method m : getClass().getMethods())
			if(m.getName().equals("match") && m.getParameterCount() == 1 && !m.isBridge())
				return m.getParameterTypes()[0];
		return Object.class;
	}
}
