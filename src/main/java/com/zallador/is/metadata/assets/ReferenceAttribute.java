package com.zallador.is.metadata.assets;

import java.net.URI;

/**
 * A reference statement: the predicate points at another individual, which the subject may
 * contain.
 */
public class ReferenceAttribute extends Attribute {

    private final URI _ref;
    private final boolean _isContained;

    public ReferenceAttribute(String predicate, URI ref, boolean isContained) {
        super(predicate);
        this._ref = ref;
        this._isContained = isContained;
    }

    /**
     * The return type is narrowed to URI so callers need no cast.
     */
    public URI getValue() {
        return this._ref;
    }

    public boolean isContained() {
        return this._isContained;
    }

    public String toString() {
        // Prints as "-> " and the URI, with " (contained)" added when the subject contains the
        // individual.
        return "-> " + this._ref + (this._isContained ? " (contained)" : "");
    }
}
