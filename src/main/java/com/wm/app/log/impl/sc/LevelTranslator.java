package com.wm.app.log.impl.sc;

import org.apache.log4j.Level;

/**
 * Turns the server's numeric log levels (0 critical, 1 error, 2 warning, 3 info, 4 and up the
 * debug levels; below 0 nothing) into log4j levels and back.
 */
public class LevelTranslator
{
    private LevelTranslator()
    {
    }

    public static Level findLog4jLevel(int level)
    {
        if (level < 0) {
            return Level.OFF;
        }
        // Every level from 4 up maps to DEBUG, so a round trip loses the debug detail: 7 goes to
        // DEBUG and back to 4.
        switch (level) {
        case 0:  return Level.FATAL;
        case 1:  return Level.ERROR;
        case 2:  return Level.WARN;
        case 3:  return Level.INFO;
        default: return Level.DEBUG;
        }
    }

    public static int findLevel(Level level)
    {
        // Null and OFF give -1. Levels falling between the thresholds round toward the less severe
        // one, and DEBUG, TRACE and ALL all give 4.
        if (level == null || level.isGreaterOrEqual(Level.OFF)) {
            return -1;
        }
        if (level.isGreaterOrEqual(Level.FATAL)) return 0;
        if (level.isGreaterOrEqual(Level.ERROR)) return 1;
        if (level.isGreaterOrEqual(Level.WARN))  return 2;
        if (level.isGreaterOrEqual(Level.INFO))  return 3;
        return 4;
    }
}
