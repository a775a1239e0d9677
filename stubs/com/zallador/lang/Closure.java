/*
 * Stand-in for the maker's language helpers: a function object from A to R.
 */
package com.zallador.lang;

public abstract class Closure<A, R> {
	public abstract R invoke(A arg);
}
