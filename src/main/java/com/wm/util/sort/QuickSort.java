package com.wm.util.sort;

/**
 * Sorts arrays in place (quicksort) and returns them, for chaining.
 */
public class QuickSort
{
    private QuickSort()
    {
    }

    /**
     * Null is returned as null. Elements must not be null, since compareTo is called on them.
     */
    public static Sortable[] sort(Sortable[] a)
    {
        if (a != null) {
            sort(a, 0, a.length - 1);
        }
        return a;
    }

    /** Strings in their natural (case sensitive) order. */
    public static String[] sort(String[] a)
    {
        if (a != null) {
            sortStrings(a, 0, a.length - 1);
        }
        return a;
    }

    private static void sort(Sortable[] a, int lo, int hi)
    {
        while (lo < hi) {
            // >>> 1 gives the right midpoint even when lo + hi overflows int.
            Sortable pivot = a[(lo + hi) >>> 1];
            int i = lo, j = hi;
            // Both scans stop at the pivot value, so i and j stay within lo..hi.
            while (i <= j) {
                while (a[i].compareTo(pivot) < 0) i++;
                while (a[j].compareTo(pivot) > 0) j--;
                if (i <= j) {
                    Sortable t = a[i]; a[i] = a[j]; a[j] = t;
                    i++; j--;
                }
            }
            // Recurses into the smaller part and loops on the larger, so the stack depth stays
            // logarithmic: about 20 frames for a million elements.
            if (j - lo < hi - i) {
                sort(a, lo, j);
                lo = i;
            } else {
                sort(a, i, hi);
                hi = j;
            }
        }
    }

    private static void sortStrings(String[] a, int lo, int hi)
    {
        while (lo < hi) {
            // Same scheme as the Sortable sort, with String.compareTo, which orders by UTF-16 code
            // unit.
            String pivot = a[(lo + hi) >>> 1];
            int i = lo, j = hi;
            while (i <= j) {
                while (a[i].compareTo(pivot) < 0) i++;
                while (a[j].compareTo(pivot) > 0) j--;
                if (i <= j) {
                    String t = a[i]; a[i] = a[j]; a[j] = t;
                    i++; j--;
                }
            }
            if (j - lo < hi - i) {
                sortStrings(a, lo, j);
                lo = i;
            } else {
                sortStrings(a, i, hi);
                hi = j;
            }
        }
    }
}
