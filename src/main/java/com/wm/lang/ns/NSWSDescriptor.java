package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * A web service descriptor node: a web service the server provides (inbound) or consumes
 * (outbound), described by its definition.
 */
public class NSWSDescriptor extends NSNode
{
    public static final NSType TYPE = NSType.create("webServiceDescriptor");

    static final String KEY_INBOUND = "isInbound";
    static final String KEY_TARGET_NS = "targetNamespace";
    static final String KEY_WSD_TYPE = "wsdType";
    static final String KEY_CHECK_ACLS = "check_internal_acls";
    static final String KEY_ATTACHMENTS = "attachmentEnabled";
    static final String KEY_COMPATIBILITY = "compatibilityMode";
    static final String KEY_HEADERS_IN_PIPELINE = "headersInPipeline";
    static final String KEY_RAW_ARRAY = "rawArray";
    static final String KEY_EXTERNAL_WSDL_URL = "externalWSDLURL";
    static final String KEY_EXTERNAL_SERVICE = "externalServiceName";
    static final String KEY_POLICY_IDS = "policyIds";

    /** The kinds of descriptor getWSDType gives. */
    public static final int WSD_SERVICE_FIRST = 1;
    public static final int WSD_WSDL_FIRST = 2;

    protected Values definition;

    protected NSWSDescriptor(Namespace ns)
    {
        super(ns);
    }

    public static NSWSDescriptor create(Namespace ns, Values v)
    {
        NSWSDescriptor d = new NSWSDescriptor(ns);
        d.definition = v == null ? new Values() : v;
        d.setNodeBase(d.definition);
        return d;
    }

    public NSType getNodeTypeObj()
    {
        return TYPE;
    }

    public boolean isInbound()
    {
        return definition.getBoolean(KEY_INBOUND);
    }

    public String getTargetNamespace()
    {
        return definition.getString(KEY_TARGET_NS);
    }

    public int getWSDType()
    {
        return definition.getInt(KEY_WSD_TYPE, WSD_SERVICE_FIRST);
    }

    public boolean checkAclsInternally()
    {
        return "yes".equalsIgnoreCase(definition.getString(KEY_CHECK_ACLS)) || definition.getBoolean(KEY_CHECK_ACLS);
    }

    public boolean isAttachmentEnabled()
    {
        return definition.getBoolean(KEY_ATTACHMENTS);
    }

    public boolean isCompatibilityModeEnabled()
    {
        return definition.get(KEY_COMPATIBILITY) == null || definition.getBoolean(KEY_COMPATIBILITY);
    }

    public boolean isHeadersInPipelineEnabled()
    {
        return definition.getBoolean(KEY_HEADERS_IN_PIPELINE);
    }

    public boolean isRawArray()
    {
        return definition.getBoolean(KEY_RAW_ARRAY);
    }

    /** The WSDL a consumer or WSDL-first provider was made from; null for none. */
    public String getExternalWSDLURL()
    {
        return definition.getString(KEY_EXTERNAL_WSDL_URL);
    }

    /** The service name of the external WSDL: a record of "namespace" and "local". */
    public javax.xml.namespace.QName getExternalServiceName()
    {
        Values q = definition.getValues(KEY_EXTERNAL_SERVICE);
        if (q == null)
            return null;
        String ns = q.getString("namespace");
        return new javax.xml.namespace.QName(ns == null ? "" : ns, q.getString("local"));
    }

    /** The WS-Security policies attached; null for none. */
    public String[] getPolicyIds()
    {
        return definition.getStringArray(KEY_POLICY_IDS);
    }

    public Values getValues()
    {
        Values v = definition.copy();
        Values base = super.getValues();
        for (java.util.Enumeration e = base.keys(); e.hasMoreElements();)
        {
            String k = (String) e.nextElement();
            v.put(k, base.get(k));
        }
        return v;
    }
}
