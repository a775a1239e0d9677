/*
 * Tests the server's SAAJ implementation through the javax.xml.soap interfaces. Messages built by
 * a MessageFactory are written to bytes and parsed back, and faults and detail entries are added
 * to bodies. Input that is not an envelope of the factory's protocol is refused with
 * SOAPException, and SOAP 1.2 header attributes are read back. Each test makes its own factory, so
 * tests share only the envelope namespace constant. Some asserts cast to the server's own
 * SOAPElement and SOAPMessage classes to reach methods that the standard interfaces lack.
 */
package com.wm.app.b2b.server.saaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** SAAJ on the server's XML document: building, writing, reading and refusing messages. */
public class MessageFactoryTest
{
    /**
     * The SOAP 1.1 envelope namespace, used to qualify fault codes under the SOAP-ENV prefix.
     */
    private static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";

    @Test
    public void builtMessageIsWrittenAndReadBack() throws Exception
    {
        // The no-argument factory both writes and reads this message, and its messages carry a
        // header, unlike the two-argument factory in the fault test.
        javax.xml.soap.MessageFactory mf = MessageFactory.newInstance();
        javax.xml.soap.SOAPMessage m = mf.createMessage();
        javax.xml.soap.SOAPElement add = m.getSOAPBody().addChildElement("add", "m", "urn:calc");
        add.addChildElement("a").addTextNode("1");
        add.addChildElement("b").addTextNode("2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);

        // Null MIME headers; the bytes just written are parsed by the same factory, so what is
        // checked is a full write-then-read round trip.
        javax.xml.soap.SOAPMessage r = mf.createMessage(null, new ByteArrayInputStream(out.toByteArray()));
        assertNotNull(r.getSOAPHeader());
        // the child elements come as entries whose value is the element
        Object entry = r.getSOAPBody().getChildElements().next();
        // The iterator's items are Map.Entry objects, so the element is taken from getValue rather
        // than cast directly.
        javax.xml.soap.SOAPElement first = (javax.xml.soap.SOAPElement) ((java.util.Map.Entry) entry).getValue();
        assertEquals("add", first.getLocalName());
        assertEquals("urn:calc", first.getNamespaceURI());
        // The server SOAPElement exposes getLastChild; the last child of add is b, whose text is
        // 2, so the children came back in the order they were added.
        assertEquals("2", ((SOAPElement) first).getLastChild().getTextContent());
    }

    @Test
    public void faultIsAddedOnceWithCodeAndString() throws Exception
    {
        // The second argument gives a message that starts with no header, as the next assert
        // checks.
        javax.xml.soap.SOAPMessage m = MessageFactory.newInstance("SOAP 1.1 Protocol", "false").createMessage();
        assertEquals(null, m.getSOAPHeader());
        // The code is the qualified name Client in the 1.1 envelope namespace, and the fault
        // string is read back unchanged.
        m.getSOAPBody().addFault(Name.create("Client", "SOAP-ENV", ENV11), "bad input");
        assertTrue(m.getSOAPBody().hasFault());
        assertEquals("bad input", m.getSOAPBody().getFault().getFaultString());
        // A body holds one fault: a second addFault must throw SOAPException, and the empty catch
        // is the passing path.
        try
        {
            m.getSOAPBody().addFault();
            fail("a second fault was added");
        }
        catch (javax.xml.soap.SOAPException expected)
        {
        }
    }

    @Test
    public void documentsThatAreNotEnvelopesOfTheProtocolAreRefused() throws Exception
    {
        // A SOAP 1.2 envelope, used twice: the 1.1 factory must refuse it and the 1.2 factory must
        // accept it.
        String soap12 = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body/></e:Envelope>";
        try
        {
            // A root element that is not an Envelope is refused, not read as an empty message.
            MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream("<a/>".getBytes("UTF-8")));
            fail("a plain document was read as a SOAP message");
        }
        catch (javax.xml.soap.SOAPException expected)
        {
        }
        try
        {
            // The envelope namespace must match the factory's protocol; a 1.2 envelope read as 1.1
            // throws.
            MessageFactory.newInstance("SOAP 1.1 Protocol").createMessage(null, new ByteArrayInputStream(soap12.getBytes("UTF-8")));
            fail("a SOAP 1.2 envelope was read as SOAP 1.1");
        }
        catch (javax.xml.soap.SOAPException expected)
        {
        }
        javax.xml.soap.SOAPMessage m = MessageFactory.newInstance("SOAP 1.2 Protocol")
                .createMessage(null, new ByteArrayInputStream(soap12.getBytes("UTF-8")));
        // getProtocol reports the protocol string of the factory that parsed the message.
        assertEquals("SOAP 1.2 Protocol", ((SOAPMessage) m).getProtocol());
    }

    @Test
    public void bodyElementIsAddedByQName() throws Exception
    {
        javax.xml.soap.SOAPMessage m = MessageFactory.newInstance().createMessage();
        // The QName carries namespace, local name and prefix; the body element must keep the first
        // two.
        javax.xml.soap.SOAPElement add = m.getSOAPBody().addBodyElement(new javax.xml.namespace.QName("urn:calc", "add", "m"));
        assertEquals("add", add.getLocalName());
        assertEquals("urn:calc", add.getNamespaceURI());
    }

    @Test
    public void detailEntryIsAddedByQName() throws Exception
    {
        javax.xml.soap.SOAPMessage m = MessageFactory.newInstance().createMessage();
        // The detail hangs under a fault added with a Server code, and its entry is added by QName
        // like a body element.
        javax.xml.soap.Detail detail = m.getSOAPBody().addFault(Name.create("Server", "SOAP-ENV", ENV11), "failed").addDetail();
        javax.xml.soap.DetailEntry entry = detail.addDetailEntry(new javax.xml.namespace.QName("urn:calc", "overflow", "m"));
        assertEquals("overflow", entry.getLocalName());
        assertEquals("urn:calc", entry.getNamespaceURI());
    }

    @Test
    public void soapPartValueIsTheMarkupOfItsDocument() throws Exception
    {
        String xml = "<e:Envelope xmlns:e=\"" + ENV11 + "\"><e:Body><m:add xmlns:m=\"urn:calc\"/></e:Body></e:Envelope>";
        // Parsed from text, so getValue is checked against a document that came from markup.
        javax.xml.soap.SOAPMessage m = MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(xml.getBytes("UTF-8")));
        String value = m.getSOAPPart().getValue();
        // The test requires an index greater than zero, not just present, because the Envelope and
        // Body tags always precede the add element.
        assertTrue(value, value.indexOf("<m:add") > 0);
    }

    @Test
    public void soap12HeaderWithMustUnderstandAndRelayOfOneMustBeUnderstoodAndRelayed() throws Exception
    {
        String env12 = "http://www.w3.org/2003/05/soap-envelope";
        javax.xml.soap.SOAPMessage m = MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage();
        // The header element is in its own namespace, while the mustUnderstand and relay
        // attributes are in the 1.2 envelope namespace.
        javax.xml.soap.SOAPHeaderElement h = m.getSOAPHeader().addHeaderElement(Name.create("x", "h", "urn:h"));
        h.addAttribute(Name.create("mustUnderstand", "env", env12), "1");
        h.addAttribute(Name.create("relay", "env", env12), "1");
        // Both getters must read the value "1" as true, not only the word "true".
        assertTrue(h.getMustUnderstand());
        assertTrue(h.getRelay());
    }
}
