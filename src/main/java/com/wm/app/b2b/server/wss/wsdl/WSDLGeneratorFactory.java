package com.wm.app.b2b.server.wss.wsdl;

import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;

import org.apache.axis2.context.ConfigurationContext;

/**
 * The Class WSDLGeneratorFactory will provide the WSDL generator instance based on the user request.
 * 
 */
public class WSDLGeneratorFactory {

	private WSDLGeneratorFactory() {
	}

	/**
	 * The holder delays creation until the first getInstance call, and class initialization makes
	 * it happen exactly once.
	 */
	private static class FactoryHolder {
		private static WSDLGeneratorFactory _factory = new WSDLGeneratorFactory();
	}

	public static WSDLGeneratorFactory getInstance() {
		return FactoryHolder._factory;
	}

	/**
	 * Gets the right IWSDLGenerator instance based on the request.
	 * 
	 * @param req
	 *            the HTTP request
	 * @return the WSDL generator instance
	 */
	public IWSDLGenerator getWSDLGenerator(ConfigurationContext axis2CfgCtx,
			HTTPRequest req, HTTPResponse res) {
		IWSDLGenerator wsdlGenerator = null;

		// Any request that does not name a known descriptor gets the Axis2 generator.
		NSWSDescriptor wsd = isISService(req);
		if (wsd != null) {
			wsdlGenerator = new ISServiceWSDLGenerator(wsd, axis2CfgCtx);
		} else {
			wsdlGenerator = new Axis2ServicesWSDLGenerator(axis2CfgCtx);
		}
		return wsdlGenerator;
	}

	/**
	 * Determines if it's a http request to WSDL of an inbuilt integration
	 * server service and returns the integration server webservice description
	 * node accordingly.
	 * 
	 * @param req HTTP request made to wsdl of the webservice
	 * @return the integration server webservice description node
	 */
	private NSWSDescriptor isISService(HTTPRequest req) {

		NSWSDescriptor wsd = null;
		String reqUrl = req.getRequestUrl();
		// The service name lies between the last '/' and the last '?', so the URL must contain
		// both in that order. Example: ".../a_b?wsdl" gives interface "a" and descriptor "b", and
		// "a_b_c" gives "a" and "b_c".
		String serviceName = reqUrl.substring(reqUrl.lastIndexOf("/") + 1,
				reqUrl.lastIndexOf("?"));
		String interfaceName = "";
		String wsdName = "";
		int sep = serviceName.indexOf('_');
		// With no underscore, or only a leading one, no lookup is made and null is returned.
		if (sep > 0) {
			interfaceName = serviceName.substring(0, sep);
			wsdName = serviceName.substring(sep + 1);
			wsd = Namespace.getWebServiceDescriptor(NSName.create(interfaceName,
					wsdName));
		}

		return wsd;
	}
}
