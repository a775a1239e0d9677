/*
 * Implements the handler context operations on a SOAPMessageContext; each method casts the opaque
 * context argument and works on the message it holds. Header blocks are encoded and decoded
 * through an ISoapCoder built from the context's "style" and "use" properties, the message content
 * encoding and its SOAP version. The header element methods instead convert through SoapUtil and
 * HeaderUtil directly. Added headers get mustUnderstand and actor/role attributes through
 * HandlerUtil, and removal walks the header elements, matching on namespace and local name. Other
 * methods read and write context properties, copy or replace the message, and report the SOAP
 * version as 1 for SOAP 1.2 and 0 otherwise.
 */
package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jaxrpc.SOAPMessageContext;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

public class ISContextServices extends AbstractContextServices
{
    /**
     * Encodes the document as a header element described by record, optionally validating it
     * against the record first. It then sets mustUnderstand and role for the message's SOAP
     * version and appends the element to the header. If the coder produces no element, the message
     * is left unchanged. The context must hold the server's own SAAJ message type, because the
     * message is cast to it.
     */
    public void addHeaderBlock(Object messageContext,
                               NSRecord record,
                               IData document,
                               boolean mustUnderstand,
                               String role,
                               boolean validate)
        throws ServiceException
    {
	SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;

        if (validate) {
            HeaderUtil.validateSOAPHeaders(document, record);
        }

	// convert document data to ElementNode
        ISoapCoder isc = getSoapCoder(msgContext);
	ElementNode headerEle = isc.encodeNode(document, record);

	if (headerEle != null)
	{
	    SOAPMessage soapData = msgContext.getMessage();
	    // getSOAPVersion returns 1 only for SOAP 1.2, so every other protocol is treated as SOAP
	    // 1.1.
	    boolean isSOAP12 = (getSOAPVersion(messageContext) == 1);

	    //set mustunderstand
	    HandlerUtil.setMustUnderstand(headerEle, mustUnderstand, isSOAP12);
	    //set role
	    HandlerUtil.setActor(headerEle, role, isSOAP12);

            ((com.wm.app.b2b.server.saaj.SOAPMessage)soapData).addHeaderElement(headerEle);
	}
    }

    /**
     * Decodes every header block whose QName is the universal name of the record's first field,
     * using the record nested in that field as the layout, and returns one IData per block.
     * ServiceExceptions pass through unchanged; any other failure is wrapped in one.
     */
    public IData[] getHeaderBlock(Object messageContext, NSRecord record, boolean validate)
	throws ServiceException
    {
	SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	try {
	    ISoapCoder isc = getSoapCoder(msgContext);
	    SOAPMessage soapData = msgContext.getMessage();
	    SOAPHeader header = ((com.wm.app.b2b.server.saaj.SOAPMessage)soapData).getSOAPHeader();
	    QName qname = HeaderUtil.formUniversalNameFromFirstField(record);
	    IData[] headerBlocks = HeaderUtil.getSoapHeadersAsData((com.wm.app.b2b.server.saaj.SOAPHeader)header,
								   qname,
								   HeaderUtil.getRecordFromFirstField(record),
								   isc,
                                                                   true,
								   validate);
	    return headerBlocks;
	}
	catch (ServiceException se)
	{
	    throw se;
	}
	catch (Exception ex)
	{
	    throw new ServiceException(ex);
	}
    }

    /**
     * Removes header elements whose namespace URI and local name both match. A headerIndex of -1
     * removes every match; any other value counts matches from zero and removes only the one at
     * that position. Example: with three matching headers, index 1 removes the second and stops.
     * Returns true when at least one element was removed. Elements that are not ElementNodes are
     * neither matched nor counted.
     */
    public boolean removeHeaderBlock(Object messageContext, String namespaceName,
				     String localName, int headerIndex)
	throws ServiceException
    {
        SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
        SOAPMessage soapData = msgContext.getMessage();
        try {
            SOAPHeader header = ((com.wm.app.b2b.server.saaj.SOAPMessage)soapData).getSOAPHeader();
            boolean isHeaderElementRemoved=false;
            Iterator<?> hdrIter = ((com.wm.app.b2b.server.saaj.SOAPHeader)header).examineAllHeaderElements();
            SOAPHeaderElement element=null;
            int count = 0;
            while (hdrIter.hasNext()) {
                element = (SOAPHeaderElement) hdrIter.next();
                if ( element instanceof  ElementNode ){
                    if (namespaceName.equals(((ElementNode) element).getNamespaceUri().toString()) &&
                            localName.equals(((ElementNode)element).getLocalNameWm().toString())){
                        if (headerIndex == -1) {
                            //remove all
                            ((com.wm.app.b2b.server.saaj.SOAPHeader)header)
                                .removeHeaderElement((com.wm.app.b2b.server.saaj.SOAPHeaderElement)element);
                            isHeaderElementRemoved = true;
                        } else {
                            if (count == headerIndex){
                                //remove the appropriate index
                                ((com.wm.app.b2b.server.saaj.SOAPHeader)header)
                                    .removeHeaderElement((com.wm.app.b2b.server.saaj.SOAPHeaderElement)element);
                                isHeaderElementRemoved = true;
                                break;
                            }
                            // The counter advances only on matching elements that were not
                            // removed, so count is the zero-based position among matching headers.
                            count++;

                        }
                    }
                }
            }
            return isHeaderElementRemoved;
        } catch (Exception ex2) {
            throw new ServiceException(ex2);
        }

    }


    /**
     * Returns the distinct QNames of all header elements. The set drops duplicates and does not
     * keep document order.
     */
    public javax.xml.namespace.QName[] getHeaderBlockQNames(Object messageContext) throws ServiceException {
        SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
        SOAPMessage soapData = msgContext.getMessage();
        SOAPHeader header = null;
        try {
            header = ((com.wm.app.b2b.server.saaj.SOAPMessage)soapData).getSOAPHeader();
        Iterator<?> hdrIter = ((com.wm.app.b2b.server.saaj.SOAPHeader)header).examineAllHeaderElements();
            HashSet<javax.xml.namespace.QName> headerBlockQNames = new HashSet<javax.xml.namespace.QName>();
            SOAPHeaderElement element=null;
            while (hdrIter.hasNext()) {
                element = (SOAPHeaderElement) hdrIter.next();
                headerBlockQNames.add(element.getElementQName());
            }
            return headerBlockQNames.toArray(new javax.xml.namespace.QName[headerBlockQNames.size()]);
        } catch(SOAPException ex){
            throw new ServiceException(ex);
        }

    }
    
    
    /**
     * Returns false when the context has no message or the message has no body; otherwise reports
     * whether the body holds a fault.
     */
    public boolean hasFaultMessage(Object messageContext) throws ServiceException {
        try {

            SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
            SOAPMessage soapMessage = msgContext.getMessage();
            if (soapMessage == null || soapMessage.getSOAPBody() == null) {
                return false;
            }
            return soapMessage.getSOAPBody().hasFault();
        } catch (SOAPException soapEx) {
            throw new ServiceException(soapEx);
        }
    }
    
    /**
     * Get the value for the given key from the map of context properties
     * Key is case-sensitive (e.g. Pipeline is different from PIPELINE)
     * @param key name of the property to retrieve
     * @return value corresponding to key. <i>Null</i> if the Key is not found
     */
    public Object getProperty(Object messageContext, String key)
    {
        SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	return msgContext.getProperty(key);
    }

    /**
     * Set the given property, overwriting any prior value.
     * Key is case-sensitive (e.g. Pipeline is different from PIPELINE)
     * @param key name of the property to set
     * @param value new value for this property
     */
    public void setProperty(Object messageContext, String key, Object value)
    {
	// Set only if both key and value are not null
	if ((key != null) && (value != null))
	{
            // Null keys and values are ignored, so a property cannot be cleared by setting it to
            // null; removeProperty does that.
            SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	    msgContext.setProperty(key, value);
	}
    }

    /**
     * Removes the specified property from the context.
     * 
     * @param key   key of the property to remove
     */
    public void removeProperty(Object messageContext, String key)
    {
        SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	msgContext.removeProperty(key);
    }

    /**
     * Get the service pipeline associated with the service being invoked
     * @return The service pipeline
     */
    public IData getServicePipeline(Object messageContext)
    {
	// Returns whatever was stored under the "servicePipeline" property. The result is null if
	// nothing was set, and the cast fails if the stored value is not IData.
	return (IData)getProperty(messageContext, "servicePipeline") ; 
    }

    /**
     * Get a copy of the context's soap message.
     * @return copy of the soap message
     */
    public com.wm.app.b2b.server.saaj.SOAPMessage getSOAPMessage(Object messageContext) throws ServiceException
    {
	SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	SOAPMessage soapMessage = msgContext.getMessage();
	
        // The copy is made by serializing the message to bytes and parsing them again with a
        // factory for the same protocol, carrying the content encoding as a MIME header. The
        // result is a separate message object, so changes to it do not touch the context's
        // message.
        MimeHeaders mhs = new MimeHeaders();
        mhs.addHeader("Content-Encoding", 
            ((com.wm.app.b2b.server.saaj.SOAPMessage)soapMessage).getContentEncoding());
	SOAPMessage newSoapMessage = null;
        // get the soap message as byte array
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] soapMessageAsByteArray = null;
        InputStream is = null;
        try {
             ((com.wm.app.b2b.server.saaj.SOAPMessage) soapMessage).writeTo(os);
            soapMessageAsByteArray = os.toByteArray();
            is = new ByteArrayInputStream (soapMessageAsByteArray);
            newSoapMessage = MessageFactory
                .newInstance(((com.wm.app.b2b.server.saaj.SOAPMessage) soapMessage).getProtocol())
                .createMessage(mhs, is);
            return (com.wm.app.b2b.server.saaj.SOAPMessage) newSoapMessage;
        } catch (IOException ioEx) {
            throw new ServiceException(ioEx);
        } catch (SOAPException soapEx) {
            throw new ServiceException(soapEx);
        }

	
	}
	
	/**
	 * Returns the message held by the context itself, whereas getSOAPMessage returns a reparsed
	 * copy.
	 */
	public Object getMessage(Object messageContext) throws ServiceException {
		SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
		return msgContext.getMessage();
	}

    /**
     * Set the context's soap message
     * @param soapMessage new soap message
     */
    public void setSOAPMessage(Object messageContext,
                               com.wm.app.b2b.server.saaj.SOAPMessage soapMessage)
        throws ServiceException
    {
	SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	msgContext.setMessage(soapMessage);
    }
    
    /**
     * Compares the message's protocol string, so any other value, SOAP 1.1 included, yields 0. The
     * message must be the server's SAAJ type for the cast to succeed.
     */
    public int getSOAPVersion(Object messageContext) {
        com.wm.app.b2b.server.saaj.SOAPMessage soapMsg =
            (com.wm.app.b2b.server.saaj.SOAPMessage)((SOAPMessageContext)messageContext).getMessage();
        return "SOAP 1.2 Protocol".equals(soapMsg.getProtocol()) ? 1 : 0; 
    }
    
    /**
     * Gives the RPC wrapper element name on the provider side. It uses the service's universal
     * name when one is set, and otherwise the WSDL target namespace with the operation name.
     * Example: operation "getQuote" with no universal name gives getQuote for input and
     * getQuoteResponse for output, both in the target namespace. Returns null if the descriptor or
     * the operation is missing.
     */
    protected javax.xml.namespace.QName getProviderSideRPCOperationRootElementName(Object messageContext,NSWSDescriptor wsd,WSOperation op,boolean isInput){
        if (wsd == null || op == null){
            return null;
        }
        String namespace = null;
        String localPart = null;
        com.wm.util.QName serviceUniversalName = op.getService().getUniversalName();
        if (serviceUniversalName != null){
            namespace = serviceUniversalName.getNamespace();
            localPart = serviceUniversalName.getNCName();
        } else {
            //the service represented by op doesn't have a universalname.  use
            //information in the wsdl
            namespace = wsd.getTargetNamespace();
            localPart = op.getOperationName();
        }
        if (!isInput){
            //outbound message: the local part gets the suffix Response
            localPart=localPart + "Response";
        }
        return new javax.xml.namespace.QName(namespace,
                                            localPart);
    }

    /**
     * Converts the document to an XML node with SoapUtil, using the message's content encoding and
     * without validation. It then sets mustUnderstand and role and appends the node to the header;
     * a null node adds nothing. ServiceExceptions pass through unchanged, and other failures are
     * wrapped in one.
     */
    public void addHeaderElement(Object messageContext,
				 NSRecord record,
				 IData document,
				 boolean mustUnderstand,
				 String role)
	throws ServiceException
    {
	SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	try {
	    com.wm.app.b2b.server.saaj.SOAPMessage soapData = (com.wm.app.b2b.server.saaj.SOAPMessage)msgContext.getMessage();
	    ElementNode headerNode = SoapUtil.convertIDataToXMLNode(document, record, soapData.getContentEncoding());

	    if (headerNode != null)
	    {
		boolean isSOAP12 = (getSOAPVersion(msgContext) == 1);
		HandlerUtil.setMustUnderstand(headerNode, mustUnderstand, isSOAP12);
		HandlerUtil.setActor(headerNode, role, isSOAP12);

		soapData.addHeaderElement(headerNode);
	    }
	}
	catch (ServiceException se)
	{
	    throw se;
	}
	catch (Exception e)
	{
	    throw new ServiceException(e);
	}
    }

    /**
     * Looks up the header named by headerQName and decodes it with record, using the message's
     * content encoding. Unlike getHeaderBlock, it takes the QName from the caller and returns a
     * single IData.
     */
    public IData getHeaderElement(Object messageContext, NSRecord record, QName headerQName)
	throws ServiceException
    {
	SOAPMessageContext msgContext = (SOAPMessageContext)messageContext;
	com.wm.app.b2b.server.saaj.SOAPMessage soapData = (com.wm.app.b2b.server.saaj.SOAPMessage)msgContext.getMessage();
	try {
	    SOAPHeader header = soapData.getSOAPHeader();
            return HeaderUtil.getSoapHeadersAsData71xStyle(header,
                                                           headerQName,record,
							   soapData.getContentEncoding());
	}
	catch (ServiceException se)
	{
	    throw se;
	}
	catch (Exception ex)
	{
	    throw new ServiceException(ex);
	}
    }

    /**
     * Returns true if any header with that namespace and local name was removed.
     */
    public boolean removeHeaderElement(Object messageContext,
                                          String namespaceName,
	                                  String localName)
       throws ServiceException
    {
	// -1 removes every header with the specified QName
	return removeHeaderBlock(messageContext, namespaceName, localName, -1);
    }

    /**
     * Builds the header coder from the "style" and "use" context properties, which must be Strings
     * when set, together with the message's content encoding and SOAP version. Because it is
     * rebuilt on each call, it reflects the context as it stands at that moment.
     */
    private ISoapCoder getSoapCoder(SOAPMessageContext messageContext)
    {
	String style = (String)messageContext.getProperty("style");
	String use = (String)messageContext.getProperty("use");
	String encoding = ((com.wm.app.b2b.server.saaj.SOAPMessage)messageContext.getMessage()).getContentEncoding();
	
	int soapVersion = getSOAPVersion(messageContext);
	return HeaderUtil.buildSoapCoderForHeaders(soapVersion, SoapUtil.deriveStyleAndUse(style, use), encoding);
    }
}
