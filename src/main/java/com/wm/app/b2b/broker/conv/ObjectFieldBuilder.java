package com.wm.app.b2b.broker.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.Namespace;

/**
 * Makes the object field of a document type, typed with a Java wrapper type, for a broker field
 * of another than string type.
 */
class ObjectFieldBuilder extends ISRecordBuilder {

    static NSField build(Namespace ns, String name, int javaWrapperType, int dim, String comment, RecordContext context) {
        NSField field = new NSField(ns, name, NSField.FIELD_OBJECT, dim);
        // One of SimpleTypeMapper's codes, such as 6 for Integer.
        field.setJavaWrapperType(javaWrapperType);
        // Optional but not nillable, like the string fields SimpleFieldBuilder makes.
        field.setNillable(false);
        field.setOptional(true);
        if (comment != null) {
            field.setComment(comment);
        }
        return field;
    }
}
