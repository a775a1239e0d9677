/*
 * Static helpers used by SOAP handler services to check configured service and record names and to
 * mark header elements before they go into a message. Two overload pairs, one for ElementNode and
 * one for Axiom OMElement, write the mustUnderstand and actor/role attributes in the SOAP 1.1 or
 * 1.2 envelope namespace, and each leaves alone an attribute the header already carries. Actor
 * strings pass through resolveActorValue first, which turns the names None, Next and Ultimate
 * Receiver into role URIs or into no attribute at all. The remaining helpers look up a record's
 * header QName and map three document-generation flags to a keyword.
 */
package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

import org.apache.axiom.om.OMElement;

public class HandlerUtil {
    /**
     * Throws the SERVICE_HANDLER_INVALID_SVC error when a name is given but no service with that
     * name exists in the namespace. A null name is accepted and means no service is configured.
     */
    public static void checkServiceExists(String svcName) throws ServiceException
    {
	if (svcName != null && Namespace.getService(NSName.create(svcName)) == null)
	{
	    throw new ServiceException(SOAPExceptionBundle.class,
				       SOAPExceptionBundle.SERVICE_HANDLER_INVALID_SVC,
				       "",
				       svcName);
	}
    }

    /**
     * Returns the namespace node for recordName as an NSRecord, or null when recordName is null. A
     * name that resolves to nothing, or to a node whose type object is not NSRecord.TYPE, raises
     * INVALID_RECORD. Lookup failures are rethrown as ServiceException, and are passed through
     * unchanged when they already are one.
     */
    public static NSRecord checkRecordExists(String recordName) throws ServiceException
    {
	boolean result = true;
	NSNode node = null;
	try {
	    node = recordName == null ? null : NSFacade.getNSNode(recordName);
	}
	catch (Exception e)
	{
	    if (e instanceof ServiceException)
		throw (ServiceException)e;
	    else
		throw new ServiceException(e);
	}

	if (recordName != null)
	{
	    if (node == null || !NSRecord.TYPE.equals(node.getNodeTypeObj()))
		result = false;
	}

	if (!result)
	{
	    throw new ServiceException(SOAPExceptionBundle.class,
				       SOAPExceptionBundle.INVALID_RECORD,
				       "",
				       recordName);
	}
        // Reached only when recordName is null, so node is null, or when the type check passed, so
        // the cast is always applied to a record node.
        return (NSRecord)node;
    }

    /**
     * Adds the envelope-namespace mustUnderstand attribute when the flag is true, using "true" for
     * SOAP 1.2 and "1" for SOAP 1.1. A false flag writes nothing. Any DOM failure becomes a Server
     * SOAPException whose arguments are the flag value and the attribute name.
     */
    public static void setMustUnderstand(ElementNode header,
                                  boolean mustUnderstand,
                                  boolean isSOAP_1_2_Protocol) throws SOAPException {
        // The check uses the unqualified name, so an attribute that the encoded document already
        // carries takes precedence over the flag.
        if (header.getAttributeNode("mustUnderstand") != null)
            return; // mustUnderstand has already been set--user-defined

        try {
            if (mustUnderstand) {
                if (isSOAP_1_2_Protocol) {
                    header.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX,
                                               SOAP.NAME_SOAP_1_2_ENV);
                    header.assignAttribute(SOAP.NAME_SOAP_1_2_ENV,
                                           SOAP.NAME_MUST_UNDERSTAND,
                                           "true");
                }
                else {
                    header.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX,
                                               SOAP.NAME_SOAP_ENV);
                    header.assignAttribute(SOAP.NAME_SOAP_ENV,
                                           SOAP.NAME_MUST_UNDERSTAND,
                                           "1");
                }
            }
		} catch (Exception ex) {
            String soapProtocol = isSOAP_1_2_Protocol ? "SOAP 1.2 Protocol"
                                                      : "SOAP 1.1 Protocol";
			throw new SOAPException("Server",
                                    SOAPExceptionBundle.INTERNAL_SERVER_ERROR,
                                    SOAP.getSOAPActor(),
                                    null,
                                    new Object[]
                                    {
                                        String.valueOf(mustUnderstand),
                                        "mustUnderstand"
                                    },
                                    ex,
                                    null,
                                    true,
                                    soapProtocol);
		}
    }

    /**
     * Axiom counterpart of the ElementNode overload. It skips headers that already carry a
     * mustUnderstand attribute in either envelope namespace, then declares the version's envelope
     * namespace under the shared prefix and adds the attribute. It throws nothing of its own.
     */
    public static void setMustUnderstand(OMElement header, boolean mustUnderstand,
                           boolean isSOAP_1_2_Protocol) {
        if ((header.getAttribute(SOAPConstants.SOAP11_MUST_UNDERSTAND) != null) ||
            (header.getAttribute(SOAPConstants.SOAP12_MUST_UNDERSTAND) != null))
            return;  // mustUnderstand has already been set--user-defined

        if (mustUnderstand) {
            if (isSOAP_1_2_Protocol) {
                header.addAttribute("mustUnderstand",
                                           "true",
                                           header.declareNamespace("http://www.w3.org/2003/05/soap-envelope",
                                                                   SOAP.NAME_SOAP_ENV_PREFIX.toString()));
            }
            else {
                header.addAttribute("mustUnderstand",
                                           "1",
                                           header.declareNamespace("http://schemas.xmlsoap.org/soap/envelope/",
                                                                   SOAP.NAME_SOAP_ENV_PREFIX.toString()));
            }
        }
    }

    /**
     * Writes the SOAP 1.1 actor or SOAP 1.2 role attribute. A null actor, an existing actor or
     * role attribute, or a name that resolves to null or empty leaves the header unchanged.
     * Example: "Next" on SOAP 1.2 becomes the .../soap-envelope/role/next URI, while "Ultimate
     * Receiver" adds nothing. Errors are wrapped as in setMustUnderstand, with the resolved actor
     * as an argument.
     */
    public static void setActor(ElementNode header, String actor,
                         boolean isSOAP_1_2_Protocol) throws SOAPException {
        if (actor == null) return;

        if (header.getAttributeNode("actor") != null ||
            header.getAttributeNode("role") != null)
            return; // actor has already been set--user-defined

        // resolveActorValue can return null, and the check below then treats it as "no attribute".
        actor = resolveActorValue(actor, isSOAP_1_2_Protocol);

        try {
            if (actor != null && !actor.equals("")) {
                if (isSOAP_1_2_Protocol) {
                    header.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX,
                                               SOAP.NAME_SOAP_1_2_ENV);
                    header.assignAttribute(SOAP.NAME_SOAP_1_2_ENV,
                                           SOAP.NAME_ROLE,
                                           actor);
                }
                else {
                    header.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX,
                                               SOAP.NAME_SOAP_ENV);
                    header.assignAttribute(SOAP.NAME_SOAP_ENV,
                                           SOAP.NAME_ACTOR,
                                           actor);
                }
            }
		} catch (Exception ex) {
            String soapProtocol = isSOAP_1_2_Protocol ? "SOAP 1.2 Protocol"
                                                      : "SOAP 1.1 Protocol" ;
			throw new SOAPException("Server",
                                    SOAPExceptionBundle.INTERNAL_SERVER_ERROR,
                                    SOAP.getSOAPActor(),
                                    null,
                                    new Object[] { actor, "actor" },
                                    ex,
                                    null,
                                    true,
                                    soapProtocol);
		}
    }

    /**
     * Follows the same rules as the ElementNode overload, but the existing-attribute check uses
     * the namespace-qualified actor and role names, and nothing is wrapped in a SOAPException.
     */
    public static void setActor(OMElement header, String actor,
                         boolean isSOAP_1_2_Protocol) throws SOAPException {
        if (actor == null) return;

        if ((header.getAttribute(SOAPConstants.SOAP11_ACTOR) != null) ||
            (header.getAttribute(SOAPConstants.SOAP12_ROLE) != null))
            return;  // actor has already been set--user-defined

        actor = resolveActorValue(actor, isSOAP_1_2_Protocol);

        if (actor != null && !actor.equals("")) {
                if (isSOAP_1_2_Protocol) {
                    header.addAttribute("role",
                                        actor,
                                        header.declareNamespace("http://www.w3.org/2003/05/soap-envelope",
                                                                SOAP.NAME_SOAP_ENV_PREFIX.toString()));
                }
                else {
                    header.addAttribute("actor",
                                        actor,
                                        header.declareNamespace("http://schemas.xmlsoap.org/soap/envelope/",
                                                                SOAP.NAME_SOAP_ENV_PREFIX.toString()));
                }
            }
    }

    /**
     * Maps the actor names None, Next and Ultimate Receiver to the role URI
     * of the given SOAP version; other values are returned trimmed.
     */
    private static String resolveActorValue(String actorUri,
                                            boolean isSOAP_1_2_Protocol)
    {
        String role = actorUri;

        // Null or empty input is returned as given, so the null/empty test in setActor skips it.
        if (actorUri != null && !actorUri.equals(""))
        {
            actorUri = actorUri.trim();
            role = actorUri;

            if (!isSOAP_1_2_Protocol)
            {
                // Matching uses endsWith on the trimmed value, so any string ending in one of the
                // names maps the same way. Of the three names, only the Next URI differs between
                // the two versions.
                if (actorUri.endsWith("None"))
                    role = "http://www.w3.org/2003/05/soap-envelope/role/none";
                else if (actorUri.endsWith("Next"))
                    role = "http://schemas.xmlsoap.org/soap/actor/next";
                else if (actorUri.endsWith("Ultimate Receiver"))
                    role = null;
                else if (actorUri.length() == 0)
                    role = null;
            }
            else // SOAP1.2 Protocol
            {
                if (actorUri.endsWith("None"))
                    role = "http://www.w3.org/2003/05/soap-envelope/role/none";
                else if (actorUri.endsWith("Next"))
                    role = "http://www.w3.org/2003/05/soap-envelope/role/next";
                else if (actorUri.endsWith("Ultimate Receiver"))
                    role = null;
                else if (actorUri.length() == 0)
                    role = null;
            }
        }
        return role;
    }

    /**
     * Returns the universal name built from the first field of the named record. It returns null
     * when the name is null or does not resolve to a record. Every lookup exception, a
     * ServiceException included, is wrapped in a new ServiceException.
     */
    public static QName getQNameFromNSRecord(String nsRecordName) throws ServiceException
    {
	if (nsRecordName == null) return null;

	try {
	    NSNode node = NSFacade.getNSNode(nsRecordName);
	    if (node == null || !(node instanceof NSRecord)) return null;
	    return HeaderUtil.formUniversalNameFromFirstField((NSRecord)node);
	}
	catch (Exception e)
	{
	    throw new ServiceException(e);
	}
    }

    /**
     * Treats the flags as bits, with headers 1, body 2 and faults 4, and uses their sum minus one
     * as an index into the keyword table. Example: headers plus faults give 1 + 4 = 5, which is
     * index 4, "HeadersAndFaults"; all three give 7, which is index 6, "All". The table order must
     * match these sums, and at least one flag must be set for the index to be in range.
     */
    public static String getGenerateDocumentTypesString(boolean genHeaderDocs,
                                                 boolean genBodyDocs,
                                                 boolean genFaultDocs)
    {
        String documentsToGenerate = null;

        String[] possibleValues = { "Headers",
                                    "Body",
                                    "HeadersAndBody",
                                    "Faults",
                                    "HeadersAndFaults",
                                    "BodyAndFaults",
                                    "All" };
        int index = 0;
        if (genHeaderDocs)
            index++;
        if (genBodyDocs)
        {
            index++;
            index++;
        }
        if (genFaultDocs)
        {
            index++;
            index++;
            index++;
            index++;
        }

        //subtract 1 due to arrays start at 0
        index--;

        documentsToGenerate = possibleValues[index];

        return documentsToGenerate;
    }
}
