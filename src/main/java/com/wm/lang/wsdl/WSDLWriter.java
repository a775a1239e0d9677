/*
 * Builds a WSDL 1.1 document as one string by appending to a single buffer in a fixed order:
 * types, messages, port type, bindings, then service. The constructor fixes the target namespace
 * and whether schema entries and message parts use rpc style; write then walks the operations
 * three times (schema, messages, port type) and the binders twice (bindings, then ports). The
 * passes must agree on names: messages are op + "_Input", op + "_Output" or op + "_" + fault +
 * "_Fault", and rpc record parts point at complex types named element name + "_" + field name.
 * Operations with the in-only pattern get no response schema, output message or output element
 * anywhere.
 */
package com.wm.lang.wsdl;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * Writes the WSDL 1.1 of a service-first descriptor from its operations and binders: a schema of
 * the request and response records (for document style one element per message, named after the
 * operation and operation + "Response"; for rpc style one part per top-level field), the messages,
 * one port type, one binding per binder (SOAP 1.1 or 1.2, its style and use) and a service with
 * one port per binder at the binder's address.
 */
public class WSDLWriter
{
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";
    static final String SOAP11 = "http://schemas.xmlsoap.org/wsdl/soap/";
    static final String SOAP12 = "http://schemas.xmlsoap.org/wsdl/soap12/";
    static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    static final String HTTP_TRANSPORT = "http://schemas.xmlsoap.org/soap/http";

    /** The schema types of the object wrapper types, by the wrapper type's number. */
    private static final String[] OBJECT_TYPES = {"anyType", "boolean", "byte", "string", "double", "float",
        "int", "long", "short", "dateTime", "base64Binary", "decimal", "integer", "base64Binary"};

    private NSWSDescriptor wsd;
    private String tns;
    /**
     * Style of every schema entry and message part; the binding elements instead take their style
     * from each binder in writeBinding.
     */
    private boolean rpc;
    private StringBuffer out = new StringBuffer();

    public WSDLWriter(NSWSDescriptor wsd)
    {
        this.wsd = wsd;
        tns = wsd.getTargetNamespace();
        if (tns == null || tns.length() == 0)
            tns = "http://localhost/" + new WSDServiceName(wsd, false).getNCName();
        WSBinder[] binders = wsd.getBinders();
        // Only the first binder decides rpc; with no binders the writer uses document style.
        rpc = binders.length > 0 && "rpc".equalsIgnoreCase(binders[0].getBindingStyle());
    }

    /**
     * Assembles and returns the whole document; out is not reset here, so a second call on the
     * same writer appends a second copy after the first.
     */
    public String write()
    {
        String svc = new WSDServiceName(wsd, false).getNCName();
        String portType = svc + "_PortType";
        WSBinder[] binders = wsd.getBinders();
        // All bindings share one port type, named by the first binder when it gives one, else svc
        // + "_PortType".
        if (binders.length > 0 && binders[0].getPortTypeName() != null)
            portType = binders[0].getPortTypeName();
        WSOperation[] ops = wsd.getOperations();

        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.append("<wsdl:definitions name=\"").append(esc(svc)).append("\" targetNamespace=\"").append(esc(tns))
           .append("\" xmlns:wsdl=\"").append(WSDL).append("\" xmlns:xsd=\"").append(XSD)
           .append("\" xmlns:soap=\"").append(SOAP11).append("\" xmlns:soap12=\"").append(SOAP12)
           .append("\" xmlns:soapenc=\"").append(SOAP_ENC).append("\" xmlns:tns=\"").append(esc(tns)).append("\">\n");

        out.append(" <wsdl:types>\n  <xsd:schema targetNamespace=\"").append(esc(tns)).append("\">\n");
        // Holds the schema names already emitted so an element shared by operations, such as two
        // faults with the same name, is written once; in rpc style it also holds the name + "_" +
        // field names of the complex types.
        Set<String> written = new HashSet<String>();
        for (int i = 0; i < ops.length; i++)
        {
            writeMessageSchema(ops[i].getOperationName(), body(ops[i].getWSRequest()), written);
            if (ops[i].getMEPType() != MEPType.MEP_URI_IN_ONLY)
                writeMessageSchema(ops[i].getOperationName() + "Response", body(ops[i].getWSResponse()), written);
            // Faults are written even for in-only operations; the pattern only suppresses the
            // response element.
            WSFault[] faults = ops[i].getWSResponse() == null ? new WSFault[0] : ops[i].getWSResponse().getFaults();
            for (int j = 0; j < faults.length; j++)
            {
                writeMessageSchema(faults[j].getName(), faults[j].getNSRecord(), written);
            }
        }
        out.append("  </xsd:schema>\n </wsdl:types>\n");

        for (int i = 0; i < ops.length; i++)
        {
            String op = ops[i].getOperationName();
            // The element name passed here must equal the one given to writeMessageSchema for the
            // same message, because document-style parts refer to it as tns:name.
            writeMessage(op + "_Input", op, body(ops[i].getWSRequest()));
            if (ops[i].getMEPType() != MEPType.MEP_URI_IN_ONLY)
                writeMessage(op + "_Output", op + "Response", body(ops[i].getWSResponse()));
            WSFault[] faults = ops[i].getWSResponse() == null ? new WSFault[0] : ops[i].getWSResponse().getFaults();
            for (int j = 0; j < faults.length; j++)
                writeMessage(op + "_" + faults[j].getName() + "_Fault", faults[j].getName(), faults[j].getNSRecord());
        }

        out.append(" <wsdl:portType name=\"").append(esc(portType)).append("\">\n");
        for (int i = 0; i < ops.length; i++)
        {
            String op = ops[i].getOperationName();
            out.append("  <wsdl:operation name=\"").append(esc(op)).append("\">\n");
            out.append("   <wsdl:input message=\"tns:").append(esc(op)).append("_Input\"/>\n");
            if (ops[i].getMEPType() != MEPType.MEP_URI_IN_ONLY)
                out.append("   <wsdl:output message=\"tns:").append(esc(op)).append("_Output\"/>\n");
            WSFault[] faults = ops[i].getWSResponse() == null ? new WSFault[0] : ops[i].getWSResponse().getFaults();
            for (int j = 0; j < faults.length; j++)
                out.append("   <wsdl:fault name=\"").append(esc(faults[j].getName())).append("\" message=\"tns:")
                   .append(esc(op + "_" + faults[j].getName() + "_Fault")).append("\"/>\n");
            out.append("  </wsdl:operation>\n");
        }
        out.append(" </wsdl:portType>\n");

        for (int b = 0; b < binders.length; b++)
            writeBinding(binders[b], portType, ops);

        out.append(" <wsdl:service name=\"").append(esc(svc)).append("\">\n");
        for (int b = 0; b < binders.length; b++)
        {
            // Each port's address uses the prefix of its own binder's SOAP version, matching the
            // binding writeBinding wrote for that binder.
            String soap = WSBinder.SOAP_12.equals(binders[b].getSOAPProtocol()) ? "soap12" : "soap";
            out.append("  <wsdl:port name=\"").append(esc(portName(binders[b]))).append("\" binding=\"tns:")
               .append(esc(binders[b].getBindingName())).append("\">\n");
            out.append("   <").append(soap).append(":address location=\"").append(esc(binders[b].buildLocationURI()))
               .append("\"/>\n  </wsdl:port>\n");
        }
        out.append(" </wsdl:service>\n</wsdl:definitions>\n");
        return out.toString();
    }

    private static String portName(WSBinder b)
    {
        // Falls back to the binding name plus "_Port", e.g. binding "OrdersBinding" gives port
        // "OrdersBinding_Port".
        return b.getPortName() != null ? b.getPortName() : b.getBindingName() + "_Port";
    }

    private static NSRecord body(WSReqMessage m)
    {
        // Null for a missing message or body; writeMessageSchema then emits an empty sequence in
        // document style, and rpc messages get no parts.
        if (m == null || m.getWSBody() == null)
            return null;
        return resolve(m.getWSBody().getNSRecord());
    }

    private static NSRecord resolve(NSRecord r)
    {
        // A reference whose target is loaded is replaced by that target so its fields are read; a
        // reference without one is returned as it is.
        if (r instanceof NSRecordRef && ((NSRecordRef) r).getNSRecord() != null)
            return ((NSRecordRef) r).getNSRecord();
        return r;
    }

    private void writeMessageSchema(String name, NSRecord rec, Set<String> written)
    {
        // Set.add returns false for a name already present, so a repeated message name writes
        // nothing.
        if (!written.add(name))
            return;
        // In rpc style no element is written for the message; only its top-level record fields get
        // named complex types, because writeMessage gives scalar parts xsd types directly.
        if (rpc)
        {
            NSField[] fields = rec == null ? null : rec.getFields();
            for (int i = 0; fields != null && i < fields.length; i++)
            {
                if (fields[i] instanceof NSRecord && written.add(name + "_" + fields[i].getName()))
                {
                    out.append("   <xsd:complexType name=\"").append(esc(name + "_" + fields[i].getName())).append("\">\n");
                    writeSequence((NSRecord) fields[i], "    ", 0);
                    out.append("   </xsd:complexType>\n");
                }
            }
            return;
        }
        out.append("   <xsd:element name=\"").append(esc(name)).append("\">\n    <xsd:complexType>\n");
        writeSequence(rec, "     ", 0);
        out.append("    </xsd:complexType>\n   </xsd:element>\n");
    }

    private void writeSequence(NSRecord rec, String indent, int depth)
    {
        rec = resolve(rec);
        out.append(indent).append("<xsd:sequence>\n");
        // Past depth 32 the sequence is written empty, which ends the recursion on a record that
        // contains itself.
        NSField[] fields = rec == null || depth > 32 ? null : rec.getFields();
        for (int i = 0; fields != null && i < fields.length; i++)
        {
            NSField f = fields[i];
            out.append(indent).append(" <xsd:element name=\"").append(esc(f.getName())).append("\"");
            if (f.isOptional())
                out.append(" minOccurs=\"0\"");
            // Any dimension count above zero becomes unbounded; no fixed upper bound is ever
            // written.
            if (f.getDimensions() > 0)
                out.append(" maxOccurs=\"unbounded\"");
            if (f.isNillable())
                out.append(" nillable=\"true\"");
            if (f instanceof NSRecord)
            {
                out.append(">\n").append(indent).append("  <xsd:complexType>\n");
                writeSequence((NSRecord) f, indent + "   ", depth + 1);
                out.append(indent).append("  </xsd:complexType>\n").append(indent).append(" </xsd:element>\n");
            }
            else
                out.append(" type=\"xsd:").append(simpleType(f)).append("\"/>\n");
        }
        out.append(indent).append("</xsd:sequence>\n");
    }

    private static String simpleType(NSField f)
    {
        if (f.getType() == NSField.FIELD_OBJECT)
        {
            int t = f.getJavaWrapperType();
            // Wrapper types 1 to 13 index the table, e.g. 6 gives "int" and 13 gives
            // "base64Binary", the type WSOperation treats as an XOP object; 0, negatives and
            // larger numbers give anyType, and every non-object field is typed string.
            return t > 0 && t < OBJECT_TYPES.length ? OBJECT_TYPES[t] : "anyType";
        }
        return "string";
    }

    private void writeMessage(String messageName, String elementName, NSRecord rec)
    {
        out.append(" <wsdl:message name=\"").append(esc(messageName)).append("\">\n");
        if (rpc)
        {
            NSField[] fields = rec == null ? null : rec.getFields();
            for (int i = 0; fields != null && i < fields.length; i++)
            {
                // A record part points at the complex type writeMessageSchema emitted, e.g. field
                // "item" of element "getOrder" gets tns:getOrder_item.
                String type = fields[i] instanceof NSRecord ? "tns:" + elementName + "_" + fields[i].getName()
                        : "xsd:" + simpleType(fields[i]);
                // Any field with dimensions, record or scalar, is typed soapenc:Array instead,
                // overriding the type just chosen.
                if (fields[i].getDimensions() > 0)
                    type = "soapenc:Array";
                out.append("  <wsdl:part name=\"").append(esc(fields[i].getName())).append("\" type=\"")
                   .append(esc(type)).append("\"/>\n");
            }
        }
        else
            out.append("  <wsdl:part name=\"parameters\" element=\"tns:").append(esc(elementName)).append("\"/>\n");
        out.append(" </wsdl:message>\n");
    }

    private void writeBinding(WSBinder b, String portType, WSOperation[] ops)
    {
        String soap = WSBinder.SOAP_12.equals(b.getSOAPProtocol()) ? "soap12" : "soap";
        // Anything other than rpc, case ignored and including null, yields document.
        String style = "rpc".equalsIgnoreCase(b.getBindingStyle()) ? "rpc" : "document";
        boolean encoded = "encoded".equalsIgnoreCase(b.getBindingUse());
        String use = encoded ? "use=\"encoded\" encodingStyle=\"" + SOAP_ENC + "\"" : "use=\"literal\"";
        // Only rpc bodies carry the target namespace attribute.
        if ("rpc".equals(style))
            use = use + " namespace=\"" + esc(tns) + "\"";
        // A JMS transport type selects the JMS binding URI; any other value, including null,
        // selects SOAP over HTTP.
        String transport = "JMS".equalsIgnoreCase(b.getTransportType())
                ? "http://www.example.org/2006/06/soap/bindings/JMS/" : HTTP_TRANSPORT;
        out.append(" <wsdl:binding name=\"").append(esc(b.getBindingName())).append("\" type=\"tns:")
           .append(esc(portType)).append("\">\n");
        out.append("  <").append(soap).append(":binding style=\"").append(style).append("\" transport=\"")
           .append(transport).append("\"/>\n");
        for (int i = 0; i < ops.length; i++)
        {
            String action = ops[i].getSoapAction();
            out.append("  <wsdl:operation name=\"").append(esc(ops[i].getOperationName())).append("\">\n");
            // A null SOAP action is written as an empty attribute.
            out.append("   <").append(soap).append(":operation soapAction=\"").append(esc(action == null ? "" : action))
               .append("\" style=\"").append(style).append("\"/>\n");
            out.append("   <wsdl:input><").append(soap).append(":body ").append(use).append("/></wsdl:input>\n");
            if (ops[i].getMEPType() != MEPType.MEP_URI_IN_ONLY)
                out.append("   <wsdl:output><").append(soap).append(":body ").append(use).append("/></wsdl:output>\n");
            // Fault use is written without the namespace attribute that rpc adds to the body use.
            WSFault[] faults = ops[i].getWSResponse() == null ? new WSFault[0] : ops[i].getWSResponse().getFaults();
            for (int j = 0; j < faults.length; j++)
                out.append("   <wsdl:fault name=\"").append(esc(faults[j].getName())).append("\"><").append(soap)
                   .append(":fault name=\"").append(esc(faults[j].getName())).append("\" ")
                   .append(encoded ? "use=\"encoded\" encodingStyle=\"" + SOAP_ENC + "\"" : "use=\"literal\"")
                   .append("/></wsdl:fault>\n");
            out.append("  </wsdl:operation>\n");
        }
        out.append(" </wsdl:binding>\n");
    }

    private static String esc(String s)
    {
        // Null becomes an empty string, so a missing name writes an empty attribute; only the four
        // characters listed are replaced, e.g. a&"b becomes a&amp;&quot;b, and apostrophes pass
        // through unchanged as every attribute here is double-quoted.
        if (s == null)
            return "";
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            case '"': b.append("&quot;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
