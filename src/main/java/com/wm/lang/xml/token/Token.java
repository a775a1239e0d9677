package com.wm.lang.xml.token;

import com.wm.util.Name;

/**
 * One unit of markup read by the {@link Tokenizer}: a tag with its name and attributes, a run of
 * text, a comment, a processing instruction, a CDATA section or a document type declaration.
 * Names keep the prefix as written; namespace resolution is left to the tree builder.
 */
public class Token
{
    public static final int START_TAG = 0;
    public static final int TEXT = 1;
    public static final int COMMENT = 2;
    public static final int PI = 3;
    public static final int END_TAG = 4;
    public static final int EMPTY_TAG = 5;
    public static final int CDATA = 6;
    public static final int DOCTYPE = 7;
    public static final int MARKUP_DECL = 8;

    /**
     * Package access: the tokenizer turns a START_TAG into an EMPTY_TAG when it meets "/>".
     */
    int type;

    /** The prefix of a tag name, null when there is none. */
    public Name prefix;
    /** The local name of a tag, the target of a processing instruction, the root name of a DOCTYPE. */
    public Name localName;
    /** Text, comment or CDATA content, processing instruction data, DOCTYPE internal subset. */
    public String text;
    /** DOCTYPE public and system ids. */
    public String publicId;
    public String systemId;
    /** Line the token starts on, for messages. */
    public int line;

    /**
     * Parallel arrays: attribute i is at index i in all three; only the first attrCount slots are
     * used.
     */
    Name[] attrPrefix = new Name[4];
    Name[] attrLocal = new Name[4];
    String[] attrValue = new String[4];
    int attrCount;

    public Token(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    /** The name as written, prefix:local. */
    public String getQualifiedName()
    {
        // Null for tokens without a name, such as text.
        if (localName == null) {
            return null;
        }
        return prefix == null ? localName.toString() : prefix + ":" + localName;
    }

    public int getAttributeCount()
    {
        return attrCount;
    }

    /**
     * i must be below getAttributeCount; slots past it are empty or outside the arrays.
     */
    public Name getAttributePrefix(int i)
    {
        return attrPrefix[i];
    }

    public Name getAttributeLocalName(int i)
    {
        return attrLocal[i];
    }

    public String getAttributeValue(int i)
    {
        return attrValue[i];
    }

    void addAttribute(Name p, Name l, String v)
    {
        // Full arrays double: adding a fifth attribute grows all three from 4 to 8.
        if (attrCount == attrLocal.length) {
            Name[] np = new Name[attrCount * 2];
            Name[] nl = new Name[attrCount * 2];
            String[] nv = new String[attrCount * 2];
            System.arraycopy(attrPrefix, 0, np, 0, attrCount);
            System.arraycopy(attrLocal, 0, nl, 0, attrCount);
            System.arraycopy(attrValue, 0, nv, 0, attrCount);
            attrPrefix = np;
            attrLocal = nl;
            attrValue = nv;
        }
        attrPrefix[attrCount] = p;
        attrLocal[attrCount] = l;
        attrValue[attrCount] = v;
        attrCount++;
    }

    public String toString()
    {
        switch (type) {
        case START_TAG: return "<" + getQualifiedName() + ">";
        case END_TAG: return "</" + getQualifiedName() + ">";
        case EMPTY_TAG: return "<" + getQualifiedName() + "/>";
        // Processing instruction data is never null from the tokenizer, so empty data prints as
        // "<?target ?>".
        case PI: return "<?" + localName + " " + text + "?>";
        default: return text;
        }
    }
}
