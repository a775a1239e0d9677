/*
 * Lists the argument keys of the remote methods of IRemoteRepoServerSharedCursor, keyed by role
 * rather than position. Most methods send "keys" first. Where a name appears twice, the suffix
 * keeps the forms apart: one takes "keys", and the other takes "startKey" and "endKey".
 */
package com.wm.app.repov4.server.stubs;

/**
 * The keys under which the arguments of the remote methods of IRemoteRepoServerSharedCursor travel,
 * by method.
 */
public final class X_IRemoteRepoServerSharedCursor
{
    /**
     * The private constructor keeps this a holder of static arrays only.
     */
    private X_IRemoteRepoServerSharedCursor()
    {
    }

    public static final String[] getValue0_args = { "keys" };
    public static final String[] next1_args = { "keys" };
    /**
     * next1 and next2 name the same method in two forms, and the same split holds for
     * previous5/previous6, first10/first11 and last19/last20.
     */
    public static final String[] next2_args = { "startKey", "endKey" };
    public static final String[] getKey4_args = { "keys" };
    public static final String[] previous5_args = { "keys" };
    public static final String[] previous6_args = { "startKey", "endKey" };
    public static final String[] delete7_args = { "keys" };
    public static final String[] setValue8_args = { "keys", "value" };
    /**
     * The insert methods put "key" after "keys", and only the value forms add "value" as the third
     * key.
     */
    public static final String[] insertAfter9_args = { "keys", "key", "value" };
    public static final String[] first10_args = { "keys" };
    public static final String[] first11_args = { "startKey", "endKey" };
    public static final String[] getValueReference13_args = { "keys" };
    public static final String[] hasMoreData14_args = { "keys" };
    public static final String[] home15_args = { "keys" };
    public static final String[] insertBefore16_args = { "keys", "key", "value" };
    public static final String[] insertDataAfter17_args = { "keys", "key" };
    public static final String[] insertDataBefore18_args = { "keys", "key" };
    public static final String[] last19_args = { "startKey", "endKey" };
    public static final String[] last20_args = { "keys" };
    public static final String[] setKey21_args = { "keys", "key" };
}
