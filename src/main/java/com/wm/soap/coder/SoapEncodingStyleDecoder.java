/*
 * Turns the element events of one decoding into pipeline values, keeping one State per open
 * element on a stack whose bottom is the root state that startDecoding pushes; startDecoding must
 * therefore run before any other event. startElement matches the element to a field of the
 * parent's record and notes its id, href, nil, xsi:type and array kind. endElement pops the state
 * and builds its value: an array from its items, a document from its entries, or decoded text. It
 * then adds that value to the parent, or, for the container, writes the entries into the context's
 * pipeline. Values with an id are registered in the context. An href to an id not seen yet becomes
 * a SoapForwardRef that points at a document entry or an array slot.
 */
package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads SOAP 1.1 encoded elements into the pipeline, following the context's record where it
 * names the elements:
 * <ul>
 * <li>the first element under the root is the container (the operation's element) whose child
 * elements become the pipeline's entries; an element there with an id is a value referred to
 * from elsewhere and is only kept by its id;</li>
 * <li>an element with child elements is a document, or an array when it is a SOAP-ENC:Array (an
 * arrayType or xsi:type of Array) or the record declares a list of it;</li>
 * <li>xsi:nil="true" (or "1") is a null;</li>
 * <li>href="#id" stands for the element of that id, read before or after;</li>
 * <li>text is kept as a string where the record declares a string (or a string list), and is
 * otherwise read by the coder of its xsi:type; text of no type is a string;</li>
 * <li>elements of the same name repeated in a document make a list (string list, document list or
 * object list, as the record or the values decide).</li>
 * </ul>
 */
class SoapEncodingStyleDecoder extends StyleDecoder
{
    private static final String XSI = SoapConstants.SCHEMA_10_RELATED_MARKUP.toString();
    private static final String ENC = SoapConstants.SOAP_ENCODING_11_NS.toString();

    private final Context context;
    /**
     * The root state sits at index 0 and top() is the last state; every start or end event reads
     * the top, so the stack must not be empty.
     */
    private final List<State> stack = new ArrayList<State>();

    SoapEncodingStyleDecoder(Context context)
    {
        this.context = context;
    }

    /** One open element. */
    private static class State
    {
        boolean root;
        boolean container;
        /**
         * Set on a top-level element with an id; its value is only registered under the id and is
         * never added to the parent.
         */
        boolean multiRef;
        String key;
        NSField field;
        NSRecord record;
        boolean array;
        boolean nil;
        Name href;
        Name id;
        QName type;
        QName memberType;
        String text;
        boolean hasChildren;
        /** entries in order, a list for a repeated name */
        Map<String, List<Object>> entries = new LinkedHashMap<String, List<Object>>();
        /**
         * The field of the first element of each key, which collapse uses to choose between a
         * single value and a list.
         */
        Map<String, NSField> entryFields = new LinkedHashMap<String, NSField>();
        List<Object> items = new ArrayList<Object>();
        /**
         * Forward references in items; toArray binds them to the finished array because
         * List.toArray copies into a new array.
         */
        List<SoapForwardRef> itemRefs = new ArrayList<SoapForwardRef>();
        /**
         * Each entry is {href id, field, key, index within that key's list}, for hrefs not yet
         * resolved, bound once the document exists.
         */
        List<Object[]> entryRefs = new ArrayList<Object[]>();
    }

    public void startDecoding()
    {
        stack.clear();
        State root = new State();
        root.root = true;
        // The container takes over this record, so the schema record names the pipeline's entries.
        root.record = context.getSchema();
        stack.add(root);
    }

    private State top()
    {
        return stack.get(stack.size() - 1);
    }

    private static NSRecord recordOf(NSField f)
    {
        // A record reference with a loaded record gives that record. Otherwise the field counts
        // only if it is an NSRecord itself, and any other field gives null.
        if (f instanceof NSRecordRef && ((NSRecordRef) f).getNSRecord() != null)
            return ((NSRecordRef) f).getNSRecord();
        return f instanceof NSRecord ? (NSRecord) f : null;
    }

    private static NSField fieldOf(NSRecord rec, String local, String qualified)
    {
        if (rec == null)
            return null;
        // Lookup order: the prefixed name, then the local name, then the first field in order
        // whose name ends in ":" plus the local name. For example, element ns1:price tries
        // "ns1:price", then "price", then a field such as "tns:price".
        NSField f = rec.getFieldByName(qualified);
        if (f == null)
            f = rec.getFieldByName(local);
        if (f == null)
        {
            NSField[] fields = rec.getFields();
            for (int i = 0; fields != null && i < fields.length; i++)
            {
                String n = fields[i].getName();
                if (n != null && n.endsWith(":" + local))
                    return fields[i];
            }
        }
        return f;
    }

    private static QName typeAttr(ElementNode node, String local)
    {
        String v = attr(node, XSI, local);
        if (v == null)
            return null;
        // For "xsd:int", the prefix is xsd and the name is int. A value with no colon, or with a
        // leading colon, has a null prefix, so the lookup uses the null prefix and the name keeps
        // the text after any colon.
        String prefix = v.indexOf(':') > 0 ? v.substring(0, v.indexOf(':')) : null;
        String name = v.substring(v.indexOf(':') + 1);
        String uri = node.lookupNamespaceURI(prefix);
        return QName.create(uri, name);
    }

    private static String attr(ElementNode node, String uri, String local)
    {
        String v = node.getAttributeNS(uri, local);
        // An empty attribute counts as absent, so href="" or xsi:type="" is ignored.
        return v == null || v.length() == 0 ? null : v;
    }

    public void startElement(ElementNode node)
    {
        State parent = top();
        State s = new State();
        String local = node.getLocalName();
        String prefix = node.getPrefix();
        String qualified = prefix == null || prefix.length() == 0 ? local : prefix + ":" + local;
        s.id = attr(node, null, "id") == null ? null : Name.create(attr(node, null, "id"));
        String href = attr(node, null, "href");
        if (href != null)
            s.href = Name.create(href.startsWith("#") ? href.substring(1) : href);
        String nil = attr(node, XSI, "nil");
        if (nil == null)
            nil = attr(node, XSI, "null");
        // Only "true" or "1" mean null; "false", "0" or anything else leave the element non-null.
        s.nil = "true".equals(nil) || "1".equals(nil);
        s.type = typeAttr(node, "type");
        String arrayType = attr(node, ENC, "arrayType");
        // A child of the root with an id is a multi-reference value; otherwise it is the
        // container. Neither is given a key or a field lookup.
        if (parent.root)
        {
            if (s.id != null)
                s.multiRef = true;
            else
            {
                s.container = true;
                s.record = parent.record;
            }
            parent.hasChildren = true;
            stack.add(s);
            return;
        }
        parent.hasChildren = true;
        s.key = local;
        // Members of an array take the array's field, so name lookup happens only under documents.
        // The key becomes the field's name when one matched, else the local name.
        if (!parent.array)
        {
            s.field = fieldOf(parent.record, local, qualified);
            if (s.field != null)
                s.key = s.field.getName();
        }
        else
            s.field = parent.field;
        s.record = recordOf(s.field);
        // Members of an array share a field that may have dimensions, so under an array they are
        // not treated as lists again.
        boolean declaredList = s.field != null && s.field.getDimensions() > 0 && !parent.array;
        boolean encodedArray = arrayType != null
                || (s.type != null && ENC.equals(s.type.getNamespace()) && "Array".equals(s.type.getNCName()));
        // A declared list is read as an array only when its field uses SOAP array encoding; other
        // lists are gathered from repeated elements in collapse.
        s.array = encodedArray || (declaredList && s.field.isSoapArrayEncodingUsed());
        if (arrayType != null)
        {
            // "xsd:string[3]" is cut at "[" to "xsd:string", and the prefix is resolved on this
            // node. The dimensions are dropped and only the member type is kept.
            String t = arrayType.substring(0, arrayType.indexOf('[') < 0 ? arrayType.length() : arrayType.indexOf('['));
            String p = t.indexOf(':') > 0 ? t.substring(0, t.indexOf(':')) : null;
            s.memberType = QName.create(node.lookupNamespaceURI(p), t.substring(t.indexOf(':') + 1));
        }
        stack.add(s);
    }

    public void characters(String text)
    {
        // A later call replaces the text rather than appending to it.
        top().text = text;
    }

    public void endElement()
    {
        // The state is popped first, so top() then gives the enclosing element.
        State s = stack.remove(stack.size() - 1);
        State parent = top();
        if (s.container)
        {
            IData pipeline = context.getPipeline();
            IDataCursor c = pipeline.getCursor();
            for (Map.Entry<String, List<Object>> e : s.entries.entrySet())
                IDataUtil.put(c, e.getKey(), collapse(e.getValue(), s.entryFields.get(e.getKey())));
            c.destroy();
            // This runs after the put, so the references point into the pipeline as it is now
            // filled.
            bindEntryRefs(s, pipeline);
            return;
        }
        if (s.href != null)
        {
            // A known href takes its value at once. The element's own content and type are never
            // decoded.
            if (context.hasObject(s.href))
                add(parent, s, context.getObject(s.href));
            else
                addForward(parent, s);
            return;
        }
        Object value = valueOf(s);
        // An element with an id is registered and, unless it is multi-reference, also added to its
        // parent.
        if (s.id != null)
            context.putObject(s.id, value);
        if (!s.multiRef)
            add(parent, s, value);
    }

    private Object valueOf(State s)
    {
        // Precedence is nil, then array, then child elements, then text.
        if (s.nil)
            return null;
        if (s.array)
            return toArray(s.items, s.field, s.memberType, s.itemRefs);
        if (s.hasChildren)
        {
            IData d = IDataFactory.create();
            IDataCursor c = d.getCursor();
            for (Map.Entry<String, List<Object>> e : s.entries.entrySet())
                IDataUtil.put(c, e.getKey(), collapse(e.getValue(), s.entryFields.get(e.getKey())));
            c.destroy();
            bindEntryRefs(s, d);
            return d;
        }
        String text = s.text == null ? "" : s.text;
        // A declared string keeps its text as is, even with an xsi:type.
        if (s.field != null && s.field.getType() == NSField.FIELD_STRING)
            return text;
        if (s.field != null && (s.field.getType() == NSField.FIELD_RECORD || s.field.getType() == NSField.FIELD_RECREF))
            return text.length() == 0 ? IDataFactory.create() : text;
        // An array member without its own xsi:type uses the arrayType's member type. Only a
        // simple-type coder decodes; any other case keeps the text.
        QName type = s.type != null ? s.type : s.memberType;
        EncodingRegistry er = context.getEncodingRegistry();
        ITypeCoder coder = er == null || type == null ? null : er.getTypeCoder(type);
        if (coder instanceof ISimpleTypeCoder)
            return ((ISimpleTypeCoder) coder).decode(text);
        return text;
    }

    private void add(State parent, State s, Object value)
    {
        if (parent.array)
        {
            parent.items.add(value);
            return;
        }
        List<Object> l = parent.entries.get(s.key);
        if (l == null)
        {
            l = new ArrayList<Object>();
            parent.entries.put(s.key, l);
            parent.entryFields.put(s.key, s.field);
        }
        l.add(value);
    }

    private void addForward(State parent, State s)
    {
        if (parent.array)
        {
            // The null placeholder holds the slot, so the index stays equal to the member's
            // position.
            SoapForwardRef ref = new SoapForwardRef(s.href, s.field, parent.items, parent.items.size());
            parent.items.add(null);
            parent.itemRefs.add(ref);
            context.addForwardRef(ref);
            return;
        }
        add(parent, s, null);
        // The index is the position within the key's list; for example, the third repeated element
        // gets 2.
        parent.entryRefs.add(new Object[] {s.href, s.field, s.key, parent.entries.get(s.key).size() - 1});
    }

    /** References standing as entries of the document just made, now that it exists. */
    private void bindEntryRefs(State s, IData d)
    {
        for (Object[] r : s.entryRefs)
        {
            List<Object> l = s.entries.get((String) r[2]);
            // With one entry for the key, the reference fills the document entry by key. With more
            // entries, collapse made an array, and the reference is bound to its slot.
            if (l != null && l.size() == 1)
                context.addForwardRef(new SoapForwardRef((Name) r[0], (NSField) r[1], d, (String) r[2]));
            else if (l != null)
            {
                IDataCursor c = d.getCursor();
                Object v = IDataUtil.get(c, (String) r[2]);
                c.destroy();
                if (v instanceof Object[])
                {
                    SoapForwardRef ref = new SoapForwardRef((Name) r[0], (NSField) r[1], l, (Integer) r[3]);
                    context.addForwardRef(ref);
                    ref.bindArray((Object[]) v);
                }
            }
        }
    }

    /** The value of the entries of one name: one value, or a list when repeated or declared a list. */
    private Object collapse(List<Object> values, NSField field)
    {
        // Arrays with SOAP array encoding are already built by toArray, so only plain declared
        // lists count here.
        boolean list = field != null && field.getDimensions() > 0 && !field.isSoapArrayEncodingUsed();
        if (values.size() == 1 && !list)
            return values.get(0);
        // A single value that is already an array, such as an encoded array under a list field, is
        // not wrapped again. Two <name> strings become a String[2].
        if (values.size() == 1 && values.get(0) != null && values.get(0).getClass().isArray())
            return values.get(0);
        return toArray(values, field, null, null);
    }

    private static Object[] toArray(List<Object> values, NSField field, QName memberType, List<SoapForwardRef> refs)
    {
        // A field's type decides the wanted kind; without a field, the values decide. Nulls pass
        // allOf, so "a" and null make the String[] {"a", null}, while mixed types fall back to
        // Object[].
        boolean strings = field != null ? field.getType() == NSField.FIELD_STRING : allOf(values, String.class);
        boolean records = field != null ? recordOf(field) != null || field.getType() == NSField.FIELD_RECORD
                : allOf(values, IData.class);
        Object[] a;
        if (strings && allOf(values, String.class))
            a = values.toArray(new String[values.size()]);
        else if (records && allOf(values, IData.class))
            a = values.toArray(new IData[values.size()]);
        else
            a = values.toArray(new Object[values.size()]);
        for (int i = 0; refs != null && i < refs.size(); i++)
            refs.get(i).bindArray(a);
        return a;
    }

    private static boolean allOf(List<Object> values, Class c)
    {
        for (Object o : values)
        {
            if (o != null && !c.isInstance(o))
                return false;
        }
        return true;
    }

    public void endDecoding()
    {
        // The stack is cleared, so a later decoding must call startDecoding again.
        stack.clear();
    }
}
