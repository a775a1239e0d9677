package com.wm.lang.websvc;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.wsdl.MEPType;

/**
 * An operation of a descriptor: the service it invokes, its SOAP action, exchange pattern and its
 * request and response messages.
 */
public class WSOperation
{
    /** The Java wrapper type of an object field holding an XOPObject (base64Binary content). */
    private static final int JAVA_TYPE_XOP_OBJECT = 13;

    private NSWSDescriptor wsd;
    private String operationName;
    private NSName serviceName;
    private String soapAction;
    private MEPType mepType;
    private WSReqMessage request;
    private WSRespMessage response;

    public WSOperation(NSWSDescriptor wsd, String operationName, NSName serviceName, String soapAction,
                       MEPType mepType, WSReqMessage request, WSRespMessage response)
    {
        this.wsd = wsd;
        this.operationName = operationName;
        this.serviceName = serviceName;
        this.soapAction = soapAction;
        // A null pattern defaults to in-out.
        this.mepType = mepType == null ? MEPType.MEP_URI_IN_OUT : mepType;
        this.request = request;
        this.response = response;
    }

    public String getOperationName()
    {
        return operationName;
    }

    public NSName getServiceName()
    {
        return serviceName;
    }

    /** The service node the operation invokes, looked up now in the descriptor's namespace. */
    public NSNode getService()
    {
        // Returns null without a service name or namespace. The node itself can also be absent
        // from the namespace.
        if (serviceName == null || wsd.getNamespace() == null)
            return null;
        return wsd.getNamespace().getNode(serviceName);
    }

    public String getSoapAction()
    {
        return soapAction;
    }

    public MEPType getMEPType()
    {
        return mepType;
    }

    public WSReqMessage getWSRequest()
    {
        return request;
    }

    public WSRespMessage getWSResponse()
    {
        return response;
    }

    /** Whether the request (forRequest) or response body holds an XOP (MTOM) object field. */
    public boolean isXOPObjectPresent(boolean forRequest)
    {
        // A response is a WSReqMessage subtype, so both share this path.
        WSReqMessage m = forRequest ? request : response;
        if (m == null || m.getWSBody() == null)
            return false;
        return hasXOP(m.getWSBody().getNSRecord(), 0);
    }

    private static boolean hasXOP(NSRecord rec, int depth)
    {
        // The depth cap ends recursion through records that contain themselves. Nesting deeper
        // than 32 is reported as having no XOP field.
        if (rec == null || depth > 32)
            return false;
        // A resolved reference is checked through its target. An unresolved one is checked through
        // its own fields.
        if (rec instanceof NSRecordRef && ((NSRecordRef) rec).getNSRecord() != null)
            rec = ((NSRecordRef) rec).getNSRecord();
        NSField[] fields = rec.getFields();
        for (int i = 0; fields != null && i < fields.length; i++)
        {
            // Only object fields whose wrapper type is the XOP one count.
            if (fields[i].getType() == NSField.FIELD_OBJECT
                    && fields[i].getJavaWrapperType() == JAVA_TYPE_XOP_OBJECT)
                return true;
            // Nested records are searched depth-first. The first hit ends the search.
            if (fields[i] instanceof NSRecord && hasXOP((NSRecord) fields[i], depth + 1))
                return true;
        }
        return false;
    }
}
