/*
 * Builds a web service descriptor from Values, in the same shape the node data uses: two
 * operations, and two binders told apart by port and by SOAP protocol. Requests are modelled as
 * BinderLookupInfo objects whose first body element can be set for each call. The descriptor then
 * resolves a request first to a binder and then to an operation, and writes a WSDL that javax.wsdl
 * parses back.
 */
package com.wm.lang.websvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * The provider's look-ups: the descriptor a request URL names, the binder and operation a request
 * is for, and the WSDL the descriptor publishes.
 */
public class WSDescriptorTest
{
    /**
     * The dimension is stored as a string, e.g. 0 becomes "0".
     */
    private static Values field(String name, String type, int dim)
    {
        Values v = new Values();
        v.put("node_type", "field");
        v.put("field_name", name);
        v.put("field_type", type);
        v.put("field_dim", String.valueOf(dim));
        return v;
    }

    /**
     * The same body record serves as both request and response message, and its fields are all
     * strings with the names given.
     */
    private static Values operation(String name, String action, String... fields)
    {
        // The record starts out as a field node and then has node_type overwritten, so that it
        // also carries field_name, field_type and field_dim.
        Values rec = field(null, "record", 0);
        rec.put("node_type", "record");
        Values[] f = new Values[fields.length];
        for (int i = 0; i < f.length; i++)
            f[i] = field(fields[i], "string", 0);
        rec.put("rec_fields", f);
        Values body = new Values();
        body.put("record", rec);
        Values msg = new Values();
        msg.put("body", body);
        Values op = new Values();
        op.put("operationName", name);
        // Each operation is backed by a service of the same name in folder example.calc.
        op.put("serviceName", "example.calc:" + name);
        op.put("soapAction", action);
        op.put("request", msg);
        op.put("response", msg);
        return op;
    }

    private static NSWSDescriptor descriptor()
    {
        // calc11 sets no soapProtocol, and the lookup test shows that it is the binder chosen for
        // SOAP 1.1 requests.
        Values b11 = new Values();
        b11.put("binderName", "calc11");
        b11.put("portName", "calc11Port");
        Values b12 = new Values();
        b12.put("binderName", "calc12");
        b12.put("portName", "calc12Port");
        b12.put("soapProtocol", "SOAP 1.2 Protocol");
        Values d = new Values();
        d.put("isInbound", Boolean.TRUE);
        d.put("targetNamespace", "urn:example:calc");
        d.put("operations", new Values[] {operation("add", "urn:add", "a", "b"), operation("sub", "urn:sub", "x")});
        d.put("binders", new Values[] {b11, b12});
        NSWSDescriptor wsd = NSWSDescriptor.create(null, d);
        // The name example.calc:calcWSD is what the request URLs name, and also the source of the
        // WSDL service name example.calc.calcWSD.
        wsd.setNSName(NSName.create("example.calc:calcWSD"));
        return wsd;
    }

    private static BinderLookupInfo request(String url, String action, String protocol, final String firstElement)
    {
        // getFirstElementName is overridden so that each request can name its body's first element
        // in the target namespace, or give null for none.
        return new BinderLookupInfo(new WSDServiceName(url), action, protocol, false, true, true) {
            public QName getFirstElementName()
            {
                return firstElement == null ? null : new QName("urn:example:calc", firstElement);
            }
        };
    }

    @Test
    public void requestUrlsNameTheDescriptorInEitherForm()
    {
        // In this form the URL holds the full node name with a colon, and the segment after it is
        // the port.
        WSDServiceName byFullName = new WSDServiceName("http://localhost:5555/ws/example.calc:calcWSD/calc12Port?wsdl");
        assertEquals("example.calc:calcWSD", byFullName.getWsdNSName().getFullName());
        assertEquals("calc12Port", byFullName.getPortName());
        // The wsdl flag has no value, so getParameter yields null for it, just as for the absent
        // xsd.
        assertNull(byFullName.getParameter("wsdl"));
        assertNull(byFullName.getParameter("xsd"));

        // In the NCName form, dots replace the colon, and the last dot splits folder from name.
        WSDServiceName byNCName = new WSDServiceName("/ws/example.calc.calcWSD");
        assertEquals("example.calc:calcWSD", byNCName.getWsdNSName().getFullName());
        assertEquals("example.calc.calcWSD", byNCName.getNCName());
        assertNull(byNCName.getPortName());

        // createWSDServiceName takes the request URL and the path prefix.
        assertEquals("example.calc.calcWSD",
                WSDServiceName.createWSDServiceName("http://host:5555/ws/example.calc.calcWSD", "/ws").getNCName());
    }

    @Test
    public void binderByPortElseByProtocolAndOperationByActionElseByFirstElement()
    {
        NSWSDescriptor wsd = descriptor();
        // A port named in the URL wins over the protocol: calc12Port is chosen even though the
        // request is SOAP 1.1.
        WSBinder b = wsd.findBinder(request("/ws/example.calc:calcWSD/calc12Port", "", "SOAP 1.1 Protocol", null));
        assertEquals("calc12", b.getBinderName());
        // With no port in the URL, a SOAP 1.2 request goes to the binder that declares SOAP 1.2.
        b = wsd.findBinder(request("/ws/example.calc:calcWSD", "", "SOAP 1.2 Protocol", null));
        assertEquals("calc12", b.getBinderName());
        b = wsd.findBinder(request("/ws/example.calc:calcWSD", "", "SOAP 1.1 Protocol", null));
        assertEquals("calc11", b.getBinderName());

        // The SOAP action is matched after its surrounding quotes are removed, and it outweighs
        // the first element, which here names add.
        assertEquals("sub", b.identify(request("/ws/x:y", "\"urn:sub\"", null, "add")).getOperationName());
        // An unknown action falls back to matching the first body element name.
        assertEquals("add", b.identify(request("/ws/x:y", "urn:unknown", null, "add")).getOperationName());
        // An empty action together with an unmatched element name yields no operation.
        assertNull(b.identify(request("/ws/x:y", "", null, "mul")));
        // The binder hands back the descriptor's own operation object, not a separate one.
        assertSame(wsd.getOperation("add"), wsd.getBinder("calc11").getOperation("add"));
    }

    @Test
    public void generatedWsdlDescribesEveryBinderAndParses() throws Exception
    {
        NSWSDescriptor wsd = descriptor();
        Definition def = wsd.validateAndReturnWSDL();
        // The service's QName is formed from the target namespace and the descriptor's NCName.
        Service svc = def.getService(new QName("urn:example:calc", "example.calc.calcWSD"));
        assertNotNull(svc);
        Port p11 = svc.getPort("calc11Port");
        Port p12 = svc.getPort("calc12Port");
        // Each port's binding is named after its binder.
        assertEquals("calc11", p11.getBinding().getQName().getLocalPart());
        // Each binding lists both operations, add and sub.
        assertEquals(2, p12.getBinding().getBindingOperations().size());
        assertTrue(wsd.writeWSDL().indexOf("soapAction=\"urn:add\"") > 0);
        // Each response element is named after its operation with "Response" appended.
        assertTrue(wsd.writeWSDL().indexOf("<xsd:element name=\"addResponse\">") > 0);
    }
}
