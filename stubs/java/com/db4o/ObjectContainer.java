// A stand-in for db4o's ObjectContainer, written for this project: only what
// util.db.PredictionDB4O calls. The objects set into it, with all they reach,
// are kept in one file by Java serialization, so they must be Serializable.
package com.db4o;

import com.db4o.query.Predicate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The objects of one file, read when it is opened and written back by close(). Objects read
 * from it stay the same objects until then, so set() of one of them updates it in place.
 */
public class ObjectContainer
{
	private final File file;
	/** Stored objects in the order they were first set. */
	private List<Object> objects = new ArrayList<Object>();

	@SuppressWarnings("unchecked")
	ObjectContainer(File file)
	{
		this.file = file;
		if(file.length() == 0)
			return;
		try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			objects = (List<Object>)in.readObject();
		}
		catch(IOException | ClassNotFoundException e)
		{
			throw new IllegalStateException("Can't read " + file, e);
		}
	}

	/**
	 * Stores an object not yet in this container; one already in it (the same object) is kept
	 * where it is, with its changes. Null is ignored.
	 */
	public void set(Object object)
	{
		if(null == object)
			return;
		for(Object stored : objects)
			if(stored == object)
				return;
		objects.add(object);
	}

	/**
	 * @return the stored objects of the predicate's class that it matches, in storage order
	 */
	@SuppressWarnings("unchecked")
	public <T> ObjectSet<T> query(Predicate<T> predicate)
	{
		ObjectSet<T> result = new ObjectSet<T>();
		Class<?> extent = predicate.extent();
		for(Object stored : objects)
			if(extent.isInstance(stored) && predicate.match((T)stored))
				result.add((T)stored);
		return result;
	}

	/**
	 * Query by example: the stored objects of the template's class whose fields equal the
	 * template's set fields (not null, not 0 or false), comparing member objects the same way;
	 * a map or collection in the template asks only for the entries it holds.
	 * A null template returns everything.
	 */
	@SuppressWarnings("unchecked")
	public <T> ObjectSet<T> get(T template)
	{
		ObjectSet<T> result = new ObjectSet<T>();
		try
		{
			for(Object stored : objects)
				if(like(template, stored))
					result.add((T)stored);
		}
		catch(IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		return result;
	}

	private static boolean like(Object template, Object candidate) throws IllegalAccessException
	{
		if(null == template)
			return true;
		if(null == candidate || !template.getClass().isInstance(candidate))
			return false;
		if(template instanceof Map)
		{
			Map<?, ?> map = (Map<?, ?>)candidate;
			for(Map.Entry<?, ?> e : ((Map<?, ?>)template).entrySet())
				if(!map.containsKey(e.getKey()) || !like(e.getValue(), map.get(e.getKey())))
					return false;
			return true;
		}
		if(template instanceof Collection)
			return ((Collection<?>)candidate).containsAll((Collection<?>)template);
		if(template.getClass().isArray())
			return Array.getLength(template) == 0 || Objects.deepEquals(template, candidate);
		if(template.getClass().getName().startsWith("java."))
			return template.equals(candidate);
		for(Class<?> c = template.getClass(); c != Object.class; c = c.getSuperclass())
			for(Field f : c.getDeclaredFields())
			{
				if(Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()))
					continue;
				f.setAccessible(true);
				Object value = f.get(template);
				// a primitive field left at its default asks for nothing
				if(f.getType().isPrimitive() && value.equals(Array.get(Array.newInstance(f.getType(), 1), 0)))
					continue;
				if(!like(value, f.get(candidate)))
					return false;
			}
		return true;
	}

	/**
	 * Writes the stored objects to the file.
	 */
	public boolean close()
	{
		try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject(objects);
		}
		catch(IOException e)
		{
			throw new IllegalStateException("Can't write " + file, e);
		}
		return true;
	}
}
