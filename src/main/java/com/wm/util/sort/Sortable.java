package com.wm.util.sort;

/**
 * An object QuickSort can order: compares itself to another of its kind (negative, zero or
 * positive for before, same, after).
 */
public interface Sortable
{
    /**
     * The order must be consistent; QuickSort's scans rely on the pivot comparing as zero to
     * itself.
     */
    public int compareTo(Sortable other);
}
