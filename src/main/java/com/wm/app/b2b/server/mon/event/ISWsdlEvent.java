/*
 * Builds a monitoring event from a published record about a generated WSDL. The superclass
 * constructor gets the record first. This class then sets its own event type and code, and copies
 * seven string entries of the record into fields. The getters return those fields, and nothing
 * changes them after construction.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A WSDL was generated for a service: the service, its interface definition and schema (and their
 * URLs), and how it is invoked.
 */
public class ISWsdlEvent extends ISAuditEvent
{
    static final long serialVersionUID = 1L;

    String gServiceName;
    String gInterfaceDefinition;
    String gInterfaceDefinitionUrl;
    String gInterfaceSchema;
    String gInterfaceSchemaUrl;
    String gInvocationProtocol;
    String gInvocationUrl;

    public ISWsdlEvent(IData pub)
    {
        super(pub);
        // These assignments run after super(pub), so this type text and code are the ones the
        // event carries, whatever the superclass constructor set.
        gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.WSDL_EVENT), Util.getLocale(),
                                    ISMExceptionBundle.WSDL_EVENT, null);
        gEventCode = ISMonEvtMgr.IS_WSDL_EVENT;
        // With a null record, every field stays null and only the type and code are set.
        if (pub != null) {
            IDataCursor idc = pub.getCursor();
            // The keys are the record's field names, matched exactly as written. The cursor is
            // destroyed only after all seven reads.
            gServiceName = IDataUtil.getString(idc, "ServiceName");
            gInterfaceDefinition = IDataUtil.getString(idc, "InterfaceDefinition");
            gInterfaceDefinitionUrl = IDataUtil.getString(idc, "InterfaceDefinitionUrl");
            gInterfaceSchema = IDataUtil.getString(idc, "InterfaceSchema");
            gInterfaceSchemaUrl = IDataUtil.getString(idc, "InterfaceSchemaUrl");
            gInvocationProtocol = IDataUtil.getString(idc, "InvocationProtocol");
            gInvocationUrl = IDataUtil.getString(idc, "InvocationUrl");
            idc.destroy();
        }
    }

    public String getServiceName()
    {
        return gServiceName;
    }

    public String getInterfaceDefinition()
    {
        return gInterfaceDefinition;
    }

    public String getInterfaceDefinitionUrl()
    {
        return gInterfaceDefinitionUrl;
    }

    public String getInterfaceSchema()
    {
        return gInterfaceSchema;
    }

    public String getInterfaceSchemaUrl()
    {
        return gInterfaceSchemaUrl;
    }

    public String getInvocationProtocol()
    {
        return gInvocationProtocol;
    }

    public String getInvocationUrl()
    {
        return gInvocationUrl;
    }
}
