package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

import java.util.UUID;

/**
 * Whether an asset may be reused by others. Each value is a concept of its taxonomy in the registry; its key is made from the
 * taxonomy and value names, so it is the same on every server.
 */
public enum ReusableType
{
    REUSABLE("Reusable"),
    NOT_REUSABLE("Not Reusable");

    private final String _label;
    private final String _conceptKey;

    private ReusableType(String label)
    {
        _label = label;
        // The key is a type-3 (MD5) UUID of "ReusableType/" plus the constant's name. A new label
        // keeps it; a renamed constant gets another key.
        _conceptKey = "uddi:" + UUID.nameUUIDFromBytes(("ReusableType/" + name()).getBytes());
    }

    public String getLabel()
    {
        return _label;
    }

    public String getConceptKey()
    {
        return _conceptKey;
    }

    /**
     * The registry's concept for this value, read through the extraction's registry.
     */
    public Concept getAsConcept(BeanExtraction beanExtr)
    {
        // Found by key alone, so it depends only on the constant's name.
        return beanExtr.getConcept(_conceptKey);
    }
}
