package com.talrero.caffeine.obsolete;

import java.util.Vector;

public class WizQueue {

    private Vector gElements;
    private int    gPos;


    public WizQueue() {
	gElements = new Vector();
	// -1 means empty; pushNext moves the position to 0.
	gPos = -1;
    } // WizQueue


    public void pushNext(WizQueuePair wizQueuePair) {

	// Get rid of forward elements
	//
	int size = gElements.size();
	// Forward history is dropped, like a browser after navigating from a back position.
	for (int i=size-1; i>gPos; i--)
	    gElements.removeElementAt(i);

	// Push into vector, at end
	//
	gElements.insertElementAt(wizQueuePair, 1+gPos);
	// The position always points at the last pushed pair.
	gPos++; //position is now here

    } // pushNext


    public WizQueuePair moveToPrevious() {

	if (!canMovePrevious())
	    return null;
    
	// move it back one spot
	return (WizQueuePair)gElements.elementAt(--gPos);


    } // moveToPrevious


    public WizQueuePair moveToNext() {

	if (!canMoveNext())
	    return null;
    
	// Returned result moves right one spot
	return (WizQueuePair)gElements.elementAt(++gPos);

    } // moveToNext


    public boolean canMovePrevious() {

	// If on the first thingy, can't move back
	if (gPos < 1)
	    return false;
    
	return true;

    } // canMovePrevious


    public boolean canMoveNext() {

	if (gPos + 1 < gElements.size())
	    return true;
    
	return false;

    } // canMoveNext


} // WizQueue
