package com.talrero.berkeley.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * BeanDebugger can be used for dumping the contents of a bean to a string.
 */
public class BeanDebugger
{
  /**
   * dumpBeanBase.  Dumps the bean properties of obj, optionally including
   * inherited properties, the type name and the contents of nested objects.
   */
	public static StringBuffer dumpBeanBase(Object obj, boolean includeInherited, boolean includeType, boolean explodeObjects)
	{
		// Throws NullPointerException on a null obj; nested nulls are written as "<null>" before
		// recursion.
		StringBuffer result = new StringBuffer(100);

		if (includeType)
		{
			result.append("Type: ");
			result.append(obj.getClass().getName());
		}

		result.append(_newLine);
		result.append(", Contents:");
		result.append(_newLine);

		// Save the incoming indent so, if we call ourselves recursively,
		// as various properties are objects, we can return
		// to the correct indent.

		int enterIndent = _indent;
		// Matched by class name so no compile-time dependency on that class is needed.
		if (obj.getClass().getName().equals("COM.activesw.api.client.BrokerEvent"))
		{
			// BrokerEvent is dumped through toString() only, its properties
			// are not read.
			result.append(obj.toString());
			return result;
		}
		else if (TypeList.isScalar(obj.getClass()))
		{
			addIndent(result, _indent);
			result.append(obj.toString());
			return result;
		}
		else if (_dumping.containsKey(obj))
		{
			// The object is being dumped further up (a back reference), so it is named, not
			// dumped again.
			addIndent(result, _indent);
			result.append("<already dumped: " + obj.getClass().getName() + ">");
			return result;
		}

		_dumping.put(obj, obj);
		try
		{
			BeanInfo info;

			if (includeInherited)
			{
				// A stop class of Object.class includes every superclass property but omits
				// getClass.
				info = Introspector.getBeanInfo(obj.getClass(), Object.class);
			}
			else
			{
				// Only properties declared by the object's own class; superclass properties are
				// excluded.
				info = Introspector.getBeanInfo(obj.getClass(), obj.getClass().getSuperclass());
			}

			PropertyDescriptor[] props = info.getPropertyDescriptors();

			// Sort the properties by name - this may not really be necessary,
			// but it will make reading them easier.
			Arrays.sort(props, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((PropertyDescriptor)o1).getName().compareTo(((PropertyDescriptor)o2).getName());
				}
				public boolean equals(Object o) { return (o == this); }
			});

			for (int i = 0; i < props.length; i++)
			{
				// A write-only property has no read method; the invoke then fails and the value
				// prints as "<null>".
				Method getMeth = props[i].getReadMethod();
				Object value = getPropertyValue(obj, getMeth);
				addIndent(result, _indent);
				result.append(props[i].getName());
				result.append(": ");
				if (value == null)
				{
					result.append("<null>");
				}
				else
				{
					Class cls = value.getClass();

					// If explodeObjects is false, we want to put in a message
					// saying we found the object but not display it.
					// Otherwise scalars, collections, maps and other objects
					// are each dumped in their own way.

					if (!explodeObjects)
					{
						result.append("<object: " + cls.getName().toString() + ">");
					}
					else if (TypeList.isScalar(cls))
					{
						_indent += 4;
						result.append(value.toString());
						_indent -= 4;
					}
					else if (value instanceof Collection)
					{
						Iterator iter = ((Collection)value).iterator();

						if (iter.hasNext())
						{
							result.append(_newLine + "<Collection>" + _newLine);
						}
						else
						{
							result.append(_newLine + " *Empty Collection*");
						}

						while (iter.hasNext())
						{
							Object elt = iter.next();

							_indent += 4;

							// A null element in a collection is written as "<null>".
							if (elt == null)
							{
								result.append("<null>, ");
							}
							else if (TypeList.isScalar(elt.getClass()))
							{
								result.append(elt.toString());
								result.append(", ");
							}
							else
							{
								result.append(dumpBeanBase(elt, includeInherited, includeType, explodeObjects));
							}

							_indent -= 4;
						}
					}
					else if (value instanceof Map)
					{
						Iterator iter = ((Map)value).entrySet().iterator();

						if (iter.hasNext())
						{
							result.append(_newLine + "<Map>" + _newLine);
						}
						else
						{
							result.append(_newLine + " *Empty Map*");
						}

						_indent += 4;

						while (iter.hasNext())
						{
							Map.Entry elt = (Map.Entry)iter.next();
							addIndent(result, _indent);
							result.append(String.valueOf(elt.getKey()));
							result.append(": ");
							if (elt.getValue() != null)
							{
								if (TypeList.isScalar(elt.getValue().getClass()))
								{
									result.append(elt.getValue().toString());
									result.append("\n");
								}
								else
								{
									result.append(dumpBeanBase(elt.getValue(), includeInherited, includeType, explodeObjects));
								}
							}
							else
							{
								result.append("<null>\n");
							}
						}

						_indent -= 4;
					}
					else
					{
						_indent += 4;
						result.append(dumpBeanBase(value, includeInherited, includeType, explodeObjects));
						_indent -= 4;
					}
				}
				result.append(_newLine);
			}
		}
		catch (IntrospectionException e)
		{
		}
		finally {
			_indent = enterIndent;
			_dumping.remove(obj);
		}
		return result;
	}

	/**
	 * <p>dumpBean.  This calls dumpBeanBase with only the type included.</p>
	 * @param obj the object to dump
	 * @return    result, an StringBuffer.
	 */
	public static StringBuffer dumpBean(Object obj)
	{
		return dumpBeanBase(obj, false, true, false);
	}

	/**
	 * <p>dumpBeanNoType.  This just calls dumpBeanBase with all options turned off.</p>
	 * @param obj the object to dump
	 * @return result, an StringBuffer.
	 */
	public static StringBuffer dumpBeanNoType(Object obj)
	{
		return dumpBeanBase(obj, false, false, false);
	}

	/**
	 * dumpBeanInherited.  This just calls dumpBeanBase with inherited true.
	 */
	public static StringBuffer dumpBeanInherited(Object obj)
	{
		return dumpBeanBase(obj, true, true, false);
	}

	/**
	 * dumpBeanDeep.  This calls dumpBeanBase with inherited and explodeObjects true.
	 */
	public static StringBuffer dumpBeanDeep(Object obj)
	{
		return dumpBeanBase(obj, true, true, true);
	}

	/**
	 * dumpBeanPreferToString.  This accepts an object and, if that object class
	 *		contains toString() as a implemented method, returns an StringBuffer
	 *		representing the results of toString() for that object.  Otherwise, this
	 *		method returns the result of dumpBeanBase with all options on for that object.
	 *
	 * @param obj The object to dump
	 * @return    result, an StringBuffer.
	 */
	public static StringBuffer dumpBeanPreferToString(Object obj)
	{
		StringBuffer result = null;

		// Only a toString declared directly on the class counts; one inherited from a superclass
		// other than Object does not.
		if (implementsToString(obj.getClass()))
		{
			result = new StringBuffer(100);
			result.append("Type: ");
			result.append(obj.getClass().getName());

			result.append(_newLine);
			result.append(", Contents:");
			result.append(_newLine);
			result.append(obj.toString());
			result.append(_newLine);
		}
		else
		{
			result = dumpBeanBase(obj, true, true, true);
		}
		return result;
	}

	/**
	 * implementsToString.  Tells whether the class itself declares toString().
	 * @param c the class to check
	 * @return  result, a boolean.
	 */
	public static boolean implementsToString(Class c)
	{
		boolean result = false;

		try
		{
			// getDeclaredMethod checks only this class, and a null parameter array means no
			// parameters.
			c.getDeclaredMethod("toString", (Class[]) null);
			result = true;
		}
		catch (NoSuchMethodException e)
		{
		}
		catch (SecurityException e)
		{
			Dbg.error(BeanDebugger.class, "BeanDebugger.implementsToString(): Security Exception thrown:\n" + e);
		}
		return result;
	}

	/**
	 * <p>getPropertyValue.  Invokes the read method on obj; returns null if the call fails.</p>
	 * @param obj        the bean
	 * @param readMethod the property read method
	 * @return           the property value
	 */
	public  static Object getPropertyValue (Object obj, Method readMethod)
	{
		if (obj == null)
		{
			// A null bean returns the text "<null>", not null, so callers print it as a value.
			return "<null>";
		}

		Object ret = null;
		try
		{
			Object[] noArgs = new Object[0];
			ret = readMethod.invoke (obj, noArgs);
		}
	  	catch (Exception e)
		{
	  		// Errors are printed, not thrown, and the property then shows as null.
	  		System.out.println(BerkeleyUtil.msg("util.err.beanDebugger",e.toString()));
		}
		return ret;
	}

    /**
     * <p>setIndent.</p>
     * @param val the new indent
     */
    public static void setIndent(int val) {_indent = val;}

    /**
     * <p>getIndent.</p>
     * @return a int.
     */
    public static int getIndent() {return _indent;}

    /**
     * <p>addIndent.</p>
     * @param result the buffer to append to
     * @param indent number of blanks to append
     */
    public static void addIndent(StringBuffer result, int indent)
    {
		if (indent > 0)
		{
			// An indent longer than _spacing throws StringIndexOutOfBoundsException; deep
			// recursion adds 4 per level.
			result.append(_spacing.substring(0, indent));
		}
	}

	/**
	 * Most people like a little indenting of recursive calls, but if too deep
	 * you can really lose all sense of formatting.  So the next indent is
	 * usually 0, but can be changed through setIndent.  Anyway, this number
	 * is the next indent placed on the StringBuffer.
	 */
	static int _indent = 0;

	/**
	 * The objects being dumped by the calls in progress, by identity, so a back reference is not
	 * dumped again.
	 */
	static Map _dumping = new IdentityHashMap();

	/**
	 * _spacing is a run of blanks used to indent the bean dump.
	 */
	static String _spacing = "                                                                                                              ";

	// Platform line separator.
	static String _newLine = System.getProperty("line.separator");

}
