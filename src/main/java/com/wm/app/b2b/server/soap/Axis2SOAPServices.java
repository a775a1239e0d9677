/*
 * Carries out the SOAP body and fault operations on Axiom envelopes. Body content is encoded and
 * decoded by an Axiom coder built per call from the style and use. Faults are built from, or read
 * into, a "$fault" document part by part. addFaultBlock empties the body, creates the fault,
 * applies code, reasons, node and role through updateFaultBlock, and then encodes the detail. The
 * envelope's own SOAP version decides which fault parts are written and read: subcodes, several
 * reasons and node only on SOAP 1.2. The addFault* helpers expect the fault element to exist
 * already, so addSOAPFault must run first.
 */
package com.wm.app.b2b.server.soap;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultSubCode;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.SOAPFaultValue;

/** The SOAP services on the web service stack's messages (Axiom envelopes). */
class Axis2SOAPServices extends AbstractSOAPServices
{
    /**
     * This is the version string passed to getSOAPFactory for 1.2 envelopes in addFaultToMessage;
     * every other envelope gets the 1.1 string there.
     */
    static final String SOAP12 = "SOAP 1.2 Protocol";

    private static boolean is12(SOAPEnvelope env)
    {
        return WSStackUtils.isSOAPVersion_1_2(env);
    }

    private static AxiomSoapCoder coder(String style, String use, String version)
    {
        // A null style or use falls back to "document" or "literal". A new coder is made on every
        // call, and its context carries the given version and UTF-8 encoding.
        CoderConstants.STYLE_USE su = SoapUtil.deriveStyleAndUse(style == null ? "document" : style,
                use == null ? "literal" : use);
        AxiomSoapCoder coder = SoapCoderFactory.createAxiomSoapCoder(su);
        coder.setAxiomSoapCoderContext(new AxiomSoapCoderContext(null, version, "UTF-8"));
        return coder;
    }

    public void addBodyBlock(Object message, String style, String use, String version, NSRecord record, IData data,
                             QName operationName, boolean validate)
        throws ServiceException
    {
        SOAPEnvelope env = (SOAPEnvelope) message;
        try
        {
            AxiomSoapCoder c = coder(style, use, version);
            // A given operation name becomes the root element of the encoded content, converted
            // from the javax QName to the server's QName type.
            if (operationName != null)
                c.getAxiomSoapCoderContext().setRootElementName(
                        com.wm.util.QName.create(operationName.getNamespaceURI(), operationName.getLocalPart()));
            // The encoder can yield several nodes. Each one is appended to the body in order,
            // after whatever the body already holds.
            for (Iterator<OMNode> it = c.encodeOMElement(data, record); it.hasNext();)
                env.getBody().addChild(it.next());
        }
        catch (AxiomCoderException e)
        {
            throw new ServiceException(e);
        }
    }

    public IData getBodyBlock(Object message, String style, String use, String version, NSRecord record,
                              boolean validate)
        throws ServiceException
    {
        try
        {
            // The whole envelope is handed to the decoder, not just the body, with the record
            // guiding the decoding.
            return coder(style, use, version).decodeSOAPEnvelope((SOAPEnvelope) message, record);
        }
        catch (AxiomCoderException e)
        {
            throw new ServiceException(e);
        }
    }

    public void removeBodyBlock(Object message)
    {
        SOAPBody body = ((SOAPEnvelope) message).getBody();
        // An envelope without a body is left unchanged.
        if (body == null)
            return;
        // Removing through the iterator drops every child node of the body, including text nodes
        // as well as elements.
        for (Iterator it = body.getChildren(); it.hasNext();)
        {
            it.next();
            it.remove();
        }
    }

    public QName[] getBodyBlockQNames(Object message)
    {
        List<QName> names = new ArrayList<QName>();
        SOAPBody body = ((SOAPEnvelope) message).getBody();
        // Only element children are reported, in document order. A missing body gives an empty
        // array.
        for (Iterator it = body == null ? null : body.getChildElements(); it != null && it.hasNext();)
            names.add(((OMElement) it.next()).getQName());
        return names.toArray(new QName[names.size()]);
    }

    public void addFaultBlock(Object message, String style, String use, String version, NSRecord[] detailRecords,
                              IData fault, boolean validate)
        throws ServiceException
    {
        SOAPEnvelope env = (SOAPEnvelope) message;
        // The order matters. Emptying the body first makes the fault its only content. The fault
        // must exist before updateFaultBlock, which otherwise returns false and writes nothing.
        // The detail comes last because it needs the fault element.
        SOAPFactory f = (SOAPFactory) getSOAPFactory(version);
        removeBodyBlock(env);
        addSOAPFault(env, f);
        updateFaultBlock(env, version, fault);
        // A null fault document leaves a bare fault element with no code, reason or detail.
        IDataCursor c = fault == null ? null : fault.getCursor();
        IData detail = c == null ? null : IDataUtil.getIData(c, "detail");
        if (c != null)
            c.destroy();
        if (detail == null)
            return;
        SOAPFault sf = env.getBody().getFault();
        // The detail element is created as soon as the document has a "detail", even if encoding
        // then yields no elements.
        SOAPFaultDetail d = f.createSOAPFaultDetail(sf);
        try
        {
            // Only the first detail record is used; with records {A, B} the detail is encoded by
            // A. With none, the coder gets a null record.
            NSRecord record = detailRecords != null && detailRecords.length > 0 ? detailRecords[0] : null;
            for (Iterator<OMNode> it = coder(style, use, version).encodeOMElement(detail, record); it.hasNext();)
            {
                OMNode n = it.next();
                // Non-element nodes from the encoder are dropped, because a detail entry must be
                // an element.
                if (n instanceof OMElement)
                    d.addDetailEntry((OMElement) n);
            }
        }
        catch (AxiomCoderException e)
        {
            throw new ServiceException(e);
        }
    }

    public boolean updateFaultBlock(Object message, String version, IData fault) throws ServiceException
    {
        SOAPEnvelope env = (SOAPEnvelope) message;
        // With no body, no fault or no document, nothing changes and the result is false.
        // Otherwise each part the document supplies overwrites the existing one, the others stay
        // as they were, and the result is true.
        if (env.getBody() == null || env.getBody().getFault() == null || fault == null)
            return false;
        SOAPFactory f = (SOAPFactory) getSOAPFactory(version);
        IDataCursor c = fault.getCursor();
        IData code = IDataUtil.getIData(c, "code");
        if (code != null)
        {
            IDataCursor cc = code.getCursor();
            String ns = IDataUtil.getString(cc, "namespaceName");
            String local = IDataUtil.getString(cc, "localName");
            IData[] subCodes = IDataUtil.getIDataArray(cc, "subCodes");
            cc.destroy();
            // The main code value is set only when localName is present, and a missing namespace
            // becomes the empty namespace. Subcodes are still applied even without a localName.
            if (local != null)
                addFaultCode(env, f, new QName(ns == null ? "" : ns, local));
            // Subcodes exist only in SOAP 1.2, so on 1.1 envelopes they are ignored. On 1.2 the
            // old chain is removed before the new one is built, so the document's subcodes replace
            // it.
            if (subCodes != null && is12(env))
            {
                QName[] q = new QName[subCodes.length];
                for (int i = 0; i < q.length; i++)
                {
                    IDataCursor sc = subCodes[i].getCursor();
                    String sns = IDataUtil.getString(sc, "namespaceName");
                    q[i] = new QName(sns == null ? "" : sns, IDataUtil.getString(sc, "localName"));
                    sc.destroy();
                }
                clearFaultSubCodes(env);
                addFaultSubCodes(env, f, q);
            }
        }
        IData[] reasons = IDataUtil.getIDataArray(c, "reasons");
        if (reasons != null && reasons.length > 0)
        {
            SOAPFault sf = env.getBody().getFault();
            // Detaching the old reason element makes the supplied reasons replace it rather than
            // add to it.
            if (sf.getReason() != null)
                sf.getReason().detach();
            for (int i = 0; i < reasons.length; i++)
            {
                IDataCursor rc = reasons[i].getCursor();
                String text = IDataUtil.getString(rc, "*body");
                String lang = IDataUtil.getString(rc, "@xml:lang");
                rc.destroy();
                addFaultReason(env, f, text == null ? "" : text, lang);
                // SOAP 1.1 has a single faultstring, so only the first reason is kept there. For
                // example, reasons [en "A", de "B"] give "A" on 1.1 but two texts on 1.2.
                if (!is12(env))
                    break;
            }
        }
        String node = IDataUtil.getString(c, "node");
        // Node exists only in SOAP 1.2 and is ignored on 1.1 envelopes.
        if (node != null && is12(env))
            addFaultNode(env, f, node);
        String role = IDataUtil.getString(c, "role");
        if (role != null)
            addFaultRole(env, f, role);
        c.destroy();
        return true;
    }

    public IData getFaultBlock(Object message, String style, String use, String version, NSRecord[] detailRecords,
                               boolean decodeDetail, boolean validate)
        throws ServiceException
    {
        SOAPEnvelope env = (SOAPEnvelope) message;
        // Without a body or a fault the result is null. Otherwise the document holds only the
        // parts that are present in the fault.
        SOAPFault sf = env.getBody() == null ? null : env.getBody().getFault();
        if (sf == null)
            return null;
        IData fault = IDataFactory.create();
        IDataCursor c = fault.getCursor();
        boolean soap12 = is12(env);
        SOAPFaultCode code = sf.getCode();
        if (code != null)
        {
            // In 1.2 the code's QName sits in its Value child; in 1.1 it is the code element's own
            // text. If neither resolves, no "code" key is written and the subcodes are not read.
            QName q = soap12 ? (code.getValue() == null ? null : code.getValue().getTextAsQName()) : code.getTextAsQName();
            if (q != null)
            {
                IData cd = IDataFactory.create();
                IDataCursor cc = cd.getCursor();
                IDataUtil.put(cc, "namespaceName", q.getNamespaceURI());
                IDataUtil.put(cc, "localName", q.getLocalPart());
                List<IData> subs = new ArrayList<IData>();
                // This walks the nested subcode chain from the outermost inward. Subcodes with no
                // value are skipped, so the list can be shorter than the chain, and "subCodes" is
                // left out when the list is empty.
                for (SOAPFaultSubCode s = soap12 ? code.getSubCode() : null; s != null; s = s.getSubCode())
                {
                    QName sq = s.getValue() == null ? null : s.getValue().getTextAsQName();
                    if (sq == null)
                        continue;
                    subs.add(IDataFactory.create(new Object[][] {{"namespaceName", sq.getNamespaceURI()},
                        {"localName", sq.getLocalPart()}}));
                }
                if (!subs.isEmpty())
                    IDataUtil.put(cc, "subCodes", subs.toArray(new IData[subs.size()]));
                cc.destroy();
                IDataUtil.put(c, "code", cd);
            }
        }
        SOAPFaultReason reason = sf.getReason();
        if (reason != null)
        {
            List<IData> rs = new ArrayList<IData>();
            // On 1.2 each Text becomes one reason with its language. On 1.1 there is one reason
            // with no "@xml:lang".
            if (soap12)
            {
                for (Iterator it = reason.getAllSoapTexts().iterator(); it.hasNext();)
                {
                    SOAPFaultText t = (SOAPFaultText) it.next();
                    rs.add(IDataFactory.create(new Object[][] {{"*body", t.getText()}, {"@xml:lang", t.getLang()}}));
                }
            }
            else
                rs.add(IDataFactory.create(new Object[][] {{"*body", reason.getText()}}));
            IDataUtil.put(c, "reasons", rs.toArray(new IData[rs.size()]));
        }
        if (sf.getNode() != null)
            IDataUtil.put(c, "node", sf.getNode().getNodeValue());
        if (sf.getRole() != null)
            IDataUtil.put(c, "role", soap12 ? sf.getRole().getRoleValue() : sf.getRole().getText());
        SOAPFaultDetail detail = sf.getDetail();
        // The detail is decoded only when decodeDetail is true, and only its first entry with the
        // first record. The result is wrapped under the entry's local name: an entry <myError>
        // gives detail/myError/decoded document.
        if (detail != null && decodeDetail)
        {
            Iterator it = detail.getAllDetailEntries();
            OMElement entry = it.hasNext() ? (OMElement) it.next() : null;
            if (entry != null)
            {
                try
                {
                    NSRecord record = detailRecords != null && detailRecords.length > 0 ? detailRecords[0] : null;
                    IData d = coder(style, use, version).decodeOMElement(entry, record);
                    IDataUtil.put(c, "detail", IDataFactory.create(new Object[][] {{entry.getLocalName(), d}}));
                }
                catch (AxiomCoderException e)
                {
                    throw new ServiceException(e);
                }
            }
        }
        c.destroy();
        return fault;
    }

    public void addFaultToMessage(Object message, String detail, boolean isInbound) throws ServiceException
    {
        SOAPEnvelope env = (SOAPEnvelope) message;
        // The factory follows the envelope's own version, since no version is passed in.
        SOAPFactory f = (SOAPFactory) getSOAPFactory(is12(env) ? SOAP12 : "SOAP 1.1 Protocol");
        removeBodyBlock(env);
        addSOAPFault(env, f);
        // An inbound refusal blames the sender (Sender on 1.2, Client on 1.1); an outbound one
        // blames the receiver (Receiver or Server). The reason is tagged "en", and a null detail
        // becomes an empty reason.
        addFaultCode(env, f, isInbound ? env.getVersion().getSenderFaultCode() : env.getVersion().getReceiverFaultCode());
        addFaultReason(env, f, detail == null ? "" : detail, "en");
    }

    public Object getSOAPFactory(String version)
    {
        return WSStackUtils.getAxiomSOAPFactory(version);
    }

    public boolean isSOAPFault(SOAPEnvelope envelope)
    {
        return envelope.getBody() != null && envelope.getBody().hasFault();
    }

    public void addSOAPFault(SOAPEnvelope envelope, SOAPFactory factory)
    {
        // The fault is created only when it is missing, so repeated calls leave a single fault.
        // The body must exist.
        if (envelope.getBody().getFault() == null)
            factory.createSOAPFault(envelope.getBody());
    }

    public void addFaultCode(SOAPEnvelope envelope, SOAPFactory factory, QName code)
    {
        // Any existing code is replaced. On 1.2 the QName text goes into a new Value child of
        // Code; on 1.1 it goes directly into faultcode.
        SOAPFault sf = envelope.getBody().getFault();
        if (sf.getCode() != null)
            sf.getCode().detach();
        SOAPFaultCode fc = factory.createSOAPFaultCode(sf);
        OMElement target = fc;
        if (is12(envelope))
        {
            SOAPFaultValue v = factory.createSOAPFaultValue(fc);
            target = v;
        }
        setQNameText(target, code);
    }

    private static void setQNameText(OMElement target, QName q)
    {
        // The QName is written as "prefix:local". An in-scope declaration for the namespace is
        // reused; otherwise one is declared on the target with the QName's prefix, or "fc" when it
        // has none. For example, {urn:x}Bad with no prefix or declaration declares fc and writes
        // "fc:Bad". An empty namespace writes just "Bad".
        String ns = q.getNamespaceURI();
        if (ns == null || ns.length() == 0)
        {
            target.setText(q.getLocalPart());
            return;
        }
        OMNamespace decl = target.findNamespace(ns, null);
        if (decl == null)
            decl = target.declareNamespace(ns, q.getPrefix() == null || q.getPrefix().length() == 0 ? "fc" : q.getPrefix());
        target.setText(decl.getPrefix() + ":" + q.getLocalPart());
    }

    public void clearFaultSubCodes(SOAPEnvelope envelope)
    {
        SOAPFault sf = envelope.getBody().getFault();
        // Detaching the first subcode removes the whole chain, because each later subcode is
        // nested inside it.
        if (sf != null && sf.getCode() != null && sf.getCode().getSubCode() != null)
            sf.getCode().getSubCode().detach();
    }

    public void addFaultSubCodes(SOAPEnvelope envelope, SOAPFactory factory, QName[] subCodes)
    {
        SOAPFault sf = envelope.getBody().getFault();
        if (sf == null || sf.getCode() == null || subCodes == null)
            return;
        // Each subcode nests inside the previous one, so the array runs outermost to innermost:
        // [a, b] gives Code/Subcode(a)/Subcode(b). Existing subcodes are not removed here, which
        // is why updateFaultBlock clears them first.
        OMElement parent = sf.getCode();
        for (int i = 0; i < subCodes.length; i++)
        {
            SOAPFaultSubCode sc = parent instanceof SOAPFaultCode ? factory.createSOAPFaultSubCode((SOAPFaultCode) parent)
                    : factory.createSOAPFaultSubCode((SOAPFaultSubCode) parent);
            setQNameText(factory.createSOAPFaultValue(sc), subCodes[i]);
            parent = sc;
        }
    }

    public void addFaultReason(SOAPEnvelope envelope, SOAPFactory factory, String reason, String language)
    {
        SOAPFault sf = envelope.getBody().getFault();
        SOAPFaultReason r = sf.getReason();
        // On 1.1 there is one reason text, and each call overwrites it with the last value set.
        if (!is12(envelope))
        {
            if (r == null)
                r = factory.createSOAPFaultReason(sf);
            r.setText(reason);
            return;
        }
        if (r == null)
            r = factory.createSOAPFaultReason(sf);
        // On 1.2 each call appends another Text to the reason, with an empty or null language
        // defaulting to "en".
        SOAPFaultText t = factory.createSOAPFaultText(r);
        t.setLang(language == null || language.length() == 0 ? "en" : language);
        t.setText(reason);
    }

    public void addFaultNode(SOAPEnvelope envelope, SOAPFactory factory, String node)
    {
        SOAPFault sf = envelope.getBody().getFault();
        // Any existing node is replaced, so only the last value set remains.
        if (sf.getNode() != null)
            sf.getNode().detach();
        factory.createSOAPFaultNode(sf).setNodeValue(node);
    }

    public void addFaultRole(SOAPEnvelope envelope, SOAPFactory factory, String role)
    {
        SOAPFault sf = envelope.getBody().getFault();
        // Any existing role is replaced. On 1.2 it is written as the Role value, on 1.1 as
        // faultactor text.
        if (sf.getRole() != null)
            sf.getRole().detach();
        if (is12(envelope))
            factory.createSOAPFaultRole(sf).setRoleValue(role);
        else
            factory.createSOAPFaultRole(sf).setText(role);
    }

    /** A detail entry naming the exception's class and message. */
    public void setFaultDetailFromException(SOAPEnvelope envelope, String version, SOAPFactory factory, Throwable t)
    {
        SOAPFault sf = envelope.getBody().getFault();
        // An existing detail is reused and the new entry is appended after its entries. The entry
        // and its className and message children carry no namespace, and a null message is written
        // as empty text.
        SOAPFaultDetail d = sf.getDetail() != null ? sf.getDetail() : factory.createSOAPFaultDetail(sf);
        OMElement e = factory.createOMElement("exception", null);
        OMElement cls = factory.createOMElement("className", null, e);
        cls.setText(t.getClass().getName());
        OMElement msg = factory.createOMElement("message", null, e);
        msg.setText(t.getLocalizedMessage() == null ? "" : t.getLocalizedMessage());
        d.addDetailEntry(e);
    }
}
