package com.wm.lang.schema.xsd;

import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SimpleType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A schema as compiled: its target namespace, the named simple types it declares, and the
 * sources it was compiled from (which XML documents are validated against).
 */
public class CompiledSchema implements Schema
{
    private final String targetNamespace;
    /**
     * Insertion order, so getSimpleTypeNames lists types as they were added; adding a name again
     * replaces its type but keeps its place.
     */
    private final Map simpleTypes = new LinkedHashMap();
    private final XSDSource[] sources;

    public CompiledSchema(String targetNamespace, XSDSource[] sources)
    {
        this.targetNamespace = targetNamespace;
        this.sources = sources;
    }

    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    public SimpleType getSimpleType(String ncName)
    {
        return (SimpleType) simpleTypes.get(ncName);
    }

    void addSimpleType(String ncName, SimpleType t)
    {
        simpleTypes.put(ncName, t);
    }

    public String[] getSimpleTypeNames()
    {
        return (String[]) simpleTypes.keySet().toArray(new String[simpleTypes.size()]);
    }

    public XSDSource[] getSources()
    {
        // Returned as given, not copied.
        return sources;
    }
}
