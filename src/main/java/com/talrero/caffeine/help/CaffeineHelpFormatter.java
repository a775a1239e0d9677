package com.talrero.caffeine.help;

/**
 * A class that implements this interface can return a URL as a String, given the 
 * URL alias String.  A URL alias String is a user-friendly identifier mapped 
 * to an actual URL. 
 * This interface is intended to be implemented by an class that
 * manages Application or plugin Help, such that this manager can be passed to
 * static methods or objects that are constructed independently of the need to
 * know where the Help system is located, but which need to ask the Help 
 * system for a (possibly relative) location of a Help file. 
 * 
 */
public interface CaffeineHelpFormatter
{
    /**
     * Given the String key to a URL, return the actual URL associated with that key as a String.
     */
    public String getURLStringFor(String keyToHelpURL);
}
