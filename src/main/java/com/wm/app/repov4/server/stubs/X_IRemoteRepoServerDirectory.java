/*
 * Lists the argument keys of the remote methods of IRemoteRepoServerDirectory. Unlike the other
 * key tables, every key here is positional, argk0 up to argk2. The number of keys in an array is
 * therefore the number of arguments its method sends, and the same key name holds the first,
 * second or third argument of every method.
 */
package com.wm.app.repov4.server.stubs;

/**
 * The keys under which the arguments of the remote methods of IRemoteRepoServerDirectory travel,
 * by method.
 */
public final class X_IRemoteRepoServerDirectory
{
    /**
     * The private constructor keeps this a holder of static arrays only.
     */
    private X_IRemoteRepoServerDirectory()
    {
    }

    /**
     * getValue0 sends one argument while getValueReference21 sends two, so the two cannot share a
     * key list even though their names are alike.
     */
    public static final String[] getValue0_args = { "argk0" };
    public static final String[] get1_args = { "argk0", "argk1" };
    public static final String[] next2_args = { "argk0" };
    public static final String[] containsKey4_args = { "argk0", "argk1" };
    public static final String[] getKey5_args = { "argk0" };
    public static final String[] delete6_args = { "argk0", "argk1" };
    /**
     * insert7, rename9, update10, createLink14, getAsVersion31 and getAsRelativeVersion32 are the
     * only methods here with three keys. Every other method has one or two.
     */
    public static final String[] insert7_args = { "argk0", "argk1", "argk2" };
    public static final String[] createDirectory8_args = { "argk0", "argk1" };
    public static final String[] rename9_args = { "argk0", "argk1", "argk2" };
    public static final String[] update10_args = { "argk0", "argk1", "argk2" };
    public static final String[] createDirectories11_args = { "argk0", "argk1" };
    public static final String[] createData12_args = { "argk0", "argk1" };
    public static final String[] createQueue13_args = { "argk0", "argk1" };
    public static final String[] createLink14_args = { "argk0", "argk1", "argk2" };
    public static final String[] deleteLink15_args = { "argk0", "argk1" };
    public static final String[] isLink16_args = { "argk0", "argk1" };
    public static final String[] getDirectory17_args = { "argk0", "argk1" };
    public static final String[] getAllDirectories18_args = { "argk0" };
    public static final String[] getAllContainers19_args = { "argk0" };
    public static final String[] getQueue20_args = { "argk0", "argk1" };
    public static final String[] getValueReference21_args = { "argk0", "argk1" };
    public static final String[] getAllEntryKeys22_args = { "argk0" };
    public static final String[] getAllEntryElements23_args = { "argk0" };
    public static final String[] hasMoreData24_args = { "argk0" };
    /**
     * The version methods from incrementVersion27 to deleteOldestVersion33 take two keys, except
     * getAsVersion31 and getAsRelativeVersion32, which take a third.
     */
    public static final String[] incrementVersion27_args = { "argk0", "argk1" };
    public static final String[] getVersion28_args = { "argk0", "argk1" };
    public static final String[] getCurrentVersion29_args = { "argk0", "argk1" };
    public static final String[] getOldestVersion30_args = { "argk0", "argk1" };
    public static final String[] getAsVersion31_args = { "argk0", "argk1", "argk2" };
    public static final String[] getAsRelativeVersion32_args = { "argk0", "argk1", "argk2" };
    public static final String[] deleteOldestVersion33_args = { "argk0", "argk1" };
}
