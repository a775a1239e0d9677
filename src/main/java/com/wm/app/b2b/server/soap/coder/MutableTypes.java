package com.wm.app.b2b.server.soap.coder;

import com.wm.util.QName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashSet;

/**
 * Determination of whether a type is mutable or not.
 */
class MutableTypes {
    /**
     * This set holds classes whose instances cannot be changed after creation. Exact class
     * matching is used, so subclasses count as mutable.
     */
    HashSet _immutableTypes = new HashSet();

    MutableTypes() {
        _immutableTypes.add(BigDecimal.class);
        _immutableTypes.add(BigInteger.class);
        _immutableTypes.add(Boolean.class);
        _immutableTypes.add(Byte.class);
        _immutableTypes.add(Character.class);
        _immutableTypes.add(Double.class);
        _immutableTypes.add(Float.class);
        _immutableTypes.add(Integer.class);
        _immutableTypes.add(Long.class);
        _immutableTypes.add(Short.class);
        _immutableTypes.add(String.class);
        _immutableTypes.add(QName.class);
    }
    /**
     * Determine if a Class object is a mutable type, or not.
     * @param c The class object.
     * @return true if the class is mutable, false if not mutable.
     */
    boolean contains(Class c) {
        // Any class not in the set, including null, is reported as mutable. Callers should
        // therefore treat unknown types as needing a copy.
        return !_immutableTypes.contains(c);
    }
}
