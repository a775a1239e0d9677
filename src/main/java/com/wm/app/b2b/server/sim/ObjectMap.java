/*
 * Gives a rough memory estimate for an object graph by walking it reflectively and counting
 * references, primitive fields, primitive array elements by type, and string lengths. get builds a
 * fresh map, sets the trace and nostrings flags, and fills it in one recursive pass; print then
 * reports the counts and a weighted byte total. The visited set stops the walk at objects already
 * seen, so shared objects and cycles are counted once.
 */
package com.wm.app.b2b.server.sim;

import com.wm.util.Name;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;

public class ObjectMap {
	
	int objectRefs = 0;
	int pints=0, plongs=0, pbooleans=0, pbytes=0, pchars=0, pshorts=0,
		pfloats=0, pdoubles=0,
		stringLen=0, stringCount=0;
	boolean trace=false, nostrings=false;
	
	/**
	 * HashSet compares with equals and hashCode, so two distinct but equal objects, such as equal
	 * strings, are counted only once.
	 */
	HashSet<Object> visited = new HashSet<Object>();
	
	/**
	 * The flags are set before fillFrom because the walk reads them as it goes.
	 */
	static ObjectMap get(Object o, boolean tr, boolean nost) {
		ObjectMap om = new ObjectMap();
		om.trace = tr;
		om.nostrings = nost;
		om.fillFrom(o);
		return om;
	}
	
	void fillFrom(Object o) {
		
		if (o == null)
			return;
		
		// Name objects, and everything reachable only through them, are left out of the counts.
		if (o instanceof Name)
			return;
		
		if (visited.contains(o))
			return;
		
		visited.add(o);

		Class c = o.getClass();
		// Arrays of primitives add their length to the matching counter, and their elements are
		// not visited.
		if (c.isArray() && !(o instanceof Object[])) {
			
			// array, however o is not an object obj!
			Class ovatype = c.getComponentType();
			if (ovatype == int.class)
				pints += ((int[])o).length;
			else if (ovatype == boolean.class) 
				pbooleans += ((boolean[])o).length;
			else if (ovatype == long.class)
				plongs += ((long[])o).length;
			else if (ovatype == byte.class)
				pbytes += ((byte[])o).length;
			else if (ovatype == char.class)
				pchars += ((char[])o).length;
			else if (ovatype == short.class)
				pshorts += ((short[])o).length;
			else if (ovatype == float.class)
				pfloats += ((float[])o).length;
			else if (ovatype == double.class)
				pdoubles += ((double[])o).length;
			
			return;
			
		} if (o instanceof String && ! nostrings) {
			stringLen += ((String)o).length();
			stringCount++;
			return;
			
		} else if (o instanceof Object[]) {
			
			Object[] oa = (Object[])o;
			int oasize = oa.length;
			// Every slot counts as a reference, including null ones, before each element is
			// visited.
			objectRefs += oasize;
			
			for (Object uhoh : oa)
				fillFrom(uhoh);
			return;
		}
		
		// Walks declared fields up the superclass chain, because getDeclaredFields omits inherited
		// ones; static fields are skipped so only per-instance data is counted.
		while (c != null) {
			
			Field[] fields = c.getDeclaredFields();
			for (Field f : fields) {
				// If making a field accessible fails, the failure is ignored; a read that then
				// fails is printed, and that field's value is not followed.
				try { f.setAccessible(true); } catch (RuntimeException e) { }
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				Class fc = f.getType();
				if (trace)
					System.out.println(f.getName() + " prim/array=" + fc.isPrimitive() + "/" + fc.isArray() + " " + fc);
				
				if (fc.isPrimitive() == false) {

					// Each non-primitive field counts as one reference whether or not it is null;
					// only non-null values are followed.
					objectRefs += 1;
					Object ov = null;
					try {
						ov = f.get(o);
					} catch (Exception e) {System.out.println("oops -- access execption on: " + o + " field: " + f); }
					if (ov != null)
						fillFrom(ov);
					continue;
				}
				
				if (fc == int.class)
					pints++;
				else if (fc == boolean.class)
					pbooleans++;
				else if (fc == long.class)
					plongs++;
				else if (fc == byte.class)
					pbytes++;
				else if (fc == char.class)
					pchars++;
				else if (fc == short.class)
					pshorts++;
				else if (fc == float.class)
					pfloats++;
				else if (fc == double.class)
					pdoubles++;
			}
			
			c = c.getSuperclass();
		
		}
	}
	
	void print() {
		
		System.out.println("-- Object refs: " + objectRefs);
		System.out.println("ints: " + pints);
		System.out.println("booleans: " + pbooleans);
		System.out.println("longs: " + plongs);
		System.out.println("chars: " + pchars);
		System.out.println("shorts: " + pshorts);
		System.out.println("bytes: " + pbytes);
		System.out.println("floats: " + pfloats);
		System.out.println("doubles: " + pdoubles);
		System.out.println("total String len: " + stringLen + ", count: " + stringCount);
		
		// Example: 10 refs, 2 ints, 1 long and a 5-character string give (10+2)*4 + 1*8 + 5 = 61.
		int guess = (objectRefs + pints + pfloats)*4 + (plongs + pdoubles)*8 + (pchars + pshorts)*2 + pbytes + pbooleans + stringLen;
		// The weights are 4 bytes for references, ints and floats, 8 for longs and doubles, 2 for
		// chars and shorts, and 1 for bytes, booleans and each string character; no object headers
		// are added.
		System.out.println("Total --> guesstimate <-- for a 32bit JVM: " + guess);
		
	}
}
