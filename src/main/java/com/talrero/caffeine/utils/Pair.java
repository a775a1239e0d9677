package com.talrero.caffeine.utils;

/**
 * A simple class that holds two Objects, one's expected to be associated
 * with something else (purposely kept vague so that it can be used in many
 * scenarios but at the same time keeping a portable class for the needs of
 * many classes).
 *
 */
public class Pair {
    private Object _first = null;
    private Object _second = null;

    public Pair() {
        this(null, null);
    }

    public Pair(Object first, Object second) {
        _first = first;
        _second = second;
    }

    /**
     * Primitive arguments are boxed, so equals compares them by value against Integer or Boolean
     * seconds.
     */
    public Pair(Object first, int second) {
        _first = first;
        _second = new Integer(second);
    }

    public Pair(int first, int second) {
        _first = new Integer(first);
        _second = new Integer(second);
    }

    public Pair(Object first, boolean second) {
        _first = first;
        _second = new Boolean(second);
    }

    public Object getFirst() {
        return (_first);
    }

    public Object getSecond() {
        return (_second);
    }

    public void setFirst(Object first) {
        _first = first;
    }

    public void setSecond(Object second) {
        _second = second;
    }

    public String toString() {
        return _first + " <=> " + _second;
    }

    /**
     * Null-safe on both fields; two Pairs of nulls are equal.
     */
    public boolean equals(Object obj) {
        Pair pr = (obj instanceof Pair) ? (Pair) obj : null;
        return (this == pr ||
                pr != null &&
                        (_first == null ? pr._first == null : _first.equals(pr._first)) &&
                        (_second == null ? pr._second == null : _second.equals(pr._second)));
    }

    /**
     * Consistent with equals: both fields feed the hash, null counting as 0.
     */
    public int hashCode() {
        int result = _first != null ?
                _first.hashCode() : 0;
        result = 29 * result + (_second != null ?
                _second.hashCode() : 0);
        return result;
    }
}
