/*
 * Walks one string with a single cursor, pos, that each reader method moves past what it consumed.
 * nextToken looks at the characters at pos to choose a reader, which returns one Token and leaves
 * pos on the first character after it. Text and quoted attribute values pass through
 * appendReference, which resolves character references and entities from the shared EntityTable,
 * and expands declared entities through expand up to a nesting limit. The xml flag decides, at
 * each check, whether bad markup throws a TokenException carrying the current line or is stepped
 * over.
 */
package com.wm.lang.xml.token;

import com.wm.util.Name;

/**
 * Reads markup text into {@link Token}s, one at a time. In XML mode malformed markup and
 * undeclared entities are errors; in HTML mode they are read as well as they can be: unquoted and
 * valueless attributes are accepted, and a stray '&amp;' or '&lt;' is kept as text.
 */
public class Tokenizer
{
    private final String in;
    private final int len;
    private int pos;
    private final EntityTable entities;
    private final boolean xml;

    public Tokenizer(String in, EntityTable entities, boolean xml)
    {
        // A null input reads as empty, so the first nextToken returns null.
        this.in = in == null ? "" : in;
        this.len = this.in.length();
        // Without a table only the five predefined entities resolve.
        this.entities = entities == null ? new EntityTable() : entities;
        this.xml = xml;
        // a byte order mark decoded into the text is not content
        if (len > 0 && this.in.charAt(0) == '\uFEFF') {
            pos = 1;
        }
    }

    public EntityTable getEntityTable()
    {
        return entities;
    }

    public boolean isXml()
    {
        return xml;
    }

    /** The line the reader is on, counted from 1. */
    public int getLine()
    {
        // Recounts newlines from the start on each call, so its cost grows with pos; with pos at 0
        // it returns 1.
        int line = 1;
        for (int i = 0; i < pos && i < len; i++) {
            if (in.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /**
     * The next token, or null at the end of the input.
     */
    public Token nextToken() throws TokenException
    {
        if (pos >= len) {
            return null;
        }
        int start = pos;
        // In HTML mode a '<' that does not look like markup is text, so "a < b" comes back as one
        // TEXT token "a < b".
        if (in.charAt(pos) != '<' || (!xml && !looksLikeMarkup(pos))) {
            return readText();
        }
        // The specific "<!" forms must be tested before the general "<!" case, which would match
        // every one of them.
        if (in.startsWith("<?", pos)) {
            return readPI();
        }
        if (in.startsWith("<!--", pos)) {
            int end = in.indexOf("-->", pos + 4);
            if (end < 0) {
                throw error("Unterminated comment");
            }
            Token t = new Token(Token.COMMENT);
            // Keeps only what lies between the delimiters, so "<!--x-->" gives "x".
            t.text = in.substring(pos + 4, end);
            pos = end + 3;
            return t;
        }
        if (in.startsWith("<![CDATA[", pos)) {
            int end = in.indexOf("]]>", pos + 9);
            if (end < 0) {
                throw error("Unterminated CDATA section");
            }
            Token t = new Token(Token.CDATA);
            // CDATA content is taken as written; no references are resolved inside it.
            t.text = in.substring(pos + 9, end);
            pos = end + 3;
            return t;
        }
        if (in.startsWith("<!DOCTYPE", pos)) {
            return readDoctype();
        }
        if (in.startsWith("<!", pos)) {
            // Any other declaration, such as an ELEMENT declaration, is kept whole from '<'
            // through its closing '>'; start still equals pos here.
            int end = skipDeclaration(pos + 2);
            Token t = new Token(Token.MARKUP_DECL);
            t.text = in.substring(start, end);
            pos = end;
            return t;
        }
        if (in.startsWith("</", pos)) {
            pos += 2;
            Token t = new Token(Token.END_TAG);
            readTagName(t);
            skipSpace();
            if (pos >= len || in.charAt(pos) != '>') {
                if (xml) {
                    throw error("Expected '>' to close the end tag of " + t.getQualifiedName());
                }
                // With no '>' left, pos becomes len and the pos++ below leaves it at len + 1; the
                // pos >= len test at the top still ends the input.
                int gt = in.indexOf('>', pos);
                pos = gt < 0 ? len : gt;
            }
            pos++;
            return t;
        }
        // Any other '<' opens a start tag; in XML mode a '<' not followed by a name start makes
        // readTagName throw.
        return readStartTag();
    }

    private boolean looksLikeMarkup(int p)
    {
        // A '<' as the last character is text.
        if (p + 1 >= len) {
            return false;
        }
        char c = in.charAt(p + 1);
        return c == '!' || c == '?' || isNameStart(c)
            || (c == '/' && p + 2 < len && isNameStart(in.charAt(p + 2)));
    }

    private Token readText() throws TokenException
    {
        StringBuffer sb = new StringBuffer();
        while (pos < len) {
            char c = in.charAt(pos);
            // The loop always takes at least one character (nextToken sends only non-'<' starts,
            // or in HTML mode a '<' that is not markup), so a TEXT token is never empty and pos
            // always advances.
            if (c == '<' && (xml || looksLikeMarkup(pos))) {
                break;
            }
            if (c == '&') {
                appendReference(sb);
            } else {
                sb.append(c);
                pos++;
            }
        }
        Token t = new Token(Token.TEXT);
        t.text = sb.toString();
        return t;
    }

    /** Reads an entity or character reference at pos into sb. */
    private void appendReference(StringBuffer sb) throws TokenException
    {
        int semi = in.indexOf(';', pos);
        // A ';' more than 64 characters past the '&' does not count, so a lone '&' in long text is
        // not read as a reference reaching far ahead.
        int limit = Math.min(len, pos + 64);
        if (semi < 0 || semi > limit) {
            if (xml) {
                throw error("Unterminated entity reference");
            }
            sb.append('&');
            pos++;
            return;
        }
        String ref = in.substring(pos + 1, semi);
        String rep = null;
        // "#65" and "#x41" both give 'A'; a bad number or an out-of-range code point throws, is
        // caught, and is handled like an undeclared entity.
        if (ref.startsWith("#")) {
            try {
                int cp = ref.startsWith("#x") || ref.startsWith("#X")
                    ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                rep = new String(Character.toChars(cp));
            } catch (RuntimeException e) {
                rep = null;
            }
        } else {
            rep = entities.lookup(ref);
            // "amp" is skipped so that its replacement "&" is not read again as the start of a
            // reference.
            if (rep != null && rep.indexOf('&') >= 0 && !ref.equals("amp")) {
                // the replacement text of a declared entity is read again for its own references
                rep = expand(rep, 0);
            }
        }
        if (rep == null) {
            if (xml) {
                throw error("Undeclared entity or bad character reference '&" + ref + ";'");
            }
            // In HTML mode only the '&' is consumed, so "&copy;" stays in the text as written when
            // copy is undeclared.
            sb.append('&');
            pos++;
            return;
        }
        sb.append(rep);
        pos = semi + 1;
    }

    /**
     * Same resolution as appendReference, but over a replacement string and with no 64-character
     * limit on finding the ';'. depth grows by one per nested entity, so an entity whose text
     * refers to itself throws once nesting passes 16 levels instead of recursing forever.
     */
    private String expand(String text, int depth) throws TokenException
    {
        if (depth > 16) {
            throw error("Entity references nest too deep");
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ref = text.substring(i + 1, semi);
            String rep = null;
            if (ref.startsWith("#")) {
                try {
                    int cp = ref.startsWith("#x") || ref.startsWith("#X")
                        ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                    rep = new String(Character.toChars(cp));
                } catch (RuntimeException e) {
                    rep = null;
                }
            } else {
                rep = entities.lookup(ref);
                if (rep != null && rep.indexOf('&') >= 0 && !ref.equals("amp")) {
                    rep = expand(rep, depth + 1);
                }
            }
            if (rep == null) {
                if (xml) {
                    throw error("Undeclared entity '&" + ref + ";'");
                }
                // In HTML mode the unresolved '&' is kept and scanning resumes at the next
                // character.
                sb.append(c);
                i++;
                continue;
            }
            sb.append(rep);
            i = semi + 1;
        }
        return sb.toString();
    }

    private Token readPI() throws TokenException
    {
        pos += 2;
        int nameStart = pos;
        // The target is the run of name characters right after "<?"; for <?xml version="1.0"?> it
        // is "xml", and text becomes version="1.0".
        while (pos < len && isNameChar(in.charAt(pos))) {
            pos++;
        }
        if (pos == nameStart) {
            throw error("Processing instruction without a target");
        }
        Token t = new Token(Token.PI);
        t.localName = Name.create(in.substring(nameStart, pos));
        int end = in.indexOf("?>", pos);
        if (end < 0) {
            throw error("Unterminated processing instruction");
        }
        // Space can't pass end, because end points at '?'; for "<?pi ?>" or "<?pi?>" the text is
        // empty, while space before "?>" that follows other data stays in text.
        skipSpace();
        t.text = pos < end ? in.substring(pos, end) : "";
        pos = end + 2;
        return t;
    }

    private Token readDoctype() throws TokenException
    {
        pos += 9;
        skipSpace();
        Token t = new Token(Token.DOCTYPE);
        int nameStart = pos;
        while (pos < len && isNameChar(in.charAt(pos))) {
            pos++;
        }
        t.localName = Name.create(in.substring(nameStart, pos));
        skipSpace();
        // PUBLIC needs a quoted public id and may be followed by a system id, as in <!DOCTYPE a
        // PUBLIC "p" "s">; SYSTEM needs exactly one quoted id.
        if (in.startsWith("PUBLIC", pos)) {
            pos += 6;
            skipSpace();
            t.publicId = readQuoted();
            skipSpace();
            if (pos < len && (in.charAt(pos) == '"' || in.charAt(pos) == '\'')) {
                t.systemId = readQuoted();
            }
        } else if (in.startsWith("SYSTEM", pos)) {
            pos += 6;
            skipSpace();
            t.systemId = readQuoted();
        }
        skipSpace();
        // The internal subset ends at the first ']' outside comments and declarations;
        // declarations are stepped over with their quoted values, so a ']' inside an entity value
        // does not end it. The subset goes into text unparsed.
        if (pos < len && in.charAt(pos) == '[') {
            int subsetStart = pos + 1;
            int p = subsetStart;
            while (p < len && in.charAt(p) != ']') {
                char c = in.charAt(p);
                if (c == '<') {
                    if (in.startsWith("<!--", p)) {
                        int e = in.indexOf("-->", p + 4);
                        // An unterminated comment in the subset jumps to the end, and the check
                        // below then throws.
                        p = e < 0 ? len : e + 3;
                    } else {
                        p = skipDeclaration(p + 1);
                    }
                } else {
                    p++;
                }
            }
            if (p >= len) {
                throw error("Unterminated DOCTYPE internal subset");
            }
            t.text = in.substring(subsetStart, p);
            pos = p + 1;
            skipSpace();
        }
        if (pos >= len || in.charAt(pos) != '>') {
            throw error("Expected '>' to close DOCTYPE");
        }
        pos++;
        return t;
    }

    /** Returns the position after the '>' that closes a declaration starting at p. */
    private int skipDeclaration(int p) throws TokenException
    {
        while (p < len) {
            char c = in.charAt(p);
            if (c == '"' || c == '\'') {
                int e = in.indexOf(c, p + 1);
                if (e < 0) {
                    break;
                }
                p = e + 1;
            } else if (c == '>') {
                return p + 1;
            } else {
                p++;
            }
        }
        // pos is set first so that the error reports the line where scanning stopped.
        pos = p;
        throw error("Unterminated markup declaration");
    }

    /**
     * Either quote kind opens the string and only the same kind closes it; no references are
     * resolved inside.
     */
    private String readQuoted() throws TokenException
    {
        if (pos >= len) {
            throw error("Expected a quoted string");
        }
        char q = in.charAt(pos);
        if (q != '"' && q != '\'') {
            throw error("Expected a quoted string");
        }
        int e = in.indexOf(q, pos + 1);
        if (e < 0) {
            throw error("Unterminated quoted string");
        }
        String s = in.substring(pos + 1, e);
        pos = e + 1;
        return s;
    }

    private Token readStartTag() throws TokenException
    {
        pos++;
        Token t = new Token(Token.START_TAG);
        readTagName(t);
        while (true) {
            // Whether space came before the attribute matters in XML mode, where <a x="1"y="2"> is
            // rejected.
            boolean space = skipSpace();
            if (pos >= len) {
                throw error("Unterminated start tag " + t.getQualifiedName());
            }
            char c = in.charAt(pos);
            if (c == '>') {
                pos++;
                return t;
            }
            if (c == '/' && pos + 1 < len && in.charAt(pos + 1) == '>') {
                pos += 2;
                // "/>" turns the token into an empty tag; the token is built as a start tag until
                // this point.
                t.type = Token.EMPTY_TAG;
                return t;
            }
            if (xml && !space) {
                throw error("Expected white space before an attribute in " + t.getQualifiedName());
            }
            int nameStart = pos;
            while (pos < len && isNameChar(in.charAt(pos))) {
                pos++;
            }
            if (pos == nameStart) {
                if (xml) {
                    throw error("Bad character '" + c + "' in start tag " + t.getQualifiedName());
                }
                // In HTML mode a character that can't start an attribute name, such as a stray
                // quote, is skipped one at a time.
                pos++;
                continue;
            }
            String qn = in.substring(nameStart, pos);
            skipSpace();
            String value;
            if (pos < len && in.charAt(pos) == '=') {
                pos++;
                skipSpace();
                value = readAttributeValue();
            } else {
                if (xml) {
                    throw error("Attribute " + qn + " has no value");
                }
                // In HTML mode a valueless attribute takes its own name as its value, so <input
                // checked> gives checked="checked".
                value = qn;
            }
            int colon = qn.indexOf(':');
            // Only a colon after the first character splits the name: ":a" keeps ":a" as the local
            // name with no prefix, and "a:b:c" gives prefix "a" and local name "b:c".
            Name p = colon > 0 ? Name.create(qn.substring(0, colon)) : null;
            Name l = Name.create(colon > 0 ? qn.substring(colon + 1) : qn);
            if (xml) {
                for (int i = 0; i < t.attrCount; i++) {
                    // Checked only in XML mode, by identity of the Name objects for the prefix and
                    // local name as written, before any namespace resolution. Each new attribute
                    // is compared with all earlier ones.
                    if (t.attrLocal[i] == l && t.attrPrefix[i] == p) {
                        throw error("Attribute " + qn + " appears twice in " + t.getQualifiedName());
                    }
                }
            }
            t.addAttribute(p, l, value);
        }
    }

    private String readAttributeValue() throws TokenException
    {
        if (pos >= len) {
            throw error("Expected an attribute value");
        }
        char q = in.charAt(pos);
        if (q != '"' && q != '\'') {
            if (xml) {
                throw error("Attribute values must be quoted");
            }
            // An unquoted HTML value ends at white space or '>' and has no references resolved, so
            // <a href=x/> gives the value "x/" and a plain start tag, not an empty one.
            int s = pos;
            while (pos < len && !Character.isWhitespace(in.charAt(pos)) && in.charAt(pos) != '>') {
                pos++;
            }
            return in.substring(s, pos);
        }
        pos++;
        StringBuffer sb = new StringBuffer();
        while (true) {
            if (pos >= len) {
                throw error("Unterminated attribute value");
            }
            char c = in.charAt(pos);
            if (c == q) {
                pos++;
                return sb.toString();
            }
            // A raw '<' is kept in HTML mode.
            if (c == '<' && xml) {
                throw error("'<' in an attribute value");
            }
            if (c == '&') {
                appendReference(sb);
            } else {
                // attribute value normalization: white space characters become spaces
                sb.append(xml && (c == '\n' || c == '\r' || c == '\t') ? ' ' : c);
                pos++;
            }
        }
    }

    private void readTagName(Token t) throws TokenException
    {
        int s = pos;
        while (pos < len && isNameChar(in.charAt(pos))) {
            pos++;
        }
        // pos == s is tested first so that charAt never runs at the end of the input. In HTML mode
        // nextToken only reaches here after a name start, so this throws in practice only in XML
        // mode.
        if (pos == s || !isNameStart(in.charAt(s))) {
            throw error("Expected an element name");
        }
        String qn = in.substring(s, pos);
        int colon = qn.indexOf(':');
        // Same split rule as attribute names: only a colon after the first character marks a
        // prefix.
        if (colon > 0) {
            t.prefix = Name.create(qn.substring(0, colon));
            t.localName = Name.create(qn.substring(colon + 1));
        } else {
            t.localName = Name.create(qn);
        }
    }

    private boolean skipSpace()
    {
        int s = pos;
        while (pos < len && Character.isWhitespace(in.charAt(pos))) {
            pos++;
        }
        // Reports whether any space was skipped, which readStartTag needs for its XML check.
        return pos > s;
    }

    static boolean isNameStart(char c)
    {
        // Digits, '-' and '.' may appear in a name but not start one.
        return Character.isLetter(c) || c == '_' || c == ':';
    }

    static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.'
            || c == '\u00B7';
    }

    TokenException error(String msg)
    {
        // The line is taken from pos at the moment of the call, so a caller that wants a
        // particular position must move pos there first.
        return new TokenException(msg, getLine());
    }
}
