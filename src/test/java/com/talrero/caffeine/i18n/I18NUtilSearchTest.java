/*
 * Checks I18NUtil's collator-based indexOf, lastIndexOf and case-insensitive replace, plus the
 * formatting of one error message, under Locale.US so the collation rules don't depend on the
 * machine. Class setup checks for a display and swaps the default locale, and teardown puts the
 * old one back.
 */
package com.talrero.caffeine.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.text.Collator;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The locale-aware text search and replace of I18NUtil. The class loads its UI locale elements,
 * which measure the screen, so it runs only where there is a display.
 */
public class I18NUtilSearchTest {

    private static Locale savedLocale;

    @BeforeClass
    public static void needsDisplayAndUSLocale() {
        if (System.getenv("DISPLAY") != null) {
            System.setProperty("java.awt.headless", "false");
        }
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // The locale is saved only after the assumption passes. When the class is skipped,
        // savedLocale stays null and restoreLocale leaves the default alone.
        savedLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @AfterClass
    public static void restoreLocale() {
        if (savedLocale != null) {
            Locale.setDefault(savedLocale);
        }
    }

    @Test
    public void searchFollowsTheCollatorStrength() {
        String source = "G'day everyo everyo";
        // SECONDARY strength ignores case, so EVER matches "ever" at 6, the length of "G'day ".
        // TERTIARY counts case, so there is no match. The last match starts at 13, which is 6 plus
        // the 7 characters of "everyo ".
        assertEquals(6, I18NUtil.indexOf(source, "EVER", Collator.SECONDARY));
        assertEquals(-1, I18NUtil.indexOf(source, "EVER", Collator.TERTIARY));
        assertEquals(13, I18NUtil.lastIndexOf(source, "ever", Collator.SECONDARY));
        // At secondary strength ß collates like "ss", so "heißen" matches "heissen" at index 4.
        assertEquals(4, I18NUtil.indexOf("Wie heißen Sie?", "heissen", Collator.SECONDARY));
    }

    @Test
    public void aFailedPartialMatchIsRetriedAndATruncatedOneIsNotAMatch() {
        // From index 0, "a" matches and then "a" against "b" fails. The search retries from 1,
        // where "ab" matches.
        assertEquals(1, I18NUtil.indexOf("aab", "ab", Collator.TERTIARY));
        // The text ends after "ab", a partial match of "abc", so the result is -1.
        assertEquals(-1, I18NUtil.indexOf("xab", "abc", Collator.TERTIARY));
        assertEquals(-1, I18NUtil.lastIndexOf("abc", "d"));
    }

    @Test(timeout = 10000)
    public void aLongerFailedPartialMatchIsRetriedInsideAndAnExpandedCharacterDoesNotHang() {
        assertEquals(1, I18NUtil.indexOf("aaab", "aab", Collator.TERTIARY));
        // The 10000 ms timeout turns a search that never ends into a failure. ß at index 0
        // expands, and no match is expected.
        assertEquals(-1, I18NUtil.indexOf("\u00dfa", "sa", Collator.SECONDARY));
    }

    @Test
    public void anErrorMessageShowsTheFileNameItIsGiven() {
        String message = CaffeineStrings.formatError(CaffeineErrors.COULDNT_CREATE_FILE, "notes.txt");
        assertTrue(message, message.indexOf("'notes.txt'") >= 0);
    }

    @Test
    public void replaceIgnoresCaseAndReplacesTheFirstMatchOnly() {
        // Only the first "ever" is replaced. The second is left as it was.
        assertEquals("G'day noelseyo everyo", I18NUtil.replaceCaseInsensitive("G'day everyo everyo", "EVER", "noelse"));
        assertEquals("unchanged", I18NUtil.replaceCaseInsensitive("unchanged", "xyz", "noelse"));
    }
}
