package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one encoding (mode 0) or decoding (mode 1) with the SOAP encoding: the style
 * coders in use and the stack of encoding styles, the namespace prefixes declared, the ids of
 * values written once and referred to after (multi-reference), the type names made for records,
 * and, when decoding, the record the pipeline follows, the values read by id, the references to
 * values read later and the pipeline itself.
 */
public class Context
{
    public static final int ENCODE = 0;
    public static final int DECODE = 1;

    private final int mode;
    /**
     * Calls count as legacy until setLegacyCall(false), which keeps generateEncodingTypeName false
     * until then.
     */
    private boolean legacyCall = true;
    private boolean providerSideCoder;
    private boolean wsdlFirstProvider;
    private boolean makeItPretty;
    private Name nominatedURI;
    private QName root;
    private NSRecord schema;

    private final List<Name> styles = new ArrayList<Name>();
    private final Map<Name, StyleEncoder> encoders = new HashMap<Name, StyleEncoder>();
    private final Map<Name, StyleDecoder> decoders = new HashMap<Name, StyleDecoder>();
    private final Map<String, String> prefixes = new LinkedHashMap<String, String>();

    /**
     * Keyed by identity, so two equal but distinct values get separate ids.
     */
    private final Map<Object, Name> oids = new IdentityHashMap<Object, Name>();
    private int nextOid = 1;
    /**
     * Holds NSField, NSName and QName keys in one map, matched by equals.
     */
    private final Map<Object, QName> typeNames = new HashMap<Object, QName>();

    private final List<ProcessingState> states = new ArrayList<ProcessingState>();
    private final Map<Name, Object> objects = new HashMap<Name, Object>();
    /**
     * Created on the first forward reference, so null means none were added.
     */
    private IData forwardRefs;
    private int nextRef;
    private final IData pipeline = IDataFactory.create();

    private Context(int mode)
    {
        this.mode = mode;
    }

    public static Context create(int mode)
    {
        return new Context(mode);
    }

    public int getMode()
    {
        return mode;
    }

    public boolean isLegacyCall()
    {
        return legacyCall;
    }

    public void setLegacyCall(boolean legacyCall)
    {
        this.legacyCall = legacyCall;
    }

    public boolean isProviderSideCoder()
    {
        return providerSideCoder;
    }

    public void setProviderSideCoder(boolean b)
    {
        providerSideCoder = b;
    }

    public boolean isWsdlFirstProvider()
    {
        return wsdlFirstProvider;
    }

    public void setWsdlFirstProvider(boolean b)
    {
        wsdlFirstProvider = b;
    }

    public boolean isMakeItPretty()
    {
        return makeItPretty;
    }

    public void setMakeItPretty(boolean b)
    {
        makeItPretty = b;
    }

    /** The namespace the type names made for records are in. */
    public Name getNominatedURI()
    {
        return nominatedURI;
    }

    public void setNominatedURI(Name uri)
    {
        nominatedURI = uri;
    }

    public QName getRoot()
    {
        return root;
    }

    public void setRoot(QName root)
    {
        this.root = root;
    }

    /** The record the decoded pipeline follows; null for none. */
    public NSRecord getSchema()
    {
        return schema;
    }

    public void setSchema(NSRecord schema)
    {
        this.schema = schema;
    }

    // encoding styles

    public void pushEncodingStyle(Name style)
    {
        styles.add(style);
    }

    public Name popEncodingStyle()
    {
        // An empty stack gives null rather than throwing.
        return styles.isEmpty() ? null : styles.remove(styles.size() - 1);
    }

    /** The style in force: the last pushed, else the SOAP encoding. */
    public Name getEncodingStyle()
    {
        return styles.isEmpty() ? SoapConstants.DEFAULT_ENCODING_STYLE : styles.get(styles.size() - 1);
    }

    public void putStyleEncoder(Name style, StyleEncoder encoder)
    {
        encoders.put(style, encoder);
    }

    public StyleEncoder getStyleEncoder(Name style)
    {
        return encoders.get(style);
    }

    public StyleEncoder getStyleEncoder()
    {
        StyleEncoder e = encoders.get(getEncodingStyle());
        // A style with no encoder of its own falls back to the SOAP encoding's encoder; decoders
        // have no such fallback.
        return e != null ? e : encoders.get(SoapConstants.DEFAULT_ENCODING_STYLE);
    }

    public void putStyleDecoder(Name style, StyleDecoder decoder)
    {
        decoders.put(style, decoder);
    }

    public StyleDecoder getStyleDecoder(Name style)
    {
        return decoders.get(style);
    }

    public StyleDecoder getStyleDecoder()
    {
        return decoders.get(getEncodingStyle());
    }

    /** The type registry of the style in force; null when the style is unknown. */
    public EncodingRegistry getEncodingRegistry()
    {
        EncodingStyles es = EncodingStyles.current();
        return es == null ? null : es.getEncodingRegistry(getEncodingStyle());
    }

    // namespace prefixes

    /** A prefix the message's outer element declares for a namespace. */
    public void addNamespaceDeclaration(Name uri, String prefix)
    {
        // Keyed by the namespace's string form; a second prefix for the same namespace replaces
        // the first.
        prefixes.put(uri.toString(), prefix);
    }

    /** The prefix declared for a namespace; null when none is. */
    public String getPrefix(String uri)
    {
        return prefixes.get(uri);
    }

    // multi-reference ids

    public Name getOID(Object value)
    {
        return oids.get(value);
    }

    public Name createOID(Object value)
    {
        // Ids run id1, id2 and so on, and a number is never reused within this context, even after
        // removeOID.
        Name id = Name.create("id" + (nextOid++));
        // Passing a value again gives it a new id that replaces the old one.
        oids.put(value, id);
        return id;
    }

    public void removeOID(Object value)
    {
        oids.remove(value);
    }

    // type names of records

    /** Whether records are written with type names made for them (a service-first provider). */
    public boolean generateEncodingTypeName()
    {
        // True only for a provider-side coder that is neither WSDL-first nor a legacy call.
        return providerSideCoder && !wsdlFirstProvider && !legacyCall;
    }

    public QName createEncodingTypeName(String localName)
    {
        // Without a nominated URI the name has no namespace.
        return QName.create(nominatedURI == null ? null : nominatedURI.toString(), localName);
    }

    public QName createEncodingTypeName(String namespace, String localName)
    {
        return QName.create(namespace, localName);
    }

    public QName createEncodingTypeName(QName name)
    {
        return QName.create(name.getNamespace(), name.getNCName());
    }

    public QName createEncodingTypeName(NSName name)
    {
        // Only the node name of the NSName is used, placed in the nominated namespace.
        return createEncodingTypeName(name.getNodeName().toString());
    }

    public void addEncodingTypeName(NSField field, QName type)
    {
        typeNames.put(field, type);
    }

    public void addEncodingTypeName(NSName name, QName type)
    {
        typeNames.put(name, type);
    }

    public void addEncodingTypeName(QName name, QName type)
    {
        typeNames.put(name, type);
    }

    public QName getEncodingTypeName(NSField field)
    {
        return typeNames.get(field);
    }

    public QName getEncodingTypeName(NSName name)
    {
        return typeNames.get(name);
    }

    public QName getEncodingTypeName(QName name)
    {
        return typeNames.get(name);
    }

    // decoding

    public void pushState(ProcessingState state)
    {
        states.add(state);
    }

    public ProcessingState popState()
    {
        // An empty stack gives null rather than throwing.
        return states.isEmpty() ? null : states.remove(states.size() - 1);
    }

    public ProcessingState getState()
    {
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    /** The pipeline the decoding fills. */
    public IData getPipeline()
    {
        return pipeline;
    }

    public void putObject(Name id, Object value)
    {
        objects.put(id, value);
    }

    /** The value read with that id; null when none was (yet). */
    public Object getObject(Name id)
    {
        // A value stored as null looks the same as one not read yet; hasObject tells them apart.
        return objects.get(id);
    }

    public boolean hasObject(Name id)
    {
        return objects.containsKey(id);
    }

    public void addForwardRef(SoapForwardRef ref)
    {
        if (forwardRefs == null)
            forwardRefs = IDataFactory.create();
        IDataCursor c = forwardRefs.getCursor();
        // Keys run ref0, ref1 and so on in the order added, so each reference gets its own entry.
        IDataUtil.put(c, "ref" + (nextRef++), ref);
        c.destroy();
    }

    /** The references to values read later, as entries of SoapForwardRef; null for none. */
    public IData getForwardRefIData()
    {
        return forwardRefs;
    }
}
