package com.zallador.is.metadata.assets;

/**
 * One statement an extraction holds about an individual: a predicate and its value.
 */
public abstract class Attribute {

    private final String _predicate;

    protected Attribute(String predicate) {
        this._predicate = predicate;
    }

    public String getPredicate() {
        return this._predicate;
    }

    public abstract Object getValue();

    public String toString() {
        // A null value prints as "null".
        return String.valueOf(getValue());
    }
}
