/* Stand-in for the maker's web service stack layer (not available): the message an adapter reads or writes, over an Axis2 message context. */
package com.zallador.wsstack.adapter.api;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;

public interface AdapterContext
{
    public Object getProperty(String name);

    public void setProperty(String name, Object value) throws AdapterContextException;

    public SOAPEnvelope getSOAPEnvelope();

    public void setSOAPEnvelope(SOAPEnvelope envelope) throws AdapterContextException;

    /** True when the message is a SOAP fault. */
    public boolean hasFault();

    public String getSOAPAction();

    /** The name of the element the response body of the message's operation holds. */
    public QName getOutMessageQName();
}
