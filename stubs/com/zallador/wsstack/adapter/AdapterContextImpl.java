/* Stand-in for the maker's web service stack layer (not available): an adapter context over an Axis2 message context. */
package com.zallador.wsstack.adapter;

import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.adapter.api.AdapterContextException;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisOperation;

public class AdapterContextImpl implements AdapterContext
{
    private final MessageContext messageContext;

    public AdapterContextImpl(MessageContext messageContext)
    {
        this.messageContext = messageContext;
    }

    public MessageContext getInternalMessageContext()
    {
        return messageContext;
    }

    public Object getProperty(String name)
    {
        return messageContext.getProperty(name);
    }

    public void setProperty(String name, Object value)
    {
        messageContext.setProperty(name, value);
    }

    public SOAPEnvelope getSOAPEnvelope()
    {
        return messageContext.getEnvelope();
    }

    public void setSOAPEnvelope(SOAPEnvelope envelope) throws AdapterContextException
    {
        try
        {
            messageContext.setEnvelope(envelope);
        }
        catch (AxisFault e)
        {
            throw new AdapterContextException(e);
        }
    }

    public boolean hasFault()
    {
        SOAPEnvelope env = messageContext.getEnvelope();
        return messageContext.isProcessingFault() || (env != null && env.hasFault());
    }

    public String getSOAPAction()
    {
        return messageContext.getSoapAction();
    }

    /**
     * The element of the operation's output message; for an rpc operation, or one whose output
     * names no element, the operation name + "Response" in the operation's namespace.
     */
    public QName getOutMessageQName()
    {
        AxisOperation op = messageContext.getAxisOperation();
        if (op == null)
            return null;
        AxisMessage out = op.getMessage("Out");
        if (out != null && out.getElementQName() != null)
            return out.getElementQName();
        QName name = op.getName();
        return new QName(name.getNamespaceURI(), name.getLocalPart() + "Response");
    }
}
