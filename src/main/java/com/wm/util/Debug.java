package com.wm.util;

/**
 * Debug output of the client tools: messages up to the set level (0 to 10; "-debug n" on their
 * command line) go to the standard error, with their context.
 */
public class Debug
{
    /**
     * Volatile, so a level set in one thread is seen by the threads that log.
     */
    private static volatile int gLevel = 0;

    private Debug()
    {
    }

    public static int getLevel()
    {
        return gLevel;
    }

    public static void setLevel(int level)
    {
        gLevel = level;
    }

    /** Sets the level from its text; text that is not a number leaves it as it is. */
    public static void setLevel(String level)
    {
        if (level == null) {
            return;
        }
        try {
            // Negative values are kept; then no message prints unless its level is lower still.
            gLevel = Integer.parseInt(level.trim());
        } catch (NumberFormatException e) {
        }
    }

    public static void log(int level, String context, String message)
    {
        if (level <= gLevel) {
            // The context goes right before the message with no separator.
            System.err.println("[" + level + "] " + context + message);
        }
    }
}
