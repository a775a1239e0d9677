/*
 * Turns an IData tree into the XML document described below and parses it back, with the writing
 * side in the inner class Out and the reading side in In. encode writes the prolog and root, then
 * Out.write picks an element for each value by its runtime type, recursing through records and
 * arrays. decode parses the whole stream with DOM, finds the record and hands it to In.read, which
 * dispatches on the tag name. A new Out or In is made for each call and holds that call's oid
 * table, so references resolve only within one document.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Writes an IData as XML and reads it back. The document is
 * <pre>
 * &lt;IDataXMLCoder version="1.0"&gt;
 *   &lt;record javaclass="..."&gt;
 *     &lt;value name="k"&gt;text&lt;/value&gt;
 *     &lt;number name="k" type="java.lang.Integer"&gt;10&lt;/number&gt;
 *     &lt;boolean name="k"&gt;true&lt;/boolean&gt;
 *     &lt;null name="k"/&gt;
 *     &lt;record name="k" javaclass="..."&gt;...&lt;/record&gt;
 *     &lt;array name="k" type="java.lang.String" depth="1"&gt;&lt;value&gt;a&lt;/value&gt;...&lt;/array&gt;
 *     &lt;object name="k" javaclass="..."&gt;serialized object, base64&lt;/object&gt;
 *     &lt;reference name="k" oid="3"/&gt;
 *   &lt;/record&gt;
 * &lt;/IDataXMLCoder&gt;
 * </pre>
 * Records are IData and the codable objects (IDataCodable, ValuesCodable, IDataPortable,
 * Codable), made again by their javaclass. With OIDs on, each record carries an oid and a record met
 * again is written as a reference to it, so that reading gives the same object in both places.
 * Keys and order, duplicate keys included, are kept.
 */
public class IDataXMLCoder extends IDataCoder
{
    public static final String ROOT = "IDataXMLCoder";
    public static final String VERSION = "1.0";

    /**
     * This is static, so a loader set here is shared by every instance, unlike priorityLoader,
     * which each instance has for itself.
     */
    private static ClassLoader gClassLoader;

    /**
     * This is off by default; while it is off, a record met twice is written out twice in full,
     * and reading gives two separate objects.
     */
    private boolean useOIDs;
    /**
     * When false, indent and nl write nothing, so the record tree comes out on one line after the
     * root tag.
     */
    private boolean pretty = true;
    private ClassLoader priorityLoader;

    public IDataXMLCoder()
    {
    }

    public IDataXMLCoder(boolean pretty)
    {
        this.pretty = pretty;
    }

    /**
     * The loader that the classes named in documents are looked up in, after the priority loader.
     */
    public static void setClassLoader(ClassLoader loader)
    {
        gClassLoader = loader;
    }

    public void setPriorityClassLoader(ClassLoader loader)
    {
        priorityLoader = loader;
    }

    public void setUseOIDs(boolean useOIDs)
    {
        this.useOIDs = useOIDs;
    }

    public boolean getUseOIDs()
    {
        return useOIDs;
    }

    public String getContentType()
    {
        return "application/x-wmidataxml";
    }

    //-----------------------------------------------------------------------
    // Writing

    public void encode(OutputStream os, IData data) throws IOException
    {
        Writer w = new OutputStreamWriter(os, "UTF-8");
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
        w.write("<" + ROOT + " version=\"" + VERSION + "\">\n");
        // A null IData is written as an empty Values record, so decode gives back an empty record;
        // level 1 indents the record one step under the root.
        new Out(w).write(null, data == null ? (Object) new com.wm.util.Values() : data, 1);
        w.write("</" + ROOT + ">\n");
        // The writer is flushed but not closed, so its buffered chars reach the stream while the
        // caller keeps the stream open.
        w.flush();
    }

    /**
     * The document as a string.
     */
    public String encodeToString(IData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encode(bos, data);
        // Decoding with UTF-8 matches the writer that encode uses, so non-ASCII text survives the
        // round trip.
        return new String(bos.toByteArray(), "UTF-8");
    }

    private class Out
    {
        private Writer w;
        /**
         * Keyed by identity, not equals, so two distinct records with equal content each get their
         * own oid.
         */
        private IdentityHashMap oids = new IdentityHashMap();

        Out(Writer w)
        {
            this.w = w;
        }

        private void indent(int level) throws IOException
        {
            if (pretty)
                for (int i = 0; i < level; i++)
                    w.write("  ");
        }

        private void nl() throws IOException
        {
            if (pretty)
                w.write('\n');
        }

        private String nameAttr(String name)
        {
            return name == null ? "" : " name=\"" + escape(name) + "\"";
        }

        /**
         * The order of the tests matters: String, number and Boolean are caught before the record
         * test. Only values that are none of those and not arrays fall to Java serialization, then
         * to toString as a plain value, which reads back as a String.
         */
        void write(String name, Object v, int level) throws IOException
        {
            indent(level);
            if (v == null)
                w.write("<null" + nameAttr(name) + "/>");
            else if (v instanceof String)
                w.write("<value" + nameAttr(name) + ">" + escape((String) v) + "</value>");
            else if (isNumber(v))
                w.write("<number" + nameAttr(name) + " type=\"" + v.getClass().getName() + "\">"
                        + escape(v.toString()) + "</number>");
            else if (v instanceof Boolean)
                w.write("<boolean" + nameAttr(name) + ">" + v + "</boolean>");
            else if (CoderSupport.isRecord(v))
                writeRecord(name, v, level);
            else if (v instanceof Object[])
            {
                // Its two entries become the type and depth attributes, for example
                // java.lang.String and 1 for the String[] in the class comment; In.array passes
                // both to CoderSupport to rebuild the array type.
                Object[] shape = CoderSupport.arrayShape(v.getClass());
                Object[] a = (Object[]) v;
                w.write("<array" + nameAttr(name) + " type=\"" + ((Class) shape[0]).getName()
                        + "\" depth=\"" + shape[1] + "\">");
                nl();
                // Items are written without names, since arrays have no keys; nested arrays
                // recurse one level deeper.
                for (int i = 0; i < a.length; i++)
                    write(null, a[i], level + 1);
                indent(level);
                w.write("</array>");
            }
            else if (v instanceof Serializable)
                w.write("<object" + nameAttr(name) + " javaclass=\"" + v.getClass().getName() + "\">"
                        + java.util.Base64.getEncoder().encodeToString(serialize(v)) + "</object>");
            else
                w.write("<value" + nameAttr(name) + ">" + escape(v.toString()) + "</value>");
            // Every element ends with nl, so in pretty mode each one sits on its own line.
            nl();
        }

        private void writeRecord(String name, Object v, int level) throws IOException
        {
            if (useOIDs)
            {
                // A record already in the table is written only as a reference to its first oid
                // and not walked again, which also keeps a record that holds itself from recursing
                // without end.
                Integer oid = (Integer) oids.get(v);
                if (oid != null)
                {
                    w.write("<reference" + nameAttr(name) + " oid=\"" + oid + "\"/>");
                    return;
                }
                // The record enters the table before its children are written, so a child pointing
                // back to it already finds an oid; for example, the root gets 1 and the first
                // nested record gets 2.
                oid = new Integer(oids.size() + 1);
                oids.put(v, oid);
                w.write("<record" + nameAttr(name) + " javaclass=\"" + v.getClass().getName()
                        + "\" oid=\"" + oid + "\">");
            }
            else
                w.write("<record" + nameAttr(name) + " javaclass=\"" + v.getClass().getName() + "\">");
            nl();
            // Children come from the record seen as IData; when asData gives null, the record is
            // written with no children.
            IData d = CoderSupport.asData(v);
            if (d != null)
            {
                IDataCursor c = d.getCursor();
                // Walking the cursor writes every entry in stored order, duplicate keys included.
                while (c.next())
                    write(c.getKey(), c.getValue(), level + 1);
                c.destroy();
            }
            indent(level);
            w.write("</record>");
        }
    }

    /**
     * Returns the same string object when nothing needs escaping. The buffer is made only at the
     * first special char, seeded with the text before it. Quotes are escaped because the result
     * also goes inside name attributes.
     */
    static String escape(String s)
    {
        StringBuffer sb = null;
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            String r = null;
            switch (ch)
            {
                case '<': r = "&lt;"; break;
                case '>': r = "&gt;"; break;
                case '&': r = "&amp;"; break;
                case '"': r = "&quot;"; break;
                // Carriage return is written as a char reference because XML parsers turn a
                // literal CR into a newline, so a CRLF would not read back as written.
                case '\r': r = "&#13;"; break;
                default:
                    // Other chars below space become numeric references, such as &#27; for char
                    // 27; newline and tab pass through as they are.
                    if (ch < 0x20 && ch != '\n' && ch != '\t')
                        r = "&#" + (int) ch + ";";
            }
            if (r != null)
            {
                if (sb == null)
                    sb = new StringBuffer(s.substring(0, i));
                sb.append(r);
            }
            else if (sb != null)
                sb.append(ch);
        }
        return sb == null ? s : sb.toString();
    }

    private static byte[] serialize(Object o) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the object stream flushes its buffer into bos before the bytes are taken;
        // without the close, the tail of the data could be missing.
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(o);
        oos.close();
        return bos.toByteArray();
    }

    //-----------------------------------------------------------------------
    // Reading

    public IData decode(InputStream is) throws IOException
    {
        Document doc;
        try
        {
            // Coalescing joins CDATA and adjacent text into one text node for text(). The three
            // features turn off external entities and external DTD loading, so the parse reads
            // only what is in the stream.
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setCoalescing(true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder b = f.newDocumentBuilder();
            doc = b.parse(is);
        }
        catch (ParserConfigurationException e)
        {
            // Both parser failures are rethrown as IOException, so callers handle them like any
            // other read failure.
            throw new IOException(e.toString());
        }
        catch (SAXException e)
        {
            throw new IOException(e.getMessage());
        }
        Element root = doc.getDocumentElement();
        // The record may be the root itself or, as encode writes it, the first element under the
        // root; a root with no child element gives an empty Values.
        Element rec = root.getTagName().equals("record") ? root : firstChild(root);
        if (rec == null)
            return new com.wm.util.Values();
        Object o = new In().read(rec);
        // A plain IData comes back as is and a codable record is turned into IData through asData;
        // any other top element, such as a lone value, is refused.
        if (o instanceof IData)
            return (IData) o;
        if (o != null && CoderSupport.isRecord(o))
            return CoderSupport.asData(o);
        throw new InvalidDatatypeException("The document holds no record: " + rec.getTagName());
    }

    /**
     * Reads the document from a string.
     */
    public IData decodeFromString(String s) throws IOException
    {
        return decode(new ByteArrayInputStream(s.getBytes("UTF-8")));
    }

    private static Element firstChild(Element e)
    {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        return null;
    }

    private static String text(Element e)
    {
        // Joins only the text and CDATA children, skipping child elements and comments.
        StringBuffer sb = new StringBuffer();
        NodeList l = e.getChildNodes();
        for (int i = 0; i < l.getLength(); i++)
        {
            Node n = l.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                sb.append(n.getNodeValue());
        }
        return sb.toString();
    }

    private class In
    {
        /**
         * Maps the oid attribute text to the object read for it, for this document only.
         */
        private HashMap oids = new HashMap();

        Object read(Element e) throws IOException
        {
            String tag = e.getTagName();
            if (tag.equals("null"))
                return null;
            if (tag.equals("value"))
                return text(e);
            // Boolean.valueOf gives true only for the text true, in any case, so any other text
            // reads as false.
            if (tag.equals("boolean"))
                return Boolean.valueOf(text(e).trim());
            if (tag.equals("number"))
                return number(e.getAttribute("type"), text(e).trim());
            if (tag.equals("record"))
                return record(e);
            // The lookup finds only oids registered by records read earlier in document order,
            // which is where encode places the first full record.
            if (tag.equals("reference"))
                return oids.get(e.getAttribute("oid"));
            if (tag.equals("array"))
                return array(e);
            if (tag.equals("object"))
                return object(text(e).trim());
            throw new InvalidDatatypeException("Unknown element <" + tag + ">");
        }

        private Object record(Element e) throws IOException
        {
            String javaclass = e.hasAttribute("javaclass") ? e.getAttribute("javaclass") : null;
            IData d = CoderSupport.newData(javaclass, priorityLoader, gClassLoader);
            String oid = e.getAttribute("oid");
            // plain is true when no javaclass is given or newData already built an instance of
            // exactly that class. Otherwise the filled IData is only a carrier that fromData later
            // turns into the named class.
            boolean plain = javaclass == null || d.getClass().getName().equals(javaclass);
            // A plain record is registered before its children are read, so references inside it
            // resolve to the same object; a converted record is registered once fromData has built
            // it.
            if (oid.length() > 0 && plain)
                oids.put(oid, d);
            IDataCursor c = d.getCursor();
            // Starting at the end and inserting after each time appends the children in document
            // order, keeping duplicate keys and their order; an unnamed child goes in with a null
            // key.
            c.last();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element ch = (Element) n;
                c.insertAfter(ch.hasAttribute("name") ? ch.getAttribute("name") : null, read(ch));
            }
            c.destroy();
            if (plain)
                return d;
            Object o = CoderSupport.fromData(javaclass, d, priorityLoader, gClassLoader);
            if (oid.length() > 0)
                oids.put(oid, o);
            return o;
        }

        private Object array(Element e) throws IOException
        {
            ArrayList items = new ArrayList();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.ELEMENT_NODE)
                    items.add(read((Element) n));
            // A missing or non-numeric depth falls back to 1, a one-level array.
            int depth = 1;
            try
            {
                depth = Integer.parseInt(e.getAttribute("depth"));
            }
            catch (NumberFormatException x)
            {
            }
            Class comp = CoderSupport.componentClass(e.getAttribute("type"), priorityLoader, gClassLoader);
            Object[] a;
            try
            {
                // When an item does not fit the declared component type, the ArrayStoreException
                // is caught and a plain Object[] with the same items is returned instead.
                a = CoderSupport.newArray(comp, depth, items.size());
                items.toArray(a);
            }
            catch (ArrayStoreException x)
            {
                a = items.toArray();
            }
            return a;
        }

        private Object object(String b64) throws IOException
        {
            // The MIME decoder skips line breaks and other chars outside the base64 alphabet, so
            // wrapped or indented text still decodes.
            byte[] bytes = java.util.Base64.getMimeDecoder().decode(b64);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))
            {
                // Classes are looked up through the coder's loaders first, and the stream's
                // default resolution is used only when those find nothing.
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    try
                    {
                        return CoderSupport.loadClass(desc.getName(), priorityLoader, gClassLoader);
                    }
                    catch (ClassNotFoundException e)
                    {
                        return super.resolveClass(desc);
                    }
                }
            };
            try
            {
                return ois.readObject();
            }
            catch (ClassNotFoundException x)
            {
                // A class that cannot be found at all is reported as InvalidDatatypeException
                // rather than as an IOException.
                throw new InvalidDatatypeException(x.toString());
            }
        }
    }

    /**
     * Only these eight types go out as number elements, which is exactly the set that number()
     * reads back; other Number subclasses fall through to the later branches of Out.write.
     */
    static boolean isNumber(Object v)
    {
        return v instanceof Integer || v instanceof Long || v instanceof Double || v instanceof Float
                || v instanceof Short || v instanceof Byte || v instanceof java.math.BigDecimal
                || v instanceof java.math.BigInteger;
    }

    /**
     * A missing or empty type reads as Integer, so <number>10</number> gives Integer 10. A type
     * outside the eight gives the unknown-type error, and unparsable text gives a Bad error naming
     * both the type and the text.
     */
    static Object number(String type, String s) throws InvalidDatatypeException
    {
        try
        {
            if (type == null || type.length() == 0 || type.equals("java.lang.Integer"))
                return Integer.valueOf(s);
            if (type.equals("java.lang.Long"))
                return Long.valueOf(s);
            if (type.equals("java.lang.Double"))
                return Double.valueOf(s);
            if (type.equals("java.lang.Float"))
                return Float.valueOf(s);
            if (type.equals("java.lang.Short"))
                return Short.valueOf(s);
            if (type.equals("java.lang.Byte"))
                return Byte.valueOf(s);
            if (type.equals("java.math.BigDecimal"))
                return new java.math.BigDecimal(s);
            if (type.equals("java.math.BigInteger"))
                return new java.math.BigInteger(s);
        }
        catch (NumberFormatException e)
        {
            throw new InvalidDatatypeException("Bad " + type + ": " + s);
        }
        throw new InvalidDatatypeException("Unknown number type " + type);
    }
}
