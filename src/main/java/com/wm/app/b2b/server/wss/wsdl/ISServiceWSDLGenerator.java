/*
 * Serves the WSDL of an integration server web service descriptor over HTTP. The descriptor's WSDL
 * is written out, then policies from the Axis2 service named interface_node are added to each WSDL
 * 1.1 binding. After that, every SOAP 1.1 address is set to an endpoint built from the local host,
 * the configured port and the request path, and the result is sent as text/xml. The
 * policySerializer field is shared: updateWSPolicy sets it before addPolicyAsExtElement uses it.
 */
package com.wm.app.b2b.server.wss.wsdl;

import com.ibm.wsdl.xml.WSDLWriterImpl;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.util.ExternalPolicySerializer;
import org.apache.axis2.util.PolicyUtil;
import org.apache.axis2.util.XMLPrettyPrinter;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyComponent;
import org.xml.sax.InputSource;

/**
 * The Class ISServiceWSDLGenerator.
 * 
 */
public class ISServiceWSDLGenerator implements IWSDLGenerator {

	NSWSDescriptor wsd;
	ConfigurationContext configCtx;
	ExternalPolicySerializer policySerializer;

	public ISServiceWSDLGenerator(NSWSDescriptor wsd,
			ConfigurationContext configCtx) {
		this.wsd = wsd;
		this.configCtx = configCtx;
	}

	/**
	 * Prints the WSDL described by this IService on the wire.
	 * 
	 * @param req
	 *            the req
	 * @param res
	 *            the res
	 * @throws AxisFault
	 *             the axis fault
	 */
	@Override
	public void printWSDL(HTTPRequest req, HTTPResponse res)
			throws AxisFault {

		// A null descriptor writes nothing. Any failure is printed and turned into an AxisFault
		// that carries only the message.
		if (wsd != null) {
			try {
				processISWSDL(wsd, req, res);
			} catch (Exception e) {
				e.printStackTrace();
				throw new AxisFault(e.getMessage());
			}
		}
	}

	/**
	 * Process the integration server WSDL inbuilt service.
	 * 
	 * @param wsd
	 *            the integration server web service descriptor
	 * @param req
	 *            the request
	 * @param res
	 *            the response
	 * @throws Exception
	 *             the Exception
	 */
	protected void processISWSDL(NSWSDescriptor wsd, HTTPRequest req,
			HTTPResponse res) throws Exception {

		OutputStream out = res.getOutputStream();
		res.setContentType("text/xml");
		if (wsd != null) {
			String wsdl = wsd.writeWSDL();
			// Policies are added before the endpoint is rewritten. Both steps work on the string,
			// and each returns its input unchanged when it has nothing to do.
			wsdl = updateWSPolicy(wsdl);
			wsdl = updateWSDLEndpoint(wsdl, getHost(req));

			out.write(wsdl.getBytes());

			out.flush();
			// The response stream is closed here, so nothing more can be written after the WSDL.
			out.close();
		}
	}

	/**
	 * Builds the endpoint URL from the local host name, the configured server
	 * port and the path of the http request.
	 * 
	 * @param req
	 * @return the endpoint URL
	 */
	private String getHost(HTTPRequest req) {

		// Fallback values. The host stays localhost if the local host name cannot be resolved.
		String host = "localhost";
		String port = "5555";

		try {
			port = Config.getProperty("5555", "watt.server.port");
			InetAddress hostAddr = Config.getLocalHost();
			host = hostAddr.getHostName();
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}

		String reqUrl = req.getRequestUrl();
		// remove the query section from request url
		reqUrl = reqUrl.substring(0, reqUrl.lastIndexOf("?"));
		return new StringBuffer("http://").append(host).append(":")
				.append(port).append(reqUrl)
				.toString();
	}

	/**
	 * Update wsdl with assertions associated with the WSD, taken from the
	 * policy of the matching AxisService.
	 * 
	 * @param wsdl
	 */
	public String updateWSPolicy(String wsdl) {

		if (wsdl != null && wsdl.trim().length() != 0) {
			AxisConfiguration axisCfg = configCtx.getAxisConfiguration();
			// The Axis2 service name is the interface name and the node name joined by an
			// underscore, so interface pkg with node svc becomes pkg_svc.
			String serviceName = wsd.getNSName().getInterfaceName() + "_"
					+ wsd.getNSName().getNodeName();
			try {
				AxisService svc = axisCfg.getService(serviceName);
				if (svc != null) {
					PolicyInclude policyInclude = svc.getPolicyInclude();
					if (policyInclude != null) {
						// A new serializer is made on each call and stored in the field, which
						// addPolicyAsExtElement reads. Assertions listed as local in the Axis2
						// configuration are filtered out of the serialized policies.
						policySerializer = new ExternalPolicySerializer();
						policySerializer.setAssertionsToFilter(axisCfg
								.getLocalPolicyAssertions());
						StAXOMBuilder builder = new StAXOMBuilder(
								new ByteArrayInputStream(wsdl.getBytes()));
						OMElement docEl = builder.getDocumentElement();
						OMFactory fac = OMAbstractFactory.getOMFactory();
						OMNamespace wsdlNS = fac.createOMNamespace(
								"http://schemas.xmlsoap.org/wsdl/", "wsdl");
						// Only direct children of the root element named binding in the WSDL 1.1
						// namespace are matched, and each of them receives the policies.
						Iterator bindingIter = docEl
								.getChildrenWithName(new QName(wsdlNS
										.getNamespaceURI(), "binding",
										wsdlNS.getPrefix()));
						OMElement binding = null;
						while (bindingIter.hasNext()) {
							binding = (OMElement) bindingIter.next();
							// policy element types 3 and 9 of the PolicyInclude
							addPolicyAsExtElement(3,policyInclude, binding);
							addPolicyAsExtElement(9,policyInclude, binding);
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						XMLPrettyPrinter.prettify(docEl, baos);
						// The prettified document replaces the input. When the service or its
						// policy include is missing, the WSDL is returned as it came in.
						wsdl = baos.toString();
					}
				}
			} catch (AxisFault axisFault) {
				axisFault.printStackTrace();
			} catch (XMLStreamException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return wsdl;
	}

	/**
	 * Adds the policy as an extensibility element to the WSDL 11 document.
	 * 
	 * @param type
	 * @param policyInclude
	 * @param element
	 * @throws Exception
	 */
	private void addPolicyAsExtElement(int type, PolicyInclude policyInclude,
			OMElement element) throws Exception {
		ArrayList elementList = policyInclude.getPolicyElements(type);

		Iterator iterator = elementList.iterator();
		while (iterator.hasNext()) {
			Object policyElement = iterator.next();

			// Only Policy instances are added as children; any other element in the list is
			// skipped.
			if (policyElement instanceof Policy) {
				element.addChild(PolicyUtil.getPolicyComponentAsOMElement(
						(PolicyComponent) policyElement, policySerializer));
			}
		}
	}
	
	/**
	 * This method updates the wsdl document with the endpoint.
	 * @param wsdl
	 * @param endpointURI
	 * @return
	 * @throws Exception
	 */
	private String updateWSDLEndpoint(String wsdl, String endpointURI) throws Exception {
		String updatedWSDL = wsdl;
		
		if (wsdl != null) {
			final WSDLFactory factory = WSDLFactory.newInstance();
			final WSDLReader reader = factory.newWSDLReader();
			// Imported documents are resolved while reading. Verbose output is turned on only when
			// the watt.server.WSDL.debug system property is true.
			reader.setFeature("javax.wsdl.importDocuments", true);
			reader.setFeature("javax.wsdl.verbose", 
					Boolean.valueOf(System.getProperty("watt.server.WSDL.debug", "false")));
			final InputSource insrc = new InputSource(new ByteArrayInputStream(wsdl.getBytes()));
			final Definition def = reader.readWSDL(null, insrc);
 			final Map allServices = def.getServices();
			final Set entries = allServices.entrySet();
			final Iterator iter = entries.iterator();
	        while (iter.hasNext()) {
	            final Map.Entry entry = (Map.Entry) iter.next();
	            final Service service = (Service)entry.getValue();
	        	//get the ports
				Map allPorts = service.getPorts();
				Set portEntries = allPorts.entrySet();
				Iterator iterator = portEntries.iterator();
				while (iterator.hasNext()) {
					Map.Entry portEntry = (Map.Entry) iterator.next();
					Port port = (Port) portEntry.getValue();
					List extensions = port.getExtensibilityElements();
					for (ListIterator<ExtensibilityElement> it = extensions.listIterator(); it.hasNext();) {
						ExtensibilityElement extEl = it.next();
						// Only SOAP 1.1 addresses are rewritten; other extensibility elements are
						// left as they are. Every port of every service gets the same endpoint
						// URI.
						if (extEl instanceof SOAPAddress) {
							SOAPAddress addr = (SOAPAddress) extEl;
							addr.setLocationURI(endpointURI);
						}
					}
				}
	        }
			final ByteArrayOutputStream  baos = new ByteArrayOutputStream ();
			final WSDLWriter writer = new WSDLWriterImpl();
			// The changed definition is written back out to a string, so the returned text is the
			// writer's serialization rather than the original formatting.
			writer.writeWSDL(def, baos);
			updatedWSDL = baos.toString();
		}
		return updatedWSDL;
	}
}
