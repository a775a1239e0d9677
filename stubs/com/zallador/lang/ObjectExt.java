/*
 * Stand-in for the maker's language helpers: null-safe object comparison.
 */
package com.zallador.lang;

public class ObjectExt {
	public static boolean areEqual(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
