package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * Codes pipelines to and from the web service stack's (Axiom) SOAP envelopes and elements,
 * following the records that describe them; the context says for which descriptor, protocol
 * and side.
 */
public abstract class AxiomSoapCoder
{
    /**
     * Read once, when the coder is created.
     */
    protected boolean debug = SoapUtil.isDebug();
    /**
     * Set through setAxiomSoapCoderContext after construction. The subclasses read it while
     * coding.
     */
    protected AxiomSoapCoderContext context;

    public AxiomSoapCoderContext getAxiomSoapCoderContext()
    {
        return context;
    }

    public void setAxiomSoapCoderContext(AxiomSoapCoderContext context)
    {
        this.context = context;
    }

    public abstract SOAPEnvelope encodeSOAPEnvelope(IData data, NSRecord metaData) throws AxiomCoderException;

    /**
     * Gives an iterator of nodes rather than one element, since the data may make several
     * top-level nodes.
     */
    public abstract Iterator<OMNode> encodeOMElement(IData data, NSRecord metaData) throws AxiomCoderException;

    public abstract IData decodeSOAPEnvelope(SOAPEnvelope envelope, NSRecord metaData) throws AxiomCoderException;

    public abstract IData decodeOMElement(OMElement node, NSRecord metaData) throws AxiomCoderException;
}
