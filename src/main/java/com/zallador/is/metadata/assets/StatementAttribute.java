package com.zallador.is.metadata.assets;

/**
 * A literal statement: the predicate has a plain value.
 */
public class StatementAttribute extends Attribute {

    private final Object _value;

    /**
     * E is used only for the argument. The value is stored as an Object.
     */
    public <E> StatementAttribute(String predicate, E value) {
        super(predicate);
        this._value = value;
    }

    public Object getValue() {
        return this._value;
    }
}
