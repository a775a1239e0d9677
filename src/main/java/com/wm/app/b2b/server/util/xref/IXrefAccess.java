package com.wm.app.b2b.server.util.xref;

/**
 * The cross-reference store: for an application and an object kind, which native id goes with
 * which canonical key, and whether the latch of a canonical key is closed.
 */
public interface IXrefAccess
{
    /**
     * LatchException extends XRefException, so a handler for XRefException also catches the latch
     * failures.
     */
    void shutdown() throws XRefException;

    /**
     * Looks up the key by application, native id and object kind.
     */
    String getCanonicalKey(String appId, String nativeId, String objId) throws XRefException;

    /** Maps the native id to the canonical key (a new one when none is given); returns the key. */
    String createXReference(String appId, String nativeId, String canonicalKey, String objId) throws XRefException;

    void deleteXReference(String appId, String canonicalKey, String objId) throws XRefException;

    String getNativeId(String appId, String canonicalKey, String objId) throws XRefException;

    /**
     * Note the argument order: the canonical key comes before the native id, unlike
     * createXReference. Here the key is given by the caller.
     */
    void insertXReference(String appId, String canonicalKey, String nativeId, String objId) throws XRefException;

    void openLatch(String appId, String canonicalKey, String objId) throws LatchException;

    void closeLatch(String appId, String canonicalKey, String objId) throws LatchException;

    /**
     * Sets the latch to either state in one call; latchClosed true means closed.
     */
    void setLatch(String appId, String canonicalKey, String objId, boolean latchClosed) throws LatchException;

    /** "Y" when closed, "N" when open or unknown. */
    String isLatchClosed(String appId, String canonicalKey, String objId) throws LatchException;

    /** Removes every record of the object kind. */
    void deleteRecords(String objId) throws XRefException;
}
