/* Stand-in for the maker's policy enforcement agent (not available): turns SAAJ messages into W3C documents for the security processing and back. */
package com.talrero.ws.security.helpers;

import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.ws.security.SecurityException;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public interface SOAPMessageHelper
{
    public Document SOAPMessageToDocument(SOAPMessage soapMessage);

    public SOAPMessage documentToSOAPMessage(SOAPMessage origSoapMessage, Document document,
                                             FabricMessageContext context)
        throws SecurityException;
}
