package com.wm.util.coder;

/**
 * An object that does not travel itself: a coder with a reference manager writes a reference to it,
 * and decoding that reference gives the object back on the side that keeps it.
 */
public interface RemoteReferenceCodable
{
}
