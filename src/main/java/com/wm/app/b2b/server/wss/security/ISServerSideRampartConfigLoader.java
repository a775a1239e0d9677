/*
 * Axis2 handler that adds server-side Rampart configuration to the security policy of inbound web
 * service calls. It does nothing unless the message carries a WSD, runs on the server, has the
 * rampart module engaged and has a policy. A policy already stored under "rampartPolicy" is used
 * before the effective one. Properties from WSSecurityUtil are merged into the policy's Rampart
 * config assertion, which is rebuilt through XML, or a new assertion is added. The policy is then
 * stored back on the message, and every path that does not throw returns CONTINUE.
 */
package com.wm.app.b2b.server.wss.security;

import com.zallador.wsstack.commons.handler.security.WSRampartConfigLoader;
import com.wm.app.b2b.server.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.neethi.Assertion;
import org.apache.neethi.AssertionBuilderFactory;
import org.apache.neethi.Policy;

public class ISServerSideRampartConfigLoader extends WSRampartConfigLoader {

	public Handler.InvocationResponse invoke(MessageContext msgContext)
			throws AxisFault {

		// only server side processing is supported
		// when inbound WSD processing
		Object wsd = msgContext.getProperty("$IS.WSD");

		if (wsd == null) {
			return Handler.InvocationResponse.CONTINUE;
		}

		if (!msgContext.isServerSide()) {
			return Handler.InvocationResponse.CONTINUE;
		}

		// process only when module rampart is actually engaged
		if (!msgContext.isEngaged("rampart")) {
			return Handler.InvocationResponse.CONTINUE;
		}

		Policy rampartPolicy = null;

		// A policy stored on the message earlier takes priority over the service's effective
		// policy, and it is changed in place.
		if (msgContext.getProperty("rampartPolicy") != null) {
			rampartPolicy = (Policy) msgContext.getProperty("rampartPolicy");
		} else {
			rampartPolicy = msgContext.getEffectivePolicy();

			// no policy in effect, nothing to configure
			if (rampartPolicy == null) {
				return Handler.InvocationResponse.CONTINUE;
			}
		}

		// Resolve remaining parameters
		Hashtable<String, Object> rampartConfigProps = null;

		try {
			rampartConfigProps = WSSecurityUtil.getServerSideRampartConfigProperties(msgContext);
		} catch (LocalizedWSSecurityException wsse) {
			// A failure to resolve the properties becomes a receiver fault, with the fault code
			// picked by SOAP version and the localized message carried along.
			QName qname = SOAP11Constants.QNAME_RECEIVER_FAULTCODE;

			if (!msgContext.isSOAP11()) {
				qname = SOAP12Constants.QNAME_RECEIVER_FAULTCODE;
			}
			
			throw new AxisFault(qname, wsse.getLocalizedMessage(), wsse);
		}

		Assertion rampartAssertion = getRampartConfigAssertion(rampartPolicy);

		if (rampartAssertion != null) {
			// An XMLStreamException anywhere in this block is only logged; the handler still
			// stores the policy and continues.
			try {
				// convert the rampart config assertion
				// into OMElement rampart config
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// Serializing the assertion to bytes and parsing it again gives an editable
				// OMElement copy of the Rampart config.
				XMLStreamWriter writer = XMLOutputFactory.newInstance()
				.createXMLStreamWriter(bos);
				rampartAssertion.serialize(writer);
				writer.flush();

				StAXOMBuilder builder = new StAXOMBuilder(
					new ByteArrayInputStream(bos.toByteArray()));
				OMElement rampartConfig = builder.getDocumentElement();

				updateRampartConfig(rampartConfig, rampartConfigProps);

				// The rebuilt assertion replaces the original rather than sitting beside it.
				removeRampartConfigAssertion(rampartPolicy);

				AssertionBuilderFactory assertFactory = new AssertionBuilderFactory();
				Assertion rampartConfigAssertion = assertFactory
						.build(rampartConfig);
				rampartPolicy.addAssertion(rampartConfigAssertion);
			} catch (XMLStreamException xse) {
				// log exception then handler exits gracefully
				Server.logError(xse);
			}
		} else {
			// add a new rampart config assertion to the policy
			addRampartConfigAssertion(msgContext.getAxisService(), rampartPolicy, rampartConfigProps);
        }

		// set the rampart policy
		msgContext.setProperty("rampartPolicy", rampartPolicy);

		return Handler.InvocationResponse.CONTINUE;
	}
}
