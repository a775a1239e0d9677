package com.wm.util.text;

/**
 * Text helpers for console output: padding, and colouring with ANSI escape sequences (an
 * attribute such as NORMAL or BOLD and a colour such as RED).
 */
public class Strings
{
    public static final String NORMAL = "0";
    public static final String BOLD   = "1";

    public static final String BLACK  = "30";
    public static final String RED    = "31";
    public static final String GREEN  = "32";
    public static final String YELLOW = "33";
    public static final String BLUE   = "34";
    public static final String WHITE  = "37";

    private static final String ESC = "\u001b[";
    private static final String RESET = ESC + "0m";

    private Strings()
    {
    }

    /** The character repeated count times. */
    public static String pad(char c, int count)
    {
        StringBuffer sb = new StringBuffer(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** The text in the colour with the attribute, and the terminal reset after it. */
    public static String color(Object text, String attribute, String color)
    {
        return ESC + attribute + ";" + color + "m" + text + RESET;
    }

    public static String red(String s)    { return color(s, NORMAL, RED); }
    public static String RED(String s)    { return color(s, BOLD, RED); }
    public static String yellow(String s) { return color(s, NORMAL, YELLOW); }
    public static String YELLOW(String s) { return color(s, BOLD, YELLOW); }
    public static String blue(String s)   { return color(s, NORMAL, BLUE); }
}
