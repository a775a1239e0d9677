/*
 * Carries out the same body and fault operations on the server's SAAJ messages. Body content goes
 * through an ISoapCoder chosen by style and use. Faults are written through SAAJ fault setters
 * from a "$fault" document and read back into one. Which fault parts are written follows the
 * message's own protocol string, while the coder takes the version argument. Reading a fault gives
 * back only code, one reason, actor and the first detail entry. Writing a fault follows the same
 * steps as for the web service stack: empty the body, add the fault, fill its parts, and then the
 * detail.
 */
package com.wm.app.b2b.server.soap;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.ElementNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

/** The SOAP services on the server's own messages (SAAJ messages on its XML document). */
class ISSOAPServices extends AbstractSOAPServices
{
    private static ISoapCoder coder(String style, String use, String version)
    {
        // A null style or use falls back to "document" or "literal". The protocol is set only when
        // a version is given; otherwise the coder keeps its own default.
        ISoapCoder c = SoapCoderFactory.create(SoapUtil.deriveStyleAndUse(style == null ? "document" : style,
                use == null ? "literal" : use));
        if (version != null)
            c.setProtocol(version);
        return c;
    }

    private static SOAPBody body(Object message) throws ServiceException
    {
        // The SAAJ exception is wrapped, so callers deal only with ServiceException.
        try
        {
            return ((SOAPMessage) message).getSOAPBody();
        }
        catch (SOAPException e)
        {
            throw new ServiceException(e);
        }
    }

    private static boolean is12(Object message)
    {
        // The version comes from the message's protocol string, not from any version argument.
        return "SOAP 1.2 Protocol".equals(((SOAPMessage) message).getProtocol());
    }

    public void addBodyBlock(Object message, String style, String use, String version, NSRecord record, IData data,
                             QName operationName, boolean validate)
        throws ServiceException
    {
        ISoapCoder c = coder(style, use, version);
        if (operationName != null)
            c.setRootElementName(com.wm.util.QName.create(operationName.getNamespaceURI(), operationName.getLocalPart()));
        ElementNode node = c.encodeNode(data, record);
        // When the coder produces no node, the body is left unchanged.
        if (node == null)
            return;
        ((SOAPMessage) message).addBodyElement(node);
    }

    public IData getBodyBlock(Object message, String style, String use, String version, NSRecord record,
                              boolean validate)
        throws ServiceException
    {
        // The whole message is handed to the decoder, with the record guiding the decoding.
        return coder(style, use, version).decode((SOAPMessage) message, record);
    }

    public void removeBodyBlock(Object message) throws ServiceException
    {
        body(message).removeContents();
    }

    public QName[] getBodyBlockQNames(Object message) throws ServiceException
    {
        List<QName> names = new ArrayList<QName>();
        for (Iterator it = body(message).getChildElements(); it.hasNext();)
        {
            Object o = it.next();
            // Children that arrive as Map.Entry objects are unwrapped to their value. Anything
            // that is not a SOAPElement, such as text, is skipped, and a null namespace becomes
            // the empty one.
            if (o instanceof java.util.Map.Entry)
                o = ((java.util.Map.Entry) o).getValue();
            if (o instanceof SOAPElement)
            {
                SOAPElement e = (SOAPElement) o;
                names.add(new QName(e.getNamespaceURI() == null ? "" : e.getNamespaceURI(), e.getLocalName()));
            }
        }
        return names.toArray(new QName[names.size()]);
    }

    public void addFaultBlock(Object message, String style, String use, String version, NSRecord[] detailRecords,
                              IData fault, boolean validate)
        throws ServiceException
    {
        // The body is emptied so the new fault is its only content. The fault is added before
        // updateFaultBlock, which writes nothing when there is no fault.
        removeBodyBlock(message);
        try
        {
            SOAPFault sf = body(message).addFault();
            updateFaultBlock(message, version, fault);
            IDataCursor c = fault == null ? null : fault.getCursor();
            IData detail = c == null ? null : IDataUtil.getIData(c, "detail");
            if (c != null)
                c.destroy();
            if (detail != null)
            {
                // Only the first detail record is used, and null is used when there are none.
                NSRecord record = detailRecords != null && detailRecords.length > 0 ? detailRecords[0] : null;
                ElementNode node = coder(style, use, version).encodeNode(detail, record);
                // The detail element is added whenever the document has a "detail", even if
                // encoding yields no node. The encoded node is handed to it through the server's
                // own Detail class.
                Detail d = sf.addDetail();
                if (node != null)
                    ((com.wm.app.b2b.server.saaj.Detail) d).adoptChildren(node);
            }
        }
        catch (SOAPException e)
        {
            throw new ServiceException(e);
        }
    }

    public boolean updateFaultBlock(Object message, String version, IData fault) throws ServiceException
    {
        SOAPBody b = body(message);
        // With no fault or no document, nothing changes and the result is false; otherwise the
        // result is true.
        if (!b.hasFault() || fault == null)
            return false;
        SOAPFault sf = b.getFault();
        IDataCursor c = fault.getCursor();
        try
        {
            IData code = IDataUtil.getIData(c, "code");
            if (code != null)
            {
                IDataCursor cc = code.getCursor();
                String ns = IDataUtil.getString(cc, "namespaceName");
                String local = IDataUtil.getString(cc, "localName");
                cc.destroy();
                if (local != null)
                    sf.setFaultCode(com.wm.app.b2b.server.saaj.Name.create(local, "fc", ns == null ? "" : ns));
            }
            IData[] reasons = IDataUtil.getIDataArray(c, "reasons");
            for (int i = 0; reasons != null && i < reasons.length; i++)
            {
                IDataCursor rc = reasons[i].getCursor();
                String text = IDataUtil.getString(rc, "*body");
                String lang = IDataUtil.getString(rc, "@xml:lang");
                rc.destroy();
                // On 1.2 every reason is added with its language, or the default locale when it
                // has none. On 1.1 the first reason becomes the faultstring and the loop stops:
                // [en "A", de "B"] gives "A".
                if (is12(message))
                    sf.addFaultReasonText(text == null ? "" : text, lang == null ? Locale.getDefault() : new Locale(lang));
                else
                {
                    sf.setFaultString(text == null ? "" : text);
                    break;
                }
            }
            String role = IDataUtil.getString(c, "role");
            if (role != null)
            {
                // The same "role" value goes to Role on 1.2 and to the actor on 1.1.
                if (is12(message))
                    sf.setFaultRole(role);
                else
                    sf.setFaultActor(role);
            }
            String node = IDataUtil.getString(c, "node");
            if (node != null && is12(message))
                sf.setFaultNode(node);
            return true;
        }
        catch (SOAPException e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            // The cursor is released in finally, so it is also released when a SAAJ call throws.
            c.destroy();
        }
    }

    public IData getFaultBlock(Object message, String style, String use, String version, NSRecord[] detailRecords,
                               boolean decodeDetail, boolean validate)
        throws ServiceException
    {
        SOAPBody b = body(message);
        // The result is null when the body has no fault.
        if (!b.hasFault())
            return null;
        SOAPFault sf = b.getFault();
        IData fault = IDataFactory.create();
        IDataCursor c = fault.getCursor();
        QName code = sf.getFaultCodeAsQName();
        if (code != null)
            IDataUtil.put(c, "code", IDataFactory.create(new Object[][] {{"namespaceName", code.getNamespaceURI()},
                {"localName", code.getLocalPart()}}));
        // There is always exactly one reason, taken from the fault string with no language, even
        // on 1.2 messages.
        IDataUtil.put(c, "reasons", new IData[] {IDataFactory.create(new Object[][] {{"*body", sf.getFaultString()}})});
        // The role is read from the actor only, and the node is never read back.
        if (sf.getFaultActor() != null)
            IDataUtil.put(c, "role", sf.getFaultActor());
        Detail d = sf.getDetail();
        if (d != null && decodeDetail)
        {
            Iterator it = d.getDetailEntries();
            Object entry = it.hasNext() ? it.next() : null;
            // Only the first detail entry is decoded, and only when it is the server's
            // ElementNode; otherwise the document has no "detail".
            if (entry instanceof ElementNode)
            {
                NSRecord record = detailRecords != null && detailRecords.length > 0 ? detailRecords[0] : null;
                IData dd = coder(style, use, version).decodeNode((ElementNode) entry, record);
                IDataUtil.put(c, "detail", IDataFactory.create(new Object[][] {{((ElementNode) entry).getLocalName(), dd}}));
            }
        }
        c.destroy();
        return fault;
    }

    public void addFaultToMessage(Object message, String detail, boolean isInbound) throws ServiceException
    {
        removeBodyBlock(message);
        try
        {
            // The fault code uses the envelope namespace of the message's version. Inbound
            // refusals get Sender on 1.2 or Client on 1.1, outbound ones Receiver or Server,
            // always with prefix SOAP-ENV. A null detail gives an empty fault string.
            String ns = is12(message) ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
            String local = is12(message) ? (isInbound ? "Sender" : "Receiver") : (isInbound ? "Client" : "Server");
            body(message).addFault(com.wm.app.b2b.server.saaj.Name.create(local, "SOAP-ENV", ns), detail == null ? "" : detail);
        }
        catch (SOAPException e)
        {
            throw new ServiceException(e);
        }
    }
}
