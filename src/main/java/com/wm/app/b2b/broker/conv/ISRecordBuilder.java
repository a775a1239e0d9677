package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerException;

/**
 * Base of the builders of document type fields from a broker type definition: what a sequence
 * field holds.
 */
abstract class ISRecordBuilder {

    /**
     * How many sequences are nested in the field: 1 for a sequence of non-sequences, 2 for a
     * sequence of sequences ...
     */
    static int getSequenceDimension(BrokerAdminTypeDef def, String fullName, RecordContext context)
        throws BrokerException
    {
        int dimension = 0;
        String name = fullName;
        // For a sequence of sequences of ints named x, both x and x[] are sequences and x[][] is
        // not, so this gives 2. A non-sequence field gives 0.
        while (def.getFieldType(name) == BrokerAdminTypeDef.FIELD_TYPE_SEQUENCE) {
            dimension++;
            name = name + "[]";
        }
        return dimension;
    }

    /**
     * The type of the innermost elements of a sequence field of that dimension.
     */
    static short getSequenceType(BrokerAdminTypeDef def, String fullName, int dimension, RecordContext context)
        throws BrokerException
    {
        StringBuffer name = new StringBuffer(fullName);
        // One "[]" is added per level, so dimension 0 asks for the type of the field itself.
        for (int i = 0; i < dimension; i++) {
            name.append("[]");
        }
        return def.getFieldType(name.toString());
    }
}
