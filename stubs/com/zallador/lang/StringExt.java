/*
 * Stand-in for the maker's language helpers: string tests.
 */
package com.zallador.lang;

public class StringExt {
	/** True for null or a string of length 0. */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
