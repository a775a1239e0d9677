/*
 * Checks how HandlerChain, built from a web service descriptor, runs handlers registered in
 * JAXHandlerRegistry over SAAJ messages. Each test registers its handlers, builds a chain from a
 * descriptor that lists them by name, and checks the order of the entries the handlers add to the
 * shared calls list. One test checks the order of calls in both directions. The other checks that
 * a refused request leaves a Client fault in the response message.
 */
package com.wm.app.b2b.server.jaxrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.lang.jaxrpc.IHandler;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

/** A descriptor's handler chain on the messages of the server's own SOAP stack. */
public class HandlerChainTest
{
    private final List<String> calls = new ArrayList<String>();

    /**
     * Each handler adds its name and phase to calls, and accepts or refuses a request as
     * acceptRequest says. It always accepts responses and faults. It declares one header named
     * after itself, so a chain of two handlers reports two header names.
     */
    private IHandler handler(final String name, final boolean acceptRequest)
    {
        return new IHandler() {
            public boolean handleRequest(Object context)
            {
                calls.add(name + ".request");
                return acceptRequest;
            }

            public boolean handleResponse(Object context)
            {
                calls.add(name + ".response");
                return true;
            }

            public boolean handleFault(Object context)
            {
                calls.add(name + ".fault");
                return true;
            }

            public QName[] getHeaders()
            {
                return new QName[] {new QName("urn:h", name)};
            }
        };
    }

    /**
     * The descriptor names handlers by their registration name only. The first test expects a name
     * with no registered handler to be left out, so three names give a chain of two.
     */
    private HandlerChain chain(String... names)
    {
        Values[] h = new Values[names.length];
        for (int i = 0; i < h.length; i++)
        {
            h[i] = new Values();
            h[i].put("name", names[i]);
        }
        Values d = new Values();
        d.put("isInbound", "true");
        d.put("compatibilityMode", "false");
        d.put("handlers", h);
        NSWSDescriptor wsd = NSWSDescriptor.create(null, d);
        wsd.setNSName(NSName.create("test.handlers:wsd"));
        return new HandlerChain(wsd, true);
    }

    /**
     * Both a request and a response message are set, because the refused-request test reads the
     * fault from the response message.
     */
    private static SOAPMessageContext context() throws Exception
    {
        SOAPMessageContext ctx = new SOAPMessageContext();
        ctx.setMessage(MessageFactory.newInstance().createMessage());
        ctx.setResponseMessage(MessageFactory.newInstance().createMessage());
        ctx.setInbound(true);
        return ctx;
    }

    @Test
    public void requestsGoForwardAndResponsesBack() throws Exception
    {
        // Each test registers under its own names, so handlers from the other test in the same
        // registry do not enter its chain.
        JAXHandlerRegistry.current().register("chainA1", handler("a1", true), true);
        JAXHandlerRegistry.current().register("chainA2", handler("a2", true), true);
        HandlerChain chain = chain("chainA1", "chainA2", "notRegistered");
        assertEquals(2, chain.size());
        assertEquals(2, chain.getHeaderQNames().size());
        SOAPMessageContext ctx = context();
        assertTrue(chain.handleRequest(ctx));
        assertTrue(chain.handleResponse(ctx));
        // Requests run in list order (a1, then a2) and responses run in reverse (a2, then a1).
        assertEquals("[a1.request, a2.request, a2.response, a1.response]", calls.toString());
    }

    @Test
    public void aRefusedRequestPutsAClientFaultInTheResponse() throws Exception
    {
        JAXHandlerRegistry.current().register("chainB1", handler("b1", true), true);
        JAXHandlerRegistry.current().register("chainB2", handler("b2", false), true);
        HandlerChain chain = chain("chainB1", "chainB2");
        SOAPMessageContext ctx = context();
        // b1 accepts and b2 refuses, so handleRequest returns false, and the response body must
        // hold a fault whose code has the local part Client.
        assertFalse(chain.handleRequest(ctx));
        javax.xml.soap.SOAPBody body = ctx.getResponseMessage().getSOAPBody();
        assertTrue(body.hasFault());
        assertEquals("Client", body.getFault().getFaultCodeAsQName().getLocalPart());
    }
}
