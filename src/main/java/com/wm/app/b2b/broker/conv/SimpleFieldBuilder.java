package com.wm.app.b2b.broker.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.Namespace;

/**
 * Makes the string field of a document type for a broker string or character field.
 */
class SimpleFieldBuilder extends ISRecordBuilder {

    static NSField build(Namespace ns, String name, int dim, String comment, short brokerType, RecordContext context) {
        // The same string field serves string and character broker types. It is optional and not
        // nillable.
        NSField field = new NSField(ns, name, NSField.FIELD_STRING, dim);
        field.setNillable(false);
        field.setOptional(true);
        if (comment != null) {
            field.setComment(comment);
        }
        return field;
    }
}
