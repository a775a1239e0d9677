package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;

import com.wm.lang.ns.NSField;

/**
 * Makes the broker field definition of a string or object field of a document type: strings are
 * Unicode strings, objects the broker type of their Java wrapper type. The definition is that of
 * one value; the field's name ("x[]", "x[][]") makes the sequences of a list or table.
 */
class EventTypeSimpleFieldBuilder {

    static BrokerAdminTypeDef build(NSField field, String fieldName, int dim, int fieldType, String comment,
                                    EventTypeDefContext context) {
        // Any non-string field goes by its wrapper type: 12 (BigInteger) gives a decimal, and 0
        // (any object) or 10 (byte[]) gives bytes.
        short type = (fieldType == NSField.FIELD_STRING)
                         ? BrokerAdminTypeDef.FIELD_TYPE_UNICODE_STRING
                         : SimpleTypeMapper.getBrokerType(field.getJavaWrapperType());
        BrokerAdminTypeDef def = new BrokerAdminTypeDef(type);
        // A null comment leaves the definition without a description.
        if (comment != null) {
            def.setDescription(comment);
        }
        return def;
    }
}
