/*
 * Writes SOAP 1.1 encoded XML to the writer one tag at a time. Each writeOpenTag variant writes
 * the open tag with the namespace declarations and attributes for its kind of value, writeValue
 * writes escaped text, and writeCloseTag closes the last open element. A stack of open elements
 * holds each tag and any default namespace it set; it is used to close tags, to decide whether the
 * default namespace must be declared or reset, and for pretty indentation. Prefixes come from the
 * context, and a namespace the context has no prefix for is declared on the element with a
 * generated nsN prefix.
 */
package com.wm.soap.coder;

import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes SOAP 1.1 encoded elements: xsi:type for typed values, SOAP-ENC:Array with its arrayType
 * for arrays, xsi:nil for nulls, id and href for values referred to more than once. Namespaces
 * the outer element does not declare are declared on the element that needs them.
 */
class SoapEncodingStyleEncoder extends StyleEncoder
{
    private final Writer writer;
    private final Context context;
    /** the open elements: their tag and whether they set a default namespace */
    private final List<String[]> open = new ArrayList<String[]>();
    /**
     * Whether text followed the last open tag, so that in pretty mode the close tag stays on the
     * same line.
     */
    private boolean textWritten;

    SoapEncodingStyleEncoder(Writer writer, Context context)
    {
        this.writer = writer;
        this.context = context;
    }

    private String prefix(String uri, StringBuffer decls)
    {
        if (uri == null || uri.length() == 0)
            return null;
        String p = context.getPrefix(uri);
        if (p != null)
            return p;
        // start has already pushed this element when this runs, so an element opened at the top
        // level gets ns2. The declaration is on this element only, so the prefix holds there and
        // in its content.
        p = "ns" + (open.size() + 1);
        decls.append(" xmlns:").append(p).append("=\"").append(escape(uri)).append('"');
        return p;
    }

    private String qualified(QName type, StringBuffer decls)
    {
        String p = prefix(type.getNamespace(), decls);
        return p == null ? type.getNCName() : p + ":" + type.getNCName();
    }

    private String currentDefault()
    {
        // The innermost element that set a default namespace wins; "" means none was set.
        for (int i = open.size() - 1; i >= 0; i--)
        {
            if (open.get(i)[1] != null)
                return open.get(i)[1];
        }
        return "";
    }

    private StringBuffer start(String accessor, Name xmlns, StringBuffer decls)
    {
        StringBuffer sb = new StringBuffer();
        if (context.isMakeItPretty())
        {
            sb.append('\n');
            // Indentation is two spaces per level, counted before the push: a top-level element
            // gets 4 spaces.
            for (int i = 0; i < open.size() + 2; i++)
                sb.append("  ");
        }
        sb.append('<').append(accessor);
        String def = null;
        String uri = xmlns == null ? null : xmlns.toString();
        int colon = accessor.indexOf(':');
        // A prefixed accessor binds its namespace to its own prefix and leaves the default alone.
        // An unprefixed one declares a default namespace only when it differs from the inherited
        // one.
        if (uri != null && uri.length() > 0 && colon > 0)
            decls.append(" xmlns:").append(accessor.substring(0, colon)).append("=\"").append(escape(uri)).append('"');
        else if (uri != null && uri.length() > 0 && !uri.equals(currentDefault()))
        {
            decls.append(" xmlns=\"").append(escape(uri)).append('"');
            def = uri;
        }
        else if ((uri == null || uri.length() == 0) && colon < 0 && currentDefault().length() > 0)
        {
            // An unqualified element under a non-empty default resets it with xmlns="" so it does
            // not inherit the outer namespace.
            decls.append(" xmlns=\"\"");
            def = "";
        }
        // The push comes before the attributes are built, so prefix() counts this element.
        open.add(new String[] {accessor, def});
        textWritten = false;
        return sb;
    }

    private void finish(StringBuffer tag, StringBuffer decls, String attrs) throws IOException
    {
        tag.append(decls).append(attrs).append('>');
        writer.write(tag.toString());
    }

    private static String idAttr(Name id)
    {
        return id == null ? "" : " id=\"" + escape(id.toString()) + "\"";
    }

    public void writeOpenTag(String accessor, Name xmlns, QName schemaType, Name id, int position) throws IOException
    {
        StringBuffer decls = new StringBuffer();
        StringBuffer tag = start(accessor, xmlns, decls);
        String attrs = idAttr(id);
        if (schemaType != null)
            attrs += " xsi:type=\"" + qualified(schemaType, decls) + "\"";
        finish(tag, decls, attrs);
    }

    public void writeOpenTag(String accessor, Name xmlns, ArrayType arrayType, Name id, int position) throws IOException
    {
        StringBuffer decls = new StringBuffer();
        StringBuffer tag = start(accessor, xmlns, decls);
        // The context's prefix for SOAP encoding is used if it has one; otherwise SOAP-ENC is
        // declared on this element.
        String enc = context.getPrefix(SoapConstants.SOAP_ENCODING_11_NS.toString());
        if (enc == null)
        {
            enc = SoapConstants.PREFIX_FOR_SOAP_ENCODING_11;
            decls.append(" xmlns:").append(enc).append("=\"").append(SoapConstants.SOAP_ENCODING_11_NS).append('"');
        }
        // The dimension string follows the qualified member type with no separator.
        String attrs = idAttr(id) + " xsi:type=\"" + enc + ":Array\" " + enc + ":arrayType=\""
                + qualified(arrayType.getMemberType(), decls) + arrayType.getDimensionString() + "\"";
        finish(tag, decls, attrs);
    }

    public void writeOpenTag(String accessor, Name xmlns, Name href, int position) throws IOException
    {
        StringBuffer decls = new StringBuffer();
        StringBuffer tag = start(accessor, xmlns, decls);
        finish(tag, decls, " href=\"#" + escape(href.toString()) + "\"");
    }

    public void writeNullOpenTag(String accessor, Name xmlns, QName schemaType, int position) throws IOException
    {
        StringBuffer decls = new StringBuffer();
        StringBuffer tag = start(accessor, xmlns, decls);
        String attrs = " xsi:nil=\"true\"";
        if (schemaType != null)
            attrs += " xsi:type=\"" + qualified(schemaType, decls) + "\"";
        finish(tag, decls, attrs);
    }

    public void writeValue(String value) throws IOException
    {
        if (value != null)
            writer.write(escape(value));
        // A null value writes nothing but still counts as text, so the close tag is not indented.
        textWritten = true;
    }

    public void writeCloseTag() throws IOException
    {
        // Closing with nothing open does nothing.
        if (open.isEmpty())
            return;
        String[] e = open.remove(open.size() - 1);
        // Only an element without text, one that is empty or has children, gets its close tag on a
        // new indented line.
        if (context.isMakeItPretty() && !textWritten)
        {
            writer.write('\n');
            for (int i = 0; i < open.size() + 2; i++)
                writer.write("  ");
        }
        writer.write("</" + e[0] + ">");
        textWritten = false;
    }

    /**
     * Double quotes are escaped too, so the result can go inside the double-quoted attributes
     * written here.
     */
    static String escape(String s)
    {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            case '"': b.append("&quot;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
