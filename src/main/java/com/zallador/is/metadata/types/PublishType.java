package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

import java.util.UUID;

/**
 * Whether an asset was published itself or only as the reference of another. Each value is a concept of its taxonomy in the registry; its key is made from the
 * taxonomy and value names, so it is the same on every server.
 */
public enum PublishType
{
    PUBLISHED("Published"),
    REFERENCED("Referenced");

    private final String _label;
    private final String _conceptKey;

    private PublishType(String label)
    {
        _label = label;
        // The key is a type-3 (MD5) UUID of "PublishType/" plus the constant's name. A new label
        // keeps it; a renamed constant gets a new key.
        _conceptKey = "uddi:" + UUID.nameUUIDFromBytes(("PublishType/" + name()).getBytes());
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
