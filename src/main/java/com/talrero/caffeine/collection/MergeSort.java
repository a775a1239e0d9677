package com.talrero.caffeine.collection;

/**
 * A stable merge sort of an object array. Subclasses say how two elements compare by their
 * positions in the array being sorted.
 */
public abstract class MergeSort
{
	/**
	 * The array being sorted; set only while sort() runs.
	 */
	protected Object[] toSort;

	/**
	 * Scratch space of the same length as the array being sorted.
	 */
	protected Object[] swapSpace;

	/**
	 * Sorts the array in place.
	 */
	public void sort(Object[] array)
	{
		// With null or one element there is nothing to do, and compareElementsAt is never called.
		if (array != null && array.length > 1)
		{
			int maxLength = array.length;
			// Scratch space uses the same indices as the array, so merge copies position for
			// position.
			swapSpace = new Object[maxLength];
			toSort = array;
			mergeSort(0, maxLength - 1);
			// Both fields are dropped so the arrays are not held after sorting.
			swapSpace = null;
			toSort = null;
		}
	}

	/**
	 * Compares the elements at the two positions of the array being sorted: less than 0, 0 or
	 * greater than 0 as the first sorts before, with or after the second.
	 */
	public abstract int compareElementsAt(int beginLoc, int endLoc);

	protected void mergeSort(int begin, int end)
	{
		// A range of one element is already sorted.
		if (begin != end)
		{
			// mid rounds down. For 0 to 4 the halves are 0 to 2 and 3 to 4.
			int mid = (begin + end) / 2;
			mergeSort(begin, mid);
			mergeSort(mid + 1, end);
			merge(begin, mid, end);
		}
	}

	protected void merge(int begin, int middle, int end)
	{
		int firstHalf = begin;
		int secondHalf = middle + 1;
		int count = begin;
		while ((firstHalf <= middle) && (secondHalf <= end))
		{
			// Takes from the second half only when it sorts strictly first, so equal elements
			// keep their order.
			if (compareElementsAt(secondHalf, firstHalf) < 0)
				swapSpace[count++] = toSort[secondHalf++];
			else
				swapSpace[count++] = toSort[firstHalf++];
		}
		while (firstHalf <= middle)
			swapSpace[count++] = toSort[firstHalf++];
		while (secondHalf <= end)
			swapSpace[count++] = toSort[secondHalf++];
		// Only the merged range is copied back.
		for (count = begin; count <= end; count++)
			toSort[count] = swapSpace[count];
	}
}
