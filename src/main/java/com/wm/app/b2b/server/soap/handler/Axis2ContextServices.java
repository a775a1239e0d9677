package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.MEPType;
import com.wm.util.QName;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisOperation;

/**
 * Axis2 implementation: the message context must be an Axis2 MessageContext, since every method
 * casts to it without a check.
 */
public class Axis2ContextServices extends AbstractContextServices {



    /**
     * Adds the soap header to the current message context. The message context's
     * SOAP envelope will have additional header elements if this call was
     * successful.
     *
     * @param messageContext The current message being accessed.
     * @param headerRecord The soap header being added to the message context.
     * @param idata The header node's values.
     * @param mustUnderstand Indicates whether the must understand flag is set
     * for this soap header.
     * @param actor Indicates the actor for which this soap header is intended.
     * @param validate Indicates whether the header is validated against the record.
     * @throws ServiceException If the header could not be encoded.
     */
    public void addHeaderBlock(Object messageContext, NSRecord headerRecord,
            IData idata, boolean mustUnderstand, String actor,
            boolean validate) throws ServiceException {

        // Checked before encoding because mustUnderstand and actor attributes are spelled
        // differently in SOAP 1.1 and 1.2.
        MessageContext axisMessageContext = (MessageContext) messageContext;

        // Determine whether the envelope uses SOAP 1.2
        boolean isSoap12 = WSStackUtils.getSOAPProtocol(axisMessageContext.getEnvelope()).equals("SOAP 1.2 Protocol");

        try {

            // If this is validating, validate the header against record.
            if (validate) {
                HeaderUtil.validateSOAPHeaders(idata, headerRecord);
            }

            AxiomSoapCoder soapCoder = getSoapCoder(axisMessageContext);
           
            // Encode idata into a soap header.
            Iterator<OMNode> headerElements = soapCoder.encodeOMElement(idata, headerRecord);

            // If header elements have been created, add the header to the
            // Axis message context.
            OMNode headerElement = null;

            // The encoder may return text or other nodes first; skipping to the first element
            // means only that element becomes the header block.
            if (headerElements != null) {

                // Find the first element node; without one there is nothing to add.
                do {
                    if (!headerElements.hasNext()) {
                        // Returning here leaves the envelope unchanged when encoding gave no
                        // element at all.
                        return;
                    }

                    headerElement = headerElements.next();
                } while (headerElement == null || headerElement.getType() != OMNode.ELEMENT_NODE);

                OMElement tempHeaderElement = (OMElement) headerElement;

                // Set the must understand and actor properties.
                HandlerUtil.setMustUnderstand(tempHeaderElement, mustUnderstand, isSoap12);

                HandlerUtil.setActor(tempHeaderElement, actor, isSoap12);

                SOAPHeader soapHeader = axisMessageContext.getEnvelope().getHeader();

                // An envelope may have no Header element yet; one is created so the first header
                // can be added.
                if (soapHeader == null) {
                    soapHeader = WSStackUtils.getAxiomSOAPFactory(isSoap12).createSOAPHeader(axisMessageContext.getEnvelope());
                }

                // Add the element as a header block to the soap header
                SOAPHeaderBlock addedHeaderBlock = soapHeader.addHeaderBlock(tempHeaderElement.getLocalName(), tempHeaderElement.getNamespace());

                // Copy over the properties of the header element to the returned header block.
                Iterator<?> allAttributes = tempHeaderElement.getAllAttributes();

                // Copy the attributes
                if (allAttributes != null) {
                    // The block is built fresh from the element's name, so attributes, namespaces
                    // and children are copied across by hand below.
                    while (allAttributes.hasNext()) {
                        addedHeaderBlock.addAttribute((OMAttribute) allAttributes.next());
                    }
                }

                // Copy the name spaces referenced.
                Iterator<?> allDeclaredNamespaces = tempHeaderElement.getAllDeclaredNamespaces();

                if (allDeclaredNamespaces != null) {
                    while (allDeclaredNamespaces.hasNext()) {
                        addedHeaderBlock.declareNamespace((OMNamespace) allDeclaredNamespaces.next());
                    }
                }

                // Copy the children of this header
                Iterator<?> headerElementChildren = tempHeaderElement.getChildren();

                if (headerElementChildren != null) {
                    while (headerElementChildren.hasNext()) {
                        // addChild moves each child to the new parent, which can upset live
                        // iteration over the source element; the loop does not take a copy first.
                        addedHeaderBlock.addChild((OMNode) headerElementChildren.next());
                    }
                }
            }
        } catch (AxiomCoderException e) {
            throw new ServiceException(e);
        }

    }



    /**
     * Returns the soap header from the current message context. This call will
     * throw an exception if it was not possible to get the soap header from
     * the current message context.
     *
     * @param messageContext The current message being accessed.
     * @param headerRecord The record describing the soap header.
     * @param validate Indicates whether the header is validated against the record.
     * @return The idata elements representing the headers read
     * @throws ServiceException If the soap header could not be read.
     */
    public IData[] getHeaderBlock(Object messageContext, NSRecord headerRecord, 
            boolean validate) throws ServiceException {

        // Do not want to directly get the header. The call gets the record and 
        // then looks for the header
        MessageContext axisMessageContext = (MessageContext) messageContext;

        try {

            // Get the actual header element from the message context.
            AxiomSoapCoder soapCoder = getSoapCoder(axisMessageContext);
            
            SOAPEnvelope soapData = axisMessageContext.getEnvelope();

            SOAPHeader header = soapData.getHeader();

            // Get the QName of the requested header from the first field of
            // the record.
            QName headerQName = HeaderUtil.formUniversalNameFromFirstField(headerRecord);

            // Decode document and return a document from that. 
            IData[] headerBlocks = HeaderUtil.getSoapHeadersAsData(header, headerQName, 
                    HeaderUtil.getRecordFromFirstField(headerRecord), soapCoder, true, validate);

            return headerBlocks;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Removes the soap header of the given name space and local name from the
     * current message context. The message context's SOAP envelope will have
     * the given header removed if this call was successful.
     *
     * @param messageContext The current message being accessed.
     * @param headerNamespace The namespace for the soap header being accessed.
     * @param headerName The local name for the soap header being accessed.
     * @param headerIndex The index of the header to be removed, or -1 for all matching headers
     * @throws ServiceException If the header could not be removed.
     * @return true if removed, else false
     */
    public boolean removeHeaderBlock(Object messageContext, String headerNamespace,
            String headerName, int headerIndex) throws ServiceException {
        
        // Stays false when the envelope has no header or nothing matches; that is not an error.
        boolean isHeaderElementRemoved = false;

        // Get the message context and find the header block for removal
        MessageContext axisMessageContext = (MessageContext) messageContext;

        SOAPEnvelope soapData = axisMessageContext.getEnvelope();

        try {

            SOAPHeader header = soapData.getHeader();

            if (header != null) {

                // Get the iteration of all headers available. 
                Iterator<?> hdrIter = header.examineAllHeaderBlocks();

                SOAPHeaderBlock headerBlock = null;

                // Iterate over each header element
        	    int count = 0; 
                // count counts only headers that match the name, so headerIndex is a position
                // among matching headers, e.g. 1 removes the second match.
                while (hdrIter != null && hdrIter.hasNext()) {

                    headerBlock = (SOAPHeaderBlock) hdrIter.next();

                    // If a matching header for removal is found, delete it.
                    if (headerBlock != null && headerNamespace.equals(headerBlock.getNamespace().getNamespaceURI())
                            && headerName.equals(headerBlock.getLocalName())) {

                      // With -1 every match is detached and the loop goes on; any other index
                      // removes at most one header and stops.
                      if (headerIndex == -1) {
                       headerBlock.detach();
                       isHeaderElementRemoved = true;
                      } else if (count == headerIndex) {
        		          headerBlock.detach();
        	 	          isHeaderElementRemoved = true;
        		          break;
        	          } else {
                        count ++;
                      }
                    }
                }
            }
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
        return isHeaderElementRemoved;
    }
    
    public javax.xml.namespace.QName[] getHeaderBlockQNames(Object messageContext) {              
        MessageContext msgContext = (MessageContext)messageContext;
        HashSet<javax.xml.namespace.QName> headerBlockQNames = new HashSet<javax.xml.namespace.QName>();
        // With no Header element in the envelope the returned array is empty.
        SOAPHeader header = msgContext.getEnvelope().getHeader();
        if (header == null) {
            return new javax.xml.namespace.QName[0];
        }
        Iterator<?> hdrItr = header.examineAllHeaderBlocks();
        while (hdrItr.hasNext()) {
            SOAPHeaderBlock headerBlock = (SOAPHeaderBlock)hdrItr.next();
            headerBlockQNames.add(headerBlock.getQName());
        }
        // A set is used, so a name that occurs in several blocks appears once, and the order of
        // the array is not defined.
        return headerBlockQNames.toArray(new javax.xml.namespace.QName[headerBlockQNames.size()]);
    }

    public boolean hasFaultMessage(Object messageContext) throws ServiceException {
        MessageContext msgContext = (MessageContext)messageContext;
        return msgContext.isFault();
    }
    
    public Object getProperty(Object messageContext, String key) throws ServiceException {
        MessageContext msgContext = (MessageContext)messageContext;
        return msgContext.getProperty(key);
    }
    
    /**
     * Null keys or values are ignored silently, so a property cannot be cleared by setting it to
     * null.
     */
    public void setProperty(Object messageContext, String key, Object value) throws ServiceException {
        if (key != null && value != null) {
            MessageContext msgContext = (MessageContext)messageContext;
            // Stored on the operation context when there is one, so the value is shared by the
            // request and response message contexts.
            if (msgContext.getOperationContext() != null) {
                msgContext.getOperationContext().setProperty(key, value);
            } else {
                msgContext.setProperty(key, value);
            }
        }
    }
    
    public void removeProperty(Object messageContext, String key) throws ServiceException {
        MessageContext msgContext = (MessageContext)messageContext;
        if (msgContext.getOperationContext() != null) {
            msgContext.getOperationContext().removeProperty(key);
        }
        msgContext.removeProperty(key);
    }
    
    public IData getServicePipeline(Object messageContext) throws ServiceException {
        return (IData)getProperty(messageContext, "servicePipeline");
    }
    
    public SOAPMessage getSOAPMessage(Object messageContext) throws ServiceException {
        MessageContext axis2Ctx = (MessageContext)messageContext;
        try {
            return WSStackUtils.createISSoapMessage(axis2Ctx.getEnvelope());
        } catch(AxiomCoderException ace) {
            throw new ServiceException(ace);
        }
    }
    
    public Object getMessage(Object messageContext) throws ServiceException {
        MessageContext axis2Ctx = (MessageContext)messageContext;
        return axis2Ctx.getEnvelope();
    }
    
    public void setSOAPMessage(Object messageContext, SOAPMessage soapMessage) throws ServiceException {
        MessageContext axis2Ctx = (MessageContext)messageContext;
        OMElement envelope = null;
        try {
            envelope = WSStackUtils.createAxisSoapEnvelope(soapMessage);
        } catch(AxiomCoderException ace) {
            throw new ServiceException(ace);
        }
        
        try {
            axis2Ctx.setEnvelope((SOAPEnvelope)envelope);
        }catch(AxisFault af) {
            throw new ServiceException(af);
        }
    }
    
    public int getSOAPVersion(Object messageContext) throws ServiceException {
        MessageContext axis2Ctx = (MessageContext)messageContext;
        // Returns 0 for SOAP 1.1 and 1 for anything else.
        return (axis2Ctx.isSOAP11()) ? 0 : 1;
    }
    
    
    protected javax.xml.namespace.QName getProviderSideRPCOperationRootElementName(Object messageContext, 
                                                               NSWSDescriptor consumingSvc,
                                                               WSOperation operation,
                                                               boolean inbound) {
        
        javax.xml.namespace.QName qName = null;
        OperationContext opCtx = ((MessageContext)messageContext).getOperationContext(); 
        if (opCtx != null) {
            AxisOperation axisOp = opCtx.getAxisOperation();
            if (axisOp != null) {
                AxisMessage msg = null;
                // Inbound uses the operation's input message; otherwise only in-out operations
                // have an output message, so other exchange patterns give null.
                if (inbound) {
                    msg = axisOp.getMessage(org.apache.axis2.wsdl.WSDLConstants.MESSAGE_LABEL_IN_VALUE);
                } else if (MEPType.MEP_URI_IN_OUT == operation.getMEPType()) {
                    msg = axisOp.getMessage(org.apache.axis2.wsdl.WSDLConstants.MESSAGE_LABEL_OUT_VALUE);
                }
                if (null != msg) {
                    qName = msg.getElementQName();
                }
            }
        }
        return qName;
    }
    
    
    public void addHeaderElement(Object messageContext, NSRecord headerRecord,
            IData idata, boolean mustUnderstand, String actor) throws ServiceException {

        
        MessageContext axisMessageContext = (MessageContext) messageContext;
        try {
            // Convert the document into an Axiom element for the header
            OMElement headerElement =  SoapUtil.convertIDataToAxiomNode(idata, headerRecord);
            if (headerElement != null) {
                // Set the must understand and actor properties.
                boolean isSoap12 = WSStackUtils.getSOAPProtocol(axisMessageContext.getEnvelope()).equals("SOAP 1.2 Protocol");
                HandlerUtil.setMustUnderstand(headerElement, mustUnderstand, isSoap12);
                HandlerUtil.setActor(headerElement, actor, isSoap12);
                
                // As in addHeaderBlock, a Header element is created when the envelope has none.
                SOAPHeader soapHeader = axisMessageContext.getEnvelope().getHeader();
                if (soapHeader == null) {
                    soapHeader = WSStackUtils.getAxiomSOAPFactory(isSoap12).createSOAPHeader(axisMessageContext.getEnvelope());
                }
                soapHeader.addChild(headerElement);
            }
        } catch(ServiceException se) {
            // Rethrown as is so it is not wrapped again by the general handler below.
            throw se;
        } catch(Exception e) {
            throw new ServiceException(e);
        } 

    }


    public IData getHeaderElement(Object messageContext, NSRecord headerRecord,
            QName nameSpacePlusHeaderTopLevelName) throws ServiceException {
        

        // Do not want to directly get the header. The call gets the record and 
        // then looks for the header
        MessageContext axisMessageContext = (MessageContext) messageContext;

        try {

            return HeaderUtil.getSoapHeadersAsData71xStyle(axisMessageContext.getEnvelope().getHeader(), 
                    nameSpacePlusHeaderTopLevelName, headerRecord, 
                    WSStackUtils.getEncoding(axisMessageContext.getEnvelope())); 

        } catch(ServiceException se) {
            throw se;
            
        } catch (Exception ex) {
            throw new ServiceException(ex);
            
        }

    }


    
    
    public boolean removeHeaderElement(Object messageContext, String headerNamespace,
            String headerName) throws ServiceException {

        // -1 removes every header with this name, not only the first.
        return removeHeaderBlock(messageContext, headerNamespace, headerName, -1);
    }
    
    
    /**
     * Builds a header coder from the style and use properties read from the message context
     * itself, together with the envelope's protocol and encoding.
     */
    private AxiomSoapCoder getSoapCoder(MessageContext axisMessageContext) {

        String style = (String) axisMessageContext.getProperty("style");
        String use = (String) axisMessageContext.getProperty("use");
        SOAPEnvelope envelope = axisMessageContext.getEnvelope();
        return HeaderUtil.buildAxiomSoapCoderForHeaders(WSStackUtils.getSOAPProtocol(envelope),
                                            SoapUtil.deriveStyleAndUse(style, use),
                                            WSStackUtils.getEncoding(envelope));

    }


}
