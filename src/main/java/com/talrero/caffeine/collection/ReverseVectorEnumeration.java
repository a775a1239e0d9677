package com.talrero.caffeine.collection;

import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A reverse enumeration is like a normal enumeration, but it returns
 * the items in reverse order. ReverseVectorEnumeration enumerates
 * elements of a vector in reverse order, from the high index to
 * the low index.
 * 
 */
public class ReverseVectorEnumeration implements Enumeration
{
    /**
     * Creates an enumeration which enumerates vector elements
     * from last to first. Any further changes to the
     * source vector will result in undefined behavior.
     */
    public ReverseVectorEnumeration (Vector v)
    {
	vector = v;
	// Starts at the last index, so an empty vector gives -1 and the enumeration is empty from the
	// start.
	count = v.size() - 1;
    }

    /**
     * Does the enumeration have a next element?
     */
    public boolean hasMoreElements()
    {
	// Reads count without locking the vector, so a later nextElement can still throw if the vector
	// shrank.
	return count >= 0;
    }

    /**
     * Return the next element of the enumeration.
     */
    public Object nextElement()
    {
	synchronized (vector)
	{
	    // Also rejects an index the vector no longer holds, so shrinking the vector after
	    // construction is reported as no such element, not as an index error.
	    if (count < 0 ||
		count >= vector.size() )
	    {

	      String reason = CaffeineStrings.
                  formatError(CaffeineErrors.REVERSE_VECTOR_ENUM_ERROR);
		throw new NoSuchElementException(reason);
	    }

	    // The lock on the vector makes the size check and the read one step against other code
	    // that synchronizes on the same vector.
	    Object element = vector.elementAt(count);
	    count--;
	    return element;
	}
    }

    /*
     * The source Vector.
     */
    private Vector vector;

    /**
     * The next element to return.
     */
    private int count;
}
