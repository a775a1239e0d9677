package com.wm.lang.ns;

import com.wm.lang.websvc.BinderLookupInfo;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.lang.wsdl.MEPType;
import com.wm.lang.wsdl.WSDLSource;
import com.wm.lang.wsdl.WSDLWriter;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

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
    static final String KEY_BINDERS = "binders";
    static final String KEY_OPERATIONS = "operations";
    static final String KEY_HANDLERS = "handlers";
    static final String KEY_WSDL = "wsdl";
    static final String KEY_WSDL_SOURCES = "wsdlSources";
    static final String KEY_IS_GENERATED_WSDL = "createdFromISGeneratedWSDL";

    /** The kinds of descriptor getWSDType gives. */
    public static final int WSD_SERVICE_FIRST = 1;
    public static final int WSD_WSDL_FIRST = 2;

    protected Values definition;

    private WSBinder[] binders;
    private WSOperation[] operations;
    private WSHandler[] handlers;
    private javax.wsdl.Definition cachedDefinition;

    protected NSWSDescriptor(Namespace ns)
    {
        super(ns);
    }

    public static NSWSDescriptor create(Namespace ns, Values v)
    {
        NSWSDescriptor d = new NSWSDescriptor(ns);
        // A null definition becomes an empty record, so the getters never meet a null definition.
        // The node base is set from the same object, so both read one record.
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
        // A descriptor without a stored kind counts as service-first (1).
        return definition.getInt(KEY_WSD_TYPE, WSD_SERVICE_FIRST);
    }

    public boolean checkAclsInternally()
    {
        // Either the string "yes" in any case, or a value getBoolean reads as true, turns internal
        // ACL checks on.
        return "yes".equalsIgnoreCase(definition.getString(KEY_CHECK_ACLS)) || definition.getBoolean(KEY_CHECK_ACLS);
    }

    public boolean isAttachmentEnabled()
    {
        return definition.getBoolean(KEY_ATTACHMENTS);
    }

    public boolean isCompatibilityModeEnabled()
    {
        // Compatibility mode is on when the key is absent. Only a stored value that getBoolean
        // reads as false turns it off.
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
        // A missing namespace becomes "", which QName takes as no namespace. The local part is
        // passed as stored.
        return new javax.xml.namespace.QName(ns == null ? "" : ns, q.getString("local"));
    }

    /** The WS-Security policies attached; null for none. */
    public String[] getPolicyIds()
    {
        return definition.getStringArray(KEY_POLICY_IDS);
    }

    /** True when this WSDL-first descriptor was made from a WSDL the server generated. */
    public boolean isCreatedFromISGeneratedWSDL()
    {
        return definition.getBoolean(KEY_IS_GENERATED_WSDL);
    }

    /** The binders, each read from a record of the "binders" list. */
    public synchronized WSBinder[] getBinders()
    {
        // Built once and then cached, so later edits to the "binders" list are not seen. The lock
        // keeps two threads from building two arrays. Callers get the cached array itself, not a
        // copy.
        if (binders == null)
        {
            Values[] b = definition.getValuesArray(KEY_BINDERS);
            binders = new WSBinder[b == null ? 0 : b.length];
            for (int i = 0; i < binders.length; i++)
                binders[i] = new WSBinder(this, b[i]);
        }
        return binders;
    }

    /** The binder of that binder or binding name; null for none. */
    public WSBinder getBinder(String name)
    {
        if (name == null)
            return null;
        WSBinder[] b = getBinders();
        for (int i = 0; i < b.length; i++)
        {
            // Either name matches, and the first binder in list order wins.
            if (name.equals(b[i].getBinderName()) || name.equals(b[i].getBindingName()))
                return b[i];
        }
        return null;
    }

    /**
     * The binder a request is for: the one of the port its URL names, else the first of its SOAP
     * protocol.
     */
    public WSBinder findBinder(BinderLookupInfo info)
    {
        WSBinder[] b = getBinders();
        String port = info.getServiceName() == null ? null : info.getServiceName().getPortName();
        WSBinder byProtocol = null;
        for (int i = 0; i < b.length; i++)
        {
            // A request without a SOAP protocol matches binders of any protocol.
            boolean protocol = info.getSoapProtocol() == null || info.getSoapProtocol().equals(b[i].getSOAPProtocol());
            // A port match returns at once, even when an earlier binder already matched by
            // protocol. Without a port match, the first protocol match is used.
            if (port != null && port.equals(b[i].getPortName()))
                return b[i];
            if (protocol && byProtocol == null)
                byProtocol = b[i];
        }
        return byProtocol;
    }

    /** The first binder of that SOAP protocol having an operation of that SOAP action or name. */
    public WSBinder findBinder(String soapActionOrOperation, String soapProtocol)
    {
        WSBinder[] b = getBinders();
        WSOperation[] ops = getOperations();
        for (int i = 0; i < b.length; i++)
        {
            // A null protocol accepts every binder.
            if (soapProtocol != null && !soapProtocol.equals(b[i].getSOAPProtocol()))
                continue;
            for (int j = 0; j < ops.length; j++)
            {
                // Operations belong to the whole descriptor, so any matching operation returns the
                // current binder. A null action or name never matches.
                if (soapActionOrOperation != null && (soapActionOrOperation.equals(ops[j].getSoapAction())
                        || soapActionOrOperation.equals(ops[j].getOperationName())))
                    return b[i];
            }
        }
        return null;
    }

    /**
     * The operations, each read from a record of the "operations" list: operationName,
     * serviceName, soapAction, mep, and the request and response records ("body" with
     * "ownerType" and a "record" or "useSignature", "headers", response "faults"). A body of
     * owner type 1 with no record takes the service's own input or output signature.
     */
    public synchronized WSOperation[] getOperations()
    {
        if (operations == null)
        {
            Values[] o = definition.getValuesArray(KEY_OPERATIONS);
            operations = new WSOperation[o == null ? 0 : o.length];
            for (int i = 0; i < operations.length; i++)
            {
                String svc = o[i].getString("serviceName");
                NSName svcName = svc == null ? null : NSName.create(svc);
                Values reqV = o[i].getValues("request");
                Values respV = o[i].getValues("response");
                // A missing request or response still gets a body and an empty header list.
                // readBody may then fill the body from the service's signature.
                WSReqMessage req = new WSReqMessage(readBody(reqV, svcName, true), readHeaders(reqV));
                WSFault[] faults = null;
                // Faults stay null when there is no response or no "faults" list. Headers, by
                // contrast, are always at least an empty array.
                Values[] f = respV == null ? null : respV.getValuesArray("faults");
                if (f != null)
                {
                    faults = new WSFault[f.length];
                    for (int j = 0; j < f.length; j++)
                        faults[j] = new WSFault(f[j].getString("name"), readRecord(f[j]), f[j].getBoolean("addedByClient"));
                }
                WSRespMessage resp = new WSRespMessage(readBody(respV, svcName, false), readHeaders(respV), faults);
                operations[i] = new WSOperation(this, o[i].getString("operationName"), svcName,
                        o[i].getString("soapAction"), MEPType.fromString(o[i].getString("mep")), req, resp);
            }
        }
        return operations;
    }

    public WSOperation getOperation(String name)
    {
        WSOperation[] ops = getOperations();
        // A null name finds nothing.
        for (int i = 0; name != null && i < ops.length; i++)
        {
            if (name.equals(ops[i].getOperationName()))
                return ops[i];
        }
        return null;
    }

    private WSBody readBody(Values msg, NSName svcName, boolean input)
    {
        Values body = msg == null ? null : msg.getValues("body");
        // A missing body, or a body without "ownerType", counts as owned by the service.
        int owner = body == null ? WSBody.OWNER_SERVICE : body.getInt("ownerType", WSBody.OWNER_SERVICE);
        NSRecord rec = body == null ? null : readRecord(body);
        // The signature fallback applies only when no record resolved, the body is service-owned,
        // a service name is given and the node has a namespace. Input bodies take the signature's
        // input, response bodies its output.
        if (rec == null && owner == WSBody.OWNER_SERVICE && svcName != null && ns != null)
        {
            NSNode svc = ns.getNode(svcName);
            if (svc instanceof NSService && ((NSService) svc).getSignature() != null)
            {
                NSSignature sig = ((NSService) svc).getSignature();
                rec = input ? sig.getInput() : sig.getOutput();
            }
        }
        return new WSBody(rec, owner);
    }

    private NSRecord readRecord(Values v)
    {
        // An inline "record" wins over "recordRef". A reference to a missing or non-record node
        // gives null.
        Values r = v.getValues("record");
        if (r != null)
            return NSRecord.createRecord(ns, r);
        String ref = v.getString("recordRef");
        if (ref != null && ns != null)
        {
            NSNode n = ns.getNode(NSName.create(ref));
            if (n instanceof NSRecord)
                return (NSRecord) n;
        }
        return null;
    }

    private WSHeader[] readHeaders(Values msg)
    {
        Values[] h = msg == null ? null : msg.getValuesArray("headers");
        WSHeader[] headers = new WSHeader[h == null ? 0 : h.length];
        for (int i = 0; i < headers.length; i++)
        {
            String nsURI = h[i].getString("namespace");
            String local = h[i].getString("name");
            // The header's local name also serves as its name.
            headers[i] = new WSHeader(local, com.wm.util.QName.create(nsURI, local), readRecord(h[i]),
                    h[i].getBoolean("required"));
        }
        return headers;
    }

    /** The handlers registered on the descriptor, from the "handlers" list. */
    public synchronized WSHandler[] getHandlers()
    {
        if (handlers == null)
        {
            Values[] h = definition.getValuesArray(KEY_HANDLERS);
            handlers = new WSHandler[h == null ? 0 : h.length];
            for (int i = 0; i < handlers.length; i++)
                handlers[i] = new WSHandler(h[i].getString("name"), h[i].getString("policyType"),
                        h[i].getString("effectivePolicyName"));
        }
        return handlers;
    }

    /** The WSDL documents a WSDL-first descriptor was made from; null for none. */
    public WSDLSource[] getExternalWSDLSources()
    {
        // Built anew on every call; nothing is cached.
        Values[] s = definition.getValuesArray(KEY_WSDL_SOURCES);
        if (s == null)
            return null;
        WSDLSource[] sources = new WSDLSource[s.length];
        for (int i = 0; i < s.length; i++)
        {
            String text = s[i].getString("content");
            byte[] content = null;
            try
            {
                // UTF-8 is supported on every Java platform, so the catch does not run. A source
                // without text keeps null content.
                content = text == null ? null : text.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }
            sources[i] = new WSDLSource(s[i].getString("contextURI"), content);
        }
        return sources;
    }

    /**
     * The WSDL of the descriptor: the one it keeps (WSDL-first), else one generated from its
     * binders and operations.
     */
    public String writeWSDL() throws NSException
    {
        // A stored WSDL always wins over generating one from the binders and operations.
        String wsdl = definition.getString(KEY_WSDL);
        if (wsdl != null)
            return wsdl;
        return new WSDLWriter(this).write();
    }

    /**
     * The WSDL as UTF-8 bytes; an import location names one of the descriptor's WSDL sources
     * instead (null, or one it lacks, gives the WSDL itself).
     */
    public byte[] writeWSDLAsBytes(String importLocation) throws NSException
    {
        WSDLSource[] sources = getExternalWSDLSources();
        // The first source with that context URI and non-null content is returned. A source
        // without content falls through to the descriptor's WSDL.
        for (int i = 0; importLocation != null && sources != null && i < sources.length; i++)
        {
            if (importLocation.equals(sources[i].getContextURI()) && sources[i].getContent() != null)
                return sources[i].getContent();
        }
        try
        {
            return writeWSDL().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new NSException(e.toString());
        }
    }

    /** The WSDL parsed; kept until the descriptor changes. */
    public synchronized javax.wsdl.Definition getCachedDefinition() throws NSException
    {
        // A failed parse throws before the assignment, so the cache stays empty and the next call
        // parses again.
        if (cachedDefinition == null)
            cachedDefinition = validateAndReturnWSDL();
        return cachedDefinition;
    }

    /** Parses the descriptor's WSDL, failing with its reason when it is not a valid WSDL. */
    public javax.wsdl.Definition validateAndReturnWSDL() throws NSException
    {
        try
        {
            javax.wsdl.xml.WSDLReader reader = javax.wsdl.factory.WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            // Imports are followed, and ISImportsResolver resolves them against base.
            reader.setFeature("javax.wsdl.importDocuments", true);
            byte[] bytes = writeWSDLAsBytes(null);
            WSDLSource[] sources = getExternalWSDLSources();
            // The base is the first source's context URI, else the external WSDL URL, which may be
            // null.
            String base = sources != null && sources.length > 0 ? sources[0].getContextURI() : getExternalWSDLURL();
            return reader.readWSDL(new com.wm.lang.wsdl.ISImportsResolver(this, bytes, base));
        }
        catch (javax.wsdl.WSDLException e)
        {
            throw new NSException(e.getMessage());
        }
    }

    public Values getValues()
    {
        // Keys in the node base overwrite the same keys copied from the definition.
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
