/*
 * Rewrites the SOAP address of a WSDL port so that it points at a /ws/ gateway path built from the
 * binder's location URI. A port with no port alias gets its address set directly. A port with an
 * alias has its address element swapped for a dynamic proxy, and that proxy works out the location
 * each time it is read. Both SOAPAddress and SOAP12Address setters are looked up once by
 * reflection, so a single code path serves both SOAP versions.
 */
package com.wm.app.b2b.server.wss.wsdl;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.wsdl.JavaxWSDLUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;

public class HTTPEndpointRewrite implements WSDLEndpointRewrite {
	
	/**
	 * Reflected setLocationURI setters, one per SOAP version. rewriteEndpoint picks one of them
	 * according to the binder's SOAP protocol.
	 */
	protected Method methodSetLocationURISOAP11;
	protected Method methodSetLocationURISOAP12;
	
	public HTTPEndpointRewrite() {
		try {
			this.methodSetLocationURISOAP11 = SOAPAddress.class.getMethod("setLocationURI", String.class);
			this.methodSetLocationURISOAP12 = SOAP12Address.class.getMethod("setLocationURI", String.class);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.wss.wsdl.WSDLEndpointRewrite#rewriteEndpoint(javax.wsdl.Port, com.wm.lang.websvc.WSBinder)
	 */
	public void rewriteEndpoint(Port port, WSBinder binder) {
		final String style = binder.getSOAPProtocol();
		final ExtensibilityElement ex = JavaxWSDLUtils.getExtElementNamespace(port, "address");
		Method setMethod = null;
		Class<?> clazz = null;
		// Only the two exact protocol strings are handled. Any other protocol returns early and
		// leaves the port as it was.
		if ("SOAP 1.1 Protocol".equals(style)) { //$NON-NLS-1$
			setMethod = this.methodSetLocationURISOAP11;
			clazz = SOAPAddress.class;
		} else if ("SOAP 1.2 Protocol".equals(style)) { //$NON-NLS-1$
			setMethod = this.methodSetLocationURISOAP12;
			clazz = SOAP12Address.class;
		} else {
			return;
		}
		String portAlias = binder.getPortAlias();
		// With no port alias, the new endpoint is computed once and written into the existing
		// address element through the reflected setter.
		if (portAlias == null || portAlias.length() <= 0) {
			final String newEndpoint = getNewEndpoint(binder.buildLocationURI());
			try {
				setMethod.invoke(ex, newEndpoint);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}
		// With a port alias, the original element is wrapped instead of changed. The proxy
		// implements only the matching SOAP address interface, and it replaces the original
		// element in the port's extensibility list.
		final EndpointProxy endPointProxy = new EndpointProxy(binder, ex);
		final ExtensibilityElement newElem = (ExtensibilityElement)Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz, }, endPointProxy);
		port.removeExtensibilityElement(ex);
		port.addExtensibilityElement(newElem);
	}
	
	/**
	 * Rebuilds the endpoint URL with a /ws/ path made of the service name and,
	 * if present, the port name. Returns the given location unchanged if it is
	 * not a valid URL.
	 * @param loc
	 * @return
	 */
	public static String getNewEndpoint(final String loc) {
		String retval = loc;
		try {
			final URL url = new URL(loc);
			String path = url.getPath();
			final WSDServiceName svn = new WSDServiceName(path);
			path = "/ws/" + svn.getServiceName(); //$NON-NLS-1$
			final String portName = svn.getPortName();
			if (portName != null && portName.trim().length() > 0) {
				path = path + "/" + portName; //$NON-NLS-1$
			}
			final URL newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), path);
			retval = newUrl.toString();
		} catch (MalformedURLException e) {
			//do nothing
		}
		return retval;
	}

	/**
	 * This class returns the right endpoint for each service in the
	 * case a service provides several protocols
	 */
	static class EndpointProxy implements InvocationHandler, Serializable {
		/**
		 * Invocation handler behind the proxied address element. getLocationURI is answered from
		 * the binder, and every other call is forwarded to the wrapped element.
		 */
		private static final long serialVersionUID = -8603011806042503880L;

		/**
		 * The binder is transient and is not kept through serialization. The descriptor name and
		 * binder name are stored so that loadBinder can find the binder again.
		 */
		protected transient WSBinder binder;
		protected ExtensibilityElement elem;
		protected String binderName;
		protected String wsdName;

		public EndpointProxy(WSBinder binder, ExtensibilityElement elem) {
			this.binder = binder;
			this.elem = elem;
			this.binderName = binder.getBinderName();
			this.wsdName = binder.getWSD().getNSName().toString();
		}

		private void loadBinder() {
			if (this.binder != null) {
				return;
			}
			// Runs only after deserialization has left the binder null. It looks up the descriptor
			// by its stored name and takes the binder by its stored name.
			final NSWSDescriptor desc = Namespace
					.getWebServiceDescriptor(NSName
							.create(this.wsdName));
			this.binder = desc.getBinder(this.binderName);
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			Object retval = null;
			// The location is rebuilt on each read, so later changes to the binder's location URI
			// show up in the returned endpoint.
			if (method.getName().equals("getLocationURI")) { //$NON-NLS-1$
				loadBinder();
				final String originalAddress = this.binder.buildLocationURI();
				retval = HTTPEndpointRewrite.getNewEndpoint(originalAddress);
			} else {
				retval = method.invoke(elem, args);
			}
			return retval;
		}
	};
}
