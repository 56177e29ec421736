/*
 * Resolves a named object and runs a chain of annotated control methods on it by reflection, each
 * call acting on the result of the one before. Arguments arrive as a map keyed by parameter name
 * or position and are converted to the Java parameter types, including playlists, sessions and bit
 * sets. Each method runs only if the current session allows the permission named in its
 * ControlMethod annotation. Annotations are looked up through superclasses and interfaces, so a
 * method without its own annotation uses the one on the declaration it overrides.
 */
package org.alreto.auth.control;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.alreto.auth.Auth;
import org.alreto.core.ControlMethod;
import org.alreto.core.Service;
import org.alreto.core.ServiceContext;
import org.alreto.core.Session;
import org.alreto.db.AbstractField;
import org.alreto.db.Database;
import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.db.ManualPlaylist;
import org.alreto.db.Playlist;
import org.alreto.db.Track;

public class ControlMethodInvoker
{
	private final ServiceContext context;
	/**
	 * Fetched once at construction and used by convert to turn session ids into sessions.
	 */
	private final Auth auth;

	public ControlMethodInvoker(ServiceContext context)
	{
		this.context = context;
		auth = context.getService(Auth.class);
	}
	
	/**
	 * The name "alreto", in any case, yields the service context itself; any other name becomes a
	 * service filter on name, and invoke rejects a null result.
	 */
	public Object getObject(String objectname)
	{
		if (objectname.equalsIgnoreCase("alreto"))
			return context;
		else
			return context.getService(Service.class, "name=\""+objectname+"\"");
	}
	
	/**
	 * For each call, every public method of the current object's runtime class is checked. A match
	 * needs the same name, a ControlMethod annotation, and either as many annotated params as
	 * supplied arguments or a lone "properties" param. With calls [a, b], a runs on the named
	 * object and b runs on whatever a returned.
	 */
	public Object invoke(ServiceContext context, String objectname, List<Call> calls) throws Throwable
	{
		Object object = getObject(objectname);

		if (object == null)
			throw new IllegalArgumentException("Unknown object \""+objectname+"\"");
			
		// Records the path of completed calls for use in error messages.
		String nametodate = objectname;
		for (int k = 0; k < calls.size(); k++)
		{
			String methodname = calls.get(k).getMethod();
			Map args = calls.get(k).getParameters();
			Method[] methods = object.getClass().getMethods();
		
			// A conversion or permission failure on one overload is kept, and it is rethrown only
			// if no overload with the same name succeeds.
			Throwable storedException = null;
			boolean found = false;
			for (int i = 0; i < methods.length; i++)
			{
				Method method = methods[i];

				ControlMethod annot;
				// Of overloaded methods, the one with as many parameters as arguments is called.
				if (method.getName().equals(methodname) && (annot = getControlMethodAnnotation(method)) != null
					&& (annot.params().length == args.size() || Arrays.asList(annot.params()).equals(Arrays.asList("properties"))))
				{
					String authrequired = annot.auth();
					String[] paramnames = annot.params();
					Class[] paramclasses = method.getParameterTypes();

					Object[] invokeargs = new Object[paramclasses.length];
						
					try
					{
						// if there's a single "properties" parameter
						if (paramnames.length == 1 && paramnames[0].equals("properties") && Map.class.isAssignableFrom(paramclasses[0]))
						{
							// The whole argument map is passed on as it is.
							invokeargs[0] = args;
						}
						else
						{				
							for (int j = 0; j < invokeargs.length; j++)
							{
								// Parameters beyond the annotated names are looked up as
								// "param-N".
								String paramname = (j < paramnames.length) ? paramnames[j] : "param-"+j;
								Object value = args.get(paramname);
								// A key that is present with a null value passes null; only an
								// absent name falls back to the Integer key j.
								if (value == null && !args.containsKey(paramname))
								{
									// fall back to a positional argument
									value = args.get(j);
									// When the argument is missing in both forms, the exception is
									// caught below as storedException, so a later overload that
									// succeeds hides it.
									if (value == null)
										throw new IllegalArgumentException("Parameter \""+paramname+"\" not specified for "+objectname+"."+methodname);
								}
								try
								{
									invokeargs[j] = convert(value, paramclasses[j]);
								}
								catch (Exception e)
								{
									// Uses the simple class name in the message, such as "Can't
									// convert "x" into Integer for parameter 0 ...".
									String classname = paramclasses[j].getName();
									classname = classname.substring(classname.lastIndexOf(".")+1);
									String valstring = (value instanceof String) ? "\""+value+"\"" : value.toString();
									throw new IllegalArgumentException("Can't convert "+valstring+" into "+classname+" for parameter "+j+" \""+paramname+"\"", e);
								}
							}
						}

						if (method != null)
						{
							// The permission is checked only after all arguments have converted.
							if (Session.getCurrentSession().isAllowed(authrequired))
							{
								// A public method of a class that is not public, such as an
								// anonymous sorted playlist, is reachable only this way.
								method.setAccessible(true);
								// The result replaces object, so the next call in the list runs on
								// it.
								object = method.invoke(object, invokeargs);
								// A void method may only be the last call, in which case
								// void.class is returned as a marker; a void method earlier in the
								// chain raises an error that is stored like any other failure.
								if (method.getReturnType() != Void.TYPE)
								{
									found = true;
									nametodate += "."+calls.get(k);
									// The first overload that runs ends the search.
									break;
								}
								else if (k == calls.size()-1)
								{
									return void.class;
								}
								else
								{
									throw new IllegalStateException("Method \""+nametodate+"."+methodname+"\" returns null");
								}
							}
							else
								throw new IllegalStateException("Method \""+nametodate+"."+methodname+"\" requires \""+authrequired+"\" permission");
						}
					}
					catch(InvocationTargetException e)
					{
						// An exception thrown by the invoked method itself is returned as the
						// result instead of being thrown.
						return e.getTargetException();
					}
					catch (Exception e)
					{
						storedException = e;
					}
				}
			}

			// When no overload ran, the last stored failure takes priority over the generic
			// unknown-method error.
			if (storedException!=null && !found)
				throw storedException;
			
			if (!found)
				throw new IllegalArgumentException("Unknown method \""+methodname+"\" with "+args.size()+" parameters on \""+nametodate+"\"");
		}

		return object;
	}

	/**
	 * Walks from the declaring class up through its superclasses. At each level it checks the
	 * class's public method with the same signature, then the interfaces that class implements
	 * directly, and returns the first ControlMethod found, or null. Lookup exceptions are ignored
	 * so the walk continues.
	 */
	private static ControlMethod getControlMethodAnnotation(Method m)
	{
		String name = m.getName();
		Class<?>[] types = m.getParameterTypes();
		Class cl = m.getDeclaringClass();
		ControlMethod annot = null;
		
		do
		{
			try
			{
				m = cl.getMethod(name, types);
				annot = m.getAnnotation(ControlMethod.class);
			}
			catch (Exception e)
			{
			}
		
			Class[] interfaces = cl.getInterfaces();
			for (int i = 0; annot == null && i < interfaces.length; i++)
			{
				try
				{
					m = interfaces[i].getMethod(name, types);
					annot = m.getAnnotation(ControlMethod.class);
				}
				catch (Exception e)
				{
				}
			}
			
			cl = cl.getSuperclass();
		}
		while (annot == null && cl != null);

		return annot;
	}
		
	/**
	 * Returns the value unchanged when it is null or already fits, including the widening rules in
	 * isAssignable; otherwise it converts by target type and throws IllegalArgumentException when
	 * no rule applies.
	 */
	protected Object convert(Object value, Class paramclass) throws Exception
	{
		if (value == null || isAssignable(paramclass, value.getClass()))
			return value;
			
		if (paramclass.isArray())
		{
			Object array;
			// Lists and arrays are converted element by element, recursively, into the component
			// type.
			if (value instanceof List)
			{
				List list = (List)value;
				array = Array.newInstance(paramclass.getComponentType(), list.size());
				for (int i = 0; i < list.size(); i++)
					Array.set(array, i, convert(list.get(i), paramclass.getComponentType()));
			}
			else
			{
				int len = Array.getLength(value);
				array = Array.newInstance(paramclass.getComponentType(), len);
				for (int i = 0; i < len; i++)
					Array.set(array, i, convert(Array.get(value, i), paramclass.getComponentType()));
			}
			return array;
		}
		else if (paramclass == int.class || paramclass == Integer.class)
		{
			// Numbers are truncated with intValue; strings go through Integer.decode, so "0x10"
			// becomes 16.
			return (value instanceof Number) ? Integer.valueOf(((Number)value).intValue()) : Integer.decode(value.toString());
		}
		else if (paramclass == long.class || paramclass == Long.class)
		{
			return (value instanceof Number) ? Long.valueOf(((Number)value).longValue()) : Long.decode(value.toString());
		}
		else if (paramclass == float.class || paramclass == Float.class)
		{
			return (value instanceof Float) ? Float.valueOf(((Number)value).floatValue()) : Float.valueOf(value.toString());
		}
		else if (paramclass == Boolean.class || paramclass == boolean.class)
		{
			// Accepts "true" or "false" in any case, and "1" or "0"; anything else, such as "yes",
			// falls through to the final throw.
			if ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()))
				return Boolean.TRUE;
			else if ("false".equalsIgnoreCase(value.toString()) || "0".equals(value.toString()))
				return Boolean.FALSE;
		}
		else if (paramclass == BitSet.class)
		{
			// Builds the set from a list of indices: [0, 5] sets bits 0 and 5.
			int[] values = (int[])convert(value, Array.newInstance(int.class, 0).getClass());
			BitSet bitset = new BitSet();
			for (int i = 0; i < values.length; i++)
				bitset.set(values[i]);
			return bitset;
		}
		else if (paramclass == String.class)
		{
			return value.toString();
		} 
		else if (paramclass == FieldMap.class)
		{
			// Names that resolve to nothing, or to an AbstractField that is not a Field, are
			// dropped without error.
			FieldMap map = new FieldMap();
			Iterator i = ((Map)value).entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry e = (Map.Entry)i.next();
				AbstractField<?> field = Field.getByName((String)e.getKey());
				if (field != null && field instanceof Field)
    				map.putUntyped((Field)field, e.getValue());
			}
			
			return map;
		}
		else if (paramclass == Session.class)
		{
			// Session ids must arrive as an Integer; any other type fails the cast, and invoke
			// reports that as a conversion failure.
			return auth.getSession((Integer)value);
		}
		else if (paramclass == File.class)
		{
			return new File(value.toString());
		}
		else if (AbstractField.class.isAssignableFrom(paramclass))
		{
			return Field.getByName(value.toString());
		}
		else if (Playlist.class.isAssignableFrom(paramclass))
		{
			Database db = context.getService(Database.class);
			
			// An empty string means no playlist; any other string is first tried with getPlaylist
			// and otherwise passed to createSmartPlaylist.
			if (value.equals(""))
				return null;
			else if (value instanceof String)
			{
				Playlist playlist = db.getPlaylist((String)value);
				if (playlist != null)
					return playlist;
					
				return db.createSmartPlaylist((String)value);
			}
			else if (value instanceof BitSet)
			{			
				// Indices for which getTrack returns null are skipped.
				ManualPlaylist playlist = db.createManualPlaylist();
				BitSet bs = (BitSet)value;
				for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i+1))
				{
					Track track = db.getTrack(i);
					if (track != null)
						playlist.add(track);
				}
				return playlist;
			}
			else
			{
				int[] values = (int[])convert(value, Array.newInstance(int.class, 0).getClass());
				ManualPlaylist playlist = db.createManualPlaylist();
				for (int i = 0; i < values.length; i++)
				{
					Track track = db.getTrack(values[i]);
					if (track != null)
						playlist.add(track);
				}
				return playlist;
			}
		}
		else if (paramclass == Class.class)
		{
			return Class.forName(value.toString());
		}
		else if (paramclass == Service.class)
		{
			return context.getService(Service.class, "name=\""+value+"\"");
		}
		
		throw new IllegalArgumentException();
	}

	/**
	 * Extends Class.isAssignableFrom with primitive widening for int, float and double targets, so
	 * an Integer fits a float parameter. Long targets get no extra rule here and are handled by
	 * the Long conversion in convert.
	 */
	private static boolean isAssignable(Class target, Class source)
	{
		if (target.isAssignableFrom(source))
			return true;
		
		if (target == int.class)
			return	source == Integer.class || source == Short.class || source == short.class ||
					source == Byte.class || source == byte.class || source == Character.class ||
					source == char.class;
		
		if (target == float.class)
			return	source == Float.class || source == Integer.class || source == int.class || 
					source == Short.class || source == short.class || source == Byte.class ||
					source == byte.class || source == Character.class || source == char.class;

		if (target == double.class)
			return	source == long.class || source == Float.class || source == float.class ||
					source == Long.class || source == Double.class || source == Integer.class ||
					source == int.class || source == Short.class || source == short.class ||
					source == Byte.class || source == byte.class || source == Character.class ||
					source == char.class;
					
		return false;
	}

	/**
	 * Collects the annotated public methods of the class, its superclasses and their interfaces,
	 * skipping any Method already in the list. Unlike getControlMethodAnnotation, it only finds
	 * methods that carry the annotation themselves.
	 */
	public List<Method> getControlMethods(Object target)
	{
		List<Method> methods = new ArrayList<Method>();

		Class cl = target.getClass();
		do
		{
			Method[] declared = cl.getMethods();
			for (int j = 0; j < declared.length; j++)
			{
				if (declared[j].isAnnotationPresent(ControlMethod.class) && !methods.contains(declared[j]))
					methods.add(declared[j]);
			}
    		
			Class[] interfaces = cl.getInterfaces();
			for (int i = 0; i < interfaces.length; i++)
			{
				declared = interfaces[i].getMethods();
				for (int j = 0; j < declared.length; j++)
				{
					if (declared[j].isAnnotationPresent(ControlMethod.class) && !methods.contains(declared[j]))
						methods.add(declared[j]);
				}
			}
			
			cl = cl.getSuperclass();
		}
		while (cl != null);
		
		return methods;
	}
}
