package com.talrero.caffeine.i18n;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.UTF16;
import com.ibm.icu.text.UnicodeSet;
import com.talrero.caffeine.utils.Pair;
import com.wm.g11n.ui.DEBUG;

import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;

/**
 * <p>This custom document is designed to validate input to ensure that
 * it contains only specific Unicode characters.</p>
 */
public class ValidatingDocument extends PlainDocument {
    
    // used for unicode normalization, filtering, sets:
    private UnicodeSet normalizeChars;
    private UnicodeSet ignoreChars;
    private UnicodeSet rejectChars;
    
    // listeners notified about validation errors detected by this document
    private Vector errorListeners = null;

    // used to format input string:
    /**
     * Indicates that the associated character is accepted.
     * @see Normalizer
     */
    static protected final int NORMALIZE_CHAR = 1;
    /**
     * Indicates that this operation will fail if any of the characters involved
     * in it has this status.
     */
    static protected final int REJECT_CHAR = 2;
    /**
     * Indicates that the associated character is ignored for the operation.
     */
    static protected final int IGNORE_CHAR= 4;
    
    // maximum document length:
    private int gLimit;
    
    // these are set by validateInputString:
    // whether the entered string contained invalid chars:
    private boolean gContainsInvalidCharacters;
    // the invalid chars in the entered string:
    private char[] gBadChars;
    
    private int IMECounter;
    
    private StringBuffer gBadCharCollection;
    
    /**
     * Static, so derived category sets are shared by every document instance; a set that is cached
     * is never copied, so changes made to it would affect every later caller.
     */
    private static Map cachedSets = new HashMap();
    /**
     * Constructor
     */
    public ValidatingDocument()
    {
        this(255); // default maximum document length
    }
    /**
     * Constructor
     * @param limit the maximum length of the document.
     */
    protected ValidatingDocument(int limit)
    {
        // set the max length of the document:
        if (limit > 0)
            gLimit = limit;
        else
            gLimit = 255;
        this.initializeSets();
        errorListeners = new Vector();
        IMECounter = 0;
        gBadCharCollection = new StringBuffer();
    }
    
    private UnicodeSet getNormalizeSet()
    {
       return normalizeChars; 
    }
    
    private UnicodeSet getRejectSet()
    {
        return rejectChars;
    }
    
    private UnicodeSet getIgnoreSet()
    {
        return ignoreChars;
    }
    
    protected void setNormalizeSet(UnicodeSet newSet)
    {
        this.normalizeChars = newSet;
    }
    
    protected void setRejectSet(UnicodeSet newSet)
    {
        this.rejectChars = newSet;
    }
    
    protected void setIgnoreSet(UnicodeSet newSet)
    {
        this.ignoreChars = newSet;
    }
    
    public void addErrorListener(DocumentValidationErrorListener listener)
    {
        errorListeners.add(listener);
    }
    
    void addChar(char c, int type)
    {
        
        switch (type)
        {
        case ValidatingDocument.NORMALIZE_CHAR:
            UnicodeSet normalizeSet = this.getNormalizeSet();
            normalizeSet.add(c);
            normalizeSet.compact();
        break;
            
        case ValidatingDocument.REJECT_CHAR:
            UnicodeSet rejectSet = this.getRejectSet();
            rejectSet.add(c);
            rejectSet.compact();
        break;
            
        case ValidatingDocument.IGNORE_CHAR:
            UnicodeSet ignoreSet = this.getIgnoreSet();
            ignoreSet.add(c);
            ignoreSet.compact();
        break;
            
        }
    }
    
    /**
     * Ranges with start after end are ignored. Unlike addChar, no compact() is done after a range
     * is added.
     */
    void addRange(char start, char end, int type)
    {
        if (start > end)
            return; 
        switch (type)
        {
        case ValidatingDocument.NORMALIZE_CHAR:
            UnicodeSet normalizeSet = this.getNormalizeSet();
            normalizeSet.add(start, end);
        break;
            
        case ValidatingDocument.REJECT_CHAR:
            UnicodeSet rejectSet = this.getRejectSet();
            rejectSet.add(start, end);
        break;
            
        case ValidatingDocument.IGNORE_CHAR:
            UnicodeSet ignoreSet = this.getIgnoreSet();
            ignoreSet.add(start, end);
        break;
            
        }
    }
    
    void removeChar(char c, int type)
    {
        switch (type)
        {
        case ValidatingDocument.NORMALIZE_CHAR:
            UnicodeSet normalizeSet = this.getNormalizeSet();
            normalizeSet.remove(c);
            normalizeSet.compact();
        break;
            
        case ValidatingDocument.REJECT_CHAR:
            UnicodeSet rejectSet = this.getRejectSet();
            rejectSet.remove(c);
            rejectSet.compact();
        break;
            
        case ValidatingDocument.IGNORE_CHAR:
            UnicodeSet ignoreSet = this.getIgnoreSet();
            ignoreSet.remove(c);
            ignoreSet.compact();
        break;
            
        }
    }
    
    void removeRange(char start, char end, int type)
    {
        if (start > end)
            return; 
        switch (type)
        {
        case ValidatingDocument.NORMALIZE_CHAR:
            UnicodeSet normalizeSet = this.getNormalizeSet();
            normalizeSet.remove(start, end);
        break;
            
        case ValidatingDocument.REJECT_CHAR:
            UnicodeSet rejectSet = this.getRejectSet();
            rejectSet.remove(start, end);
        break;
            
        case ValidatingDocument.IGNORE_CHAR:
            UnicodeSet ignoreSet = this.getIgnoreSet();
            ignoreSet.remove(start, end);
        break;
            
        }
    }
    
    /**
     * Building a category set scans about 1.1 million code points, so the result is cached per
     * (category, type) pair; type only picks which of the three sets receives the characters.
     */
    void addCharacterCategory(int category, int type)
    {
        // see if the set is already cached:
        if (this.isCategoryAndTypeCached(category, type))
        {
            UnicodeSet cachedSet = this.getCategoryAndTypeCachedSet(category, type);
            this.addAllInCachedSet(cachedSet, type);
            return; 
        }
        // set was not cached, create set and then cache it.
        UnicodeSet us = this.getUCharacterSet(category);
        this.addAllInCachedSet(us, type);
        this.cacheSet(category, type, us);
    }
    
    private UnicodeSet getUCharacterSet(int category)
    {
        UnicodeSet us = new UnicodeSet();
        // scan code points 0 .. 0x10FFFD
        for (int x = 0; x < 1114110; x++)
            {
                if (UCharacter.getType(x) == category)
                    us.add(x);
            }
        return us;
    }
    
    private void addAllInCachedSet(UnicodeSet us, int type)
    {
        switch (type)
        {
        case ValidatingDocument.NORMALIZE_CHAR:
            UnicodeSet normalizeSet = this.getNormalizeSet();
            normalizeSet.addAll(us);
            break;
            
        case ValidatingDocument.REJECT_CHAR:
            UnicodeSet rejectSet = this.getRejectSet();
            rejectSet.addAll(us);
            break;
            
        case ValidatingDocument.IGNORE_CHAR:
            UnicodeSet ignoreSet = this.getIgnoreSet();
            ignoreSet.addAll(us);
        break;
            
        }
    }
    
    private UnicodeSet getCategoryAndTypeCachedSet(int category, int type)
    {
        Pair key = this.getKey(category, type);
        return (UnicodeSet) cachedSets.get(key);
    }
    
    private boolean isCategoryAndTypeCached(int category, int type)
    {
        Pair categoryAndType = this.getKey(category, type);
        return cachedSets.containsKey(categoryAndType);
    }
    
    private Pair getKey(int category, int type)
    {
        Pair categoryAndType = new Pair(category, type);
        return categoryAndType;
    }
    
    /**
     * Private method to let us store already-derived <code>UnicodeSet</code>s
     * that will be used to avoid repeating UCharacter/UnicodeSet generation.
     * @param category the Unicode character category
     * @param type the type of set 
     * @param unicodeSet the set that we wish to cache
     */
    private void cacheSet(int category, int type, UnicodeSet unicodeSet)
    {
        Pair categoryAndType = this.getKey(category, type);
        cachedSets.put(categoryAndType, unicodeSet);
    }
    
        /**
         * Called to indicate that validation errors have occurred in
         * this text component. This implementation passes the illegal
         * characters to all registered listeners.
         */
    private void notifyErrorListeners(final String illegalChars)
        {
            for (int i=0; i < errorListeners.size(); i++) {
                DocumentValidationErrorListener listener =
                (DocumentValidationErrorListener)errorListeners.get(i);
                listener.displayValidationError(illegalChars);
            }  
        }
        
    private void initializeSets()
    {
        this.normalizeChars = new UnicodeSet();
        this.ignoreChars = new UnicodeSet();
        this.rejectChars = new UnicodeSet();
    }
    
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
    {
        //get current document length
        int currentLength = this.getLength();
        // The returned text is discarded; this call only throws BadLocationException for an
        // invalid range.
        this.getText(0,currentLength);

        if (str == null)
            return;
        
        try
        {
            // A null attr throws here and is handled by the catch below, which validates as an
            // ordinary insert.
            boolean imeActive = attr.isDefined(StyleConstants.ComposedTextAttribute);
            if (imeActive)
            {
                IMECounter++;
                super.insertString(offset, str, attr);
            }
            else
                {
                    handleValidation(str, currentLength, offset, attr);
                }
        }
        catch(NullPointerException ex)
        {
            //no attributes were given, e.g. when insertString is called
            //on the document directly without a text field.
            handleValidation(str, currentLength, offset, attr);
        }
    }
 
    private void handleValidation(String str, 
    int currentLength, int offset, AttributeSet attr) throws BadLocationException
    {
        String s = validateInputString(str);
        // IMECounter counts composed-text inserts that skipped validation; each validated insert
        // consumes one, and errors are only reported once the count reaches zero, so the bad
        // characters from a whole composition are reported together.
        if (IMECounter != 0)
        {    
            IMECounter--;
        }
        if (this.gContainsInvalidCharacters)
        {
            gBadCharCollection.append(new String(this.gBadChars));
            if (IMECounter == 0)
            {    
                Toolkit.getDefaultToolkit().beep();
                notifyErrorListeners(gBadCharCollection.toString());
                IMECounter = 0;
                gBadCharCollection = new StringBuffer();
            }
        }
        // check to see whether the length of the document might
        // be exceeded if we continue adding characters
        if (currentLength >= gLimit)
        {
            Toolkit.getDefaultToolkit().beep();
        }
        else
        {
            // all checks passed, so insert the string.
            if ((s.length() + currentLength > gLimit) && (s.length() > 1))
            {
                int available = gLimit - currentLength;
                s = s.substring(0, available);
                super.insertString(offset, s, attr);
            }
            else if (
                (s.length() + currentLength > gLimit) 
                )
            {
                Toolkit.getDefaultToolkit().beep();
            }
            else
            {
                super.insertString(offset, s, attr);
            }
        }
    }
    
    public String validateInputString(String str)
    {
        //Iterate over the NFKC-normalized input
        Normalizer nIter = new Normalizer(str,Normalizer.NFKC,0);
 
        //Create the string buffer
        StringBuffer buf = new StringBuffer();
        
        //see if the string has invalid characters
        gContainsInvalidCharacters = false;
        //the new invalid chars array:
        gBadChars = new char[Normalizer.normalize(str, Normalizer.NFKC).length()];
        // Counts rejected characters; gBadChars is sized to the NFKC-normalized length, so every
        // rejected character fits in the array.
        int charIter = 0;
            DEBUG.println(("processing " + str), 10);
     // Each pass works on NFKC-normalized characters, so compatibility forms are mapped before the
     // set checks; the checks run in a fixed order, so a character in both the reject set and the
     // normalize set is rejected. Characters in none of the three sets are kept. Kept values are
     // appended as whole code points, so a supplementary code point is stored as a surrogate
     // pair.
     for (int c = nIter.first(); c != Normalizer.DONE; c = nIter.next()) {
        DEBUG.println(("char is " + (char)c + " " + c), 10);
        DEBUG.println(("loc is " + nIter.getIndex()), 10);
        if (this.getRejectSet().contains(c))
           {
            gContainsInvalidCharacters = true;
            gBadChars[charIter] = (char)c;
            charIter++;
            DEBUG.println(("REJECT...."), 10);
            }
        else if (this.getNormalizeSet().contains(c))
            {
            UTF16.append(buf, c);
            DEBUG.println(("NORMALIZED...."), 10);
            }
        else if (this.getIgnoreSet().contains(c))
            {
            DEBUG.println(("IGNORED...."), 10);
            }
        else
            {
                UTF16.append(buf, c);
            DEBUG.println(("ACCEPTED NOT IN CAT...."), 10);
            }
        }
        return buf.toString();
    }
    
}
