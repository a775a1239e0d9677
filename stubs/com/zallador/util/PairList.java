/*
 * Stand-in for the maker's collection helpers: an ordered list of pairs.
 */
package com.zallador.util;

import com.talrero.util.Pair;

import java.util.ArrayList;

public class PairList<A, B> extends ArrayList<Pair<A, B>> {
	private static final long serialVersionUID = 1L;

	public void add(A first, B second) {
		add(new Pair<A, B>(first, second));
	}
}
