/*
 * Splits a filter's leading hints off once, in the constructor, and keeps the rest as an
 * expression that is parsed and evaluated anew on each isSatisfied call. Evaluation is a
 * recursive-descent parser whose levels run, loosest first, or, and, not, comparison, primary; it
 * computes values as it reads and keeps no tree. Values are Boolean, Double, String or whatever a
 * %path% lookup returns, and truth turns any of them into a boolean where one is needed. Equality
 * and hash code use only the trimmed source, so hints and expression both count.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A filter on the fields of a document. Its source is an expression over field values written as
 * %path% (a path of keys separated by '/', into the document's IData), string literals in double
 * quotes, numbers, true, false and null, the operators == != &lt; &gt; &lt;= &gt;= (and their
 * names L_EQUALS ...), ! && || and parentheses. Hints such as {hint:DeadLetterOnly=true} may
 * stand at its start; they are not part of the expression. An empty source accepts every document.
 */
public class Filter
{
    private final String source;
    private final String expression;
    /**
     * Hints taken from the leading {...} blocks of the source; processHint matches against them
     * with Hint.equals.
     */
    private final List hints = new ArrayList();

    public Filter(String source)
    {
        this.source = source;
        String expr = source == null ? "" : source.trim();
        // leading hints
        while (expr.startsWith("{")) {
            int end = expr.indexOf('}');
            // A '{' with no closing '}' stops hint parsing, and the rest, brace included, becomes
            // the expression.
            if (end < 0) {
                break;
            }
            String h = expr.substring(1, end).trim();
            if (h.toLowerCase().startsWith("hint:")) {
                h = h.substring(5).trim();
                int eq = h.indexOf('=');
                if (eq < 0) {
                    hints.add(new Hint(h, "true"));
                } else {
                    hints.add(new Hint(h.substring(0, eq).trim(), h.substring(eq + 1).trim()));
                }
            }
            expr = expr.substring(end + 1).trim();
        }
        this.expression = expr;
    }

    public String getSource()
    {
        return source;
    }

    /** Whether the filter carries the given hint. */
    public boolean processHint(Hint hint)
    {
        return hints.contains(hint);
    }

    public boolean isSatisfied(IData data)
    {
        return isSatisfied(data, null);
    }

    /**
     * Evaluates the expression on the document; strings compare with the locale's collation when
     * a locale with a language is given.
     */
    public boolean isSatisfied(IData data, Locale locale)
    {
        // An empty expression, including a source made only of hints, accepts every document
        // without parsing.
        if (expression.length() == 0) {
            return true;
        }
        Parser p = new Parser(expression, data, locale);
        Object v = p.parseOr();
        p.skip();
        // Text left over after a full expression, such as an unmatched ')', makes the filter
        // invalid; errors surface only when a document is checked, not at construction.
        if (p.pos < expression.length()) {
            throw new IllegalArgumentException("Invalid filter: " + source);
        }
        return truth(v);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Filter)) {
            return false;
        }
        String a = source == null ? "" : source.trim();
        String b = ((Filter) o).source == null ? "" : ((Filter) o).source.trim();
        return a.equals(b);
    }

    public int hashCode()
    {
        return source == null ? 0 : source.trim().hashCode();
    }

    public String toString()
    {
        return source;
    }

    /**
     * A null is false. A string is true unless it is empty or "false" in any case. A number is
     * true unless it is zero. Any other object is true. Example: the string "0" is true, but the
     * number 0.0 is false.
     */
    static boolean truth(Object v)
    {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof String) {
            String s = (String) v;
            return s.length() > 0 && !"false".equalsIgnoreCase(s);
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return true;
    }

    /** Finds the value at a '/'-separated path of keys. */
    static Object lookup(IData data, String path)
    {
        Object cur = data;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0) {
                continue;
            }
            if (!(cur instanceof IData)) {
                return null;
            }
            IDataCursor c = ((IData) cur).getCursor();
            cur = c.first(parts[i]) ? c.getValue() : null;
            c.destroy();
        }
        return cur;
    }

    private static class Parser
    {
        final String s;
        final IData data;
        final Locale locale;
        /**
         * Index of the next unread character; each parse method moves it past what it consumed.
         */
        int pos;

        Parser(String s, IData data, Locale locale)
        {
            this.s = s;
            this.data = data;
            this.locale = locale;
        }

        void skip()
        {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean take(String tok)
        {
            skip();
            // The match ignores case and needs no word boundary after the token.
            if (s.regionMatches(true, pos, tok, 0, tok.length())) {
                pos += tok.length();
                return true;
            }
            return false;
        }

        Object parseOr()
        {
            Object v = parseAnd();
            // Both operands are always parsed and there is no short-circuit; once an operator is
            // applied, the result is a Boolean whatever the operand types were.
            while (take("||") || takeWord("or")) {
                Object r = parseAnd();
                v = Boolean.valueOf(truth(v) || truth(r));
            }
            return v;
        }

        Object parseAnd()
        {
            Object v = parseNot();
            while (take("&&") || takeWord("and")) {
                Object r = parseNot();
                v = Boolean.valueOf(truth(v) && truth(r));
            }
            return v;
        }

        Object parseNot()
        {
            skip();
            // A '!' that begins "!=" is left for parseCompare. Repeated '!' nest, so "!!%a%"
            // yields the truth of %a%.
            if (pos < s.length() && s.charAt(pos) == '!' && !s.startsWith("!=", pos)) {
                pos++;
                return Boolean.valueOf(!truth(parseNot()));
            }
            return parseCompare();
        }

        boolean takeWord(String w)
        {
            skip();
            int end = pos + w.length();
            // The word must be followed by the end or by a character that is not a letter or
            // digit, so in "order" the "or" is not taken as an operator.
            if (s.regionMatches(true, pos, w, 0, w.length())
                && (end >= s.length() || !Character.isLetterOrDigit(s.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        Object parseCompare()
        {
            Object l = parsePrimary();
            // Two-character symbols are tried before '<' and '>', and L_LESS_OR_EQUAL before
            // L_LESS, so a longer operator is not split. Only one comparison is taken, so in "a <
            // b < c" the "< c" is left unread and isSatisfied rejects the filter.
            String[][] ops = {{"==", "=="}, {"!=", "!="}, {"<=", "<="}, {">=", ">="}, {"<", "<"}, {">", ">"},
                {"L_EQUALS", "=="}, {"L_NOT_EQUALS", "!="}, {"L_LESS_OR_EQUAL", "<="},
                {"L_GREATER_OR_EQUAL", ">="}, {"L_LESS", "<"}, {"L_GREATER", ">"}};
            for (int i = 0; i < ops.length; i++) {
                if (take(ops[i][0])) {
                    Object r = parsePrimary();
                    int c = compare(l, r);
                    String op = ops[i][1];
                    boolean b;
                    if (op.equals("==")) {
                        b = c == 0;
                    } else if (op.equals("!=")) {
                        b = c != 0;
                    } else if (op.equals("<=")) {
                        // Integer.MIN_VALUE marks a null against a non-null, which makes every
                        // ordering operator false while != is true.
                        b = c != Integer.MIN_VALUE && c <= 0;
                    } else if (op.equals(">=")) {
                        b = c != Integer.MIN_VALUE && c >= 0;
                    } else if (op.equals("<")) {
                        b = c != Integer.MIN_VALUE && c < 0;
                    } else {
                        b = c != Integer.MIN_VALUE && c > 0;
                    }
                    return Boolean.valueOf(b);
                }
            }
            return l;
        }

        /** Compares two values; Integer.MIN_VALUE when one is null and the other is not. */
        int compare(Object l, Object r)
        {
            // Two nulls compare as equal.
            if (l == null || r == null) {
                return l == r ? 0 : Integer.MIN_VALUE;
            }
            // With a Boolean on either side, only the truth values count: equal truths give 0 and
            // any difference gives 1.
            if (l instanceof Boolean || r instanceof Boolean) {
                return truth(l) == truth(r) ? 0 : 1;
            }
            Double dl = number(l);
            Double dr = number(r);
            // A numeric comparison needs both sides to read as numbers and at least one to be an
            // actual Number. Example: %n% holding "10" against the literal 9 compares 10.0 with
            // 9.0, but "10" against "9" compares as text, and without a locale "10" is the
            // smaller.
            if (dl != null && dr != null && (l instanceof Number || r instanceof Number)) {
                return dl.compareTo(dr);
            }
            String sl = l.toString();
            String sr = r.toString();
            // A locale whose language is empty falls back to String.compareTo.
            if (locale != null && locale.getLanguage().length() > 0) {
                return Collator.getInstance(locale).compare(sl, sr);
            }
            return sl.compareTo(sr);
        }

        Double number(Object o)
        {
            if (o instanceof Number) {
                return Double.valueOf(((Number) o).doubleValue());
            }
            try {
                // Surrounding whitespace is ignored, and anything Double.valueOf accepts, such as
                // "1e3" or "NaN", counts as a number.
                return Double.valueOf(o.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Object parsePrimary()
        {
            skip();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("Invalid filter: " + s);
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Object v = parseOr();
                if (!take(")")) {
                    throw new IllegalArgumentException("Invalid filter: " + s);
                }
                return v;
            }
            if (c == '%') {
                int end = s.indexOf('%', pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Invalid filter: " + s);
                }
                String path = s.substring(pos + 1, end);
                pos = end + 1;
                // With no document, every path is null.
                return data == null ? null : lookup(data, path);
            }
            // Either single or double quotes delimit a string, and a backslash makes the next
            // character literal; a string with no closing quote runs to the end of the expression.
            if (c == '"' || c == '\'') {
                StringBuffer sb = new StringBuffer();
                pos++;
                while (pos < s.length() && s.charAt(pos) != c) {
                    if (s.charAt(pos) == '\\' && pos + 1 < s.length()) {
                        pos++;
                    }
                    sb.append(s.charAt(pos++));
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            // A bare word takes letters, digits, '.', '-' and '_'. One that is not true, false,
            // null or a number stays a String, so "-5" is a number while "abc" compares as text.
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '.'
                || s.charAt(pos) == '-' || s.charAt(pos) == '_')) {
                pos++;
            }
            String word = s.substring(start, pos);
            // A character that can start no value, such as an operator where a value is expected,
            // is an error.
            if (word.length() == 0) {
                throw new IllegalArgumentException("Invalid filter: " + s);
            }
            if (word.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (word.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
            if (word.equalsIgnoreCase("null")) {
                return null;
            }
            try {
                return Double.valueOf(word);
            } catch (NumberFormatException e) {
                return word;
            }
        }
    }
}
