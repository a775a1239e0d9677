/*
 * Stand-in for the maker's collection helpers: search a collection with a predicate closure.
 */
package com.zallador.util;

import com.zallador.lang.Closure;

import java.util.Collection;

public class CollectionExt {
	/** The first element the closure answers true for, or null. */
	public static <E> E find(Collection<E> coll, Closure<E, Boolean> pred) {
		if (coll == null) {
			return null;
		}
		for (E e : coll) {
			Boolean b = pred.invoke(e);
			if (b != null && b.booleanValue()) {
				return e;
			}
		}
		return null;
	}
}
