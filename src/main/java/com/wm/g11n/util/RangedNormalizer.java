package com.wm.g11n.util;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UProperty;
import com.ibm.icu.text.Normalizer2;

import java.util.HashSet;
import java.util.Set;

/**
 * Unicode normalization by ranges of characters: the compatibility characters of the chosen
 * decomposition classes (compat, font, wide, narrow...) are replaced by what they stand for,
 * digits of every script can be folded to ASCII 0-9, and the result is then put in the chosen
 * normalization form (MODE_NFC or MODE_NFD; MODE_NONE leaves it).
 */
public class RangedNormalizer
{
    public static final int MODE_NONE = 0;
    public static final int MODE_NFC = 1;
    public static final int MODE_NFD = 2;

    private int mode = MODE_NONE;
    private boolean foldDigits = false;
    /**
     * Decomposition type values; while empty, no character is decomposed.
     */
    private final Set<Integer> compatClasses = new HashSet<Integer>();

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return mode;
    }

    public void setFoldDigits(boolean fold)
    {
        foldDigits = fold;
    }

    /**
     * Adds a decomposition class by its Unicode name ("compat", "font", "noBreak"...); an unknown
     * name is an IllegalArgumentException.
     */
    public void addCompatClassByName(String name)
    {
        compatClasses.add(Integer.valueOf(UCharacter.getPropertyValueEnum(UProperty.DECOMPOSITION_TYPE, name)));
    }

    public String normalize(String s)
    {
        if (s == null)
            return null;
        // NFKD is applied one code point at a time, only to the chosen classes: with "wide",
        // U+FF21 becomes "A".
        Normalizer2 nfkd = Normalizer2.getNFKDInstance();
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); )
        {
            int cp = s.codePointAt(i);
            // Steps by code point, so a surrogate pair is never split.
            i += Character.charCount(cp);
            int dt = UCharacter.getIntPropertyValue(cp, UProperty.DECOMPOSITION_TYPE);
            String part = compatClasses.contains(Integer.valueOf(dt))
                ? nfkd.normalize(new String(Character.toChars(cp)))
                : new String(Character.toChars(cp));
            // Folding runs on the decomposed text, so a digit a decomposition yields is folded
            // too.
            if (foldDigits)
                part = fold(part);
            b.append(part);
        }
        String r = b.toString();
        // Composition runs on the whole result, because pieces made per character may combine with
        // their neighbours.
        if (mode == MODE_NFC)
            return Normalizer2.getNFCInstance().normalize(r);
        if (mode == MODE_NFD)
            return Normalizer2.getNFDInstance().normalize(r);
        return r;
    }

    private static String fold(String s)
    {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); )
        {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // Only decimal digits fold: U+0663 becomes '3'; a superscript two is left as it is.
            int d = UCharacter.isDigit(cp) ? UCharacter.digit(cp, 10) : -1;
            if (d >= 0)
                b.append((char) ('0' + d));
            else
                b.appendCodePoint(cp);
        }
        return b.toString();
    }
}
