package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;

/**
 * Makes the broker structure definition of a document or document reference field; its fields
 * are added to it, and the field's name ("x[]") makes the sequence of a document list.
 */
class EventTypeStructBuilder {

    static BrokerAdminTypeDef build(String fieldName, int dim, String comment, EventTypeDefContext context) {
        // Starts with no fields; a null comment leaves it without a description.
        BrokerAdminTypeDef def = new BrokerAdminTypeDef(BrokerAdminTypeDef.FIELD_TYPE_STRUCT);
        if (comment != null) {
            def.setDescription(comment);
        }
        return def;
    }
}
