package com.wm.app.b2b.ws.security.fabricagent;

import com.talrero.fabric.agent.FabricAgent;
import com.talrero.fabric.agent.handler.jaxrpc.JAXRPCMessageContext;
import com.talrero.fabric.agent.policy.IPolicyManager;
import com.talrero.fabric.agent.policy.Policy;
import com.talrero.ws.security.helpers.X509TokenHelper;
import com.wm.app.b2b.server.jaxrpc.SOAPMessageContext;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSHandler;

import java.security.cert.Certificate;
import java.util.Map;

import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.SOAPMessage;

import org.apache.ws.security.components.crypto.Crypto;

/**
 * ISJAXRPCMessageContext provides Integration Server specific information
 * during the handling of an inbound or outbound SOAP message, such as the
 * crypto, the resolved private key and the partner certificates.
 */

public class ISJAXRPCMessageContext extends JAXRPCMessageContext {

	public static final String MESSAGE_USER_FROM_X509_TOKEN = "@MESSAGE_USER_FROM_X509_TOKEN";
	public static final String MESSAGE_USER_FROM_USER_NAME_TOKEN = "@MESSAGE_USER_FROM_USER_NAME_TOKEN";

	protected SOAPMessageContext _isMsgCtx;

	private Crypto _crypto = null;
	private String _resolvedPrivateKeyAlias = null;
	private char[] _resolvedPrivateKeyPassword = null;
	private ClassLoader _originalLoader = null;
	private Certificate _partnerCertFromSignatureToken = null;
	private Certificate _partnerCertFromX509AuthToken = null;
	private X509TokenHelper.Operation _operation = null;

	/**
	 * msgCtx must be an IS SOAPMessageContext, otherwise the cast throws ClassCastException.
	 * Policies are stored first so they are already in the context before the server flag is
	 * added.
	 */
	public ISJAXRPCMessageContext(MessageContext msgCtx, Map handlerConfig) {
		super(msgCtx, handlerConfig);
		_isMsgCtx = (SOAPMessageContext) msgCtx;
		setEffectivePolicies();

		// add the client/server mode to the context (client:false, server:true)
		set("@IS_SERVER", getWebServiceDescriptor().isInbound());
	}

	/**
	 * Place all the events' effective policies of this handler chain into context
	 */
	private void setEffectivePolicies() {
		// Only handlers with both a non-blank policy type and a non-blank effective policy name
		// contribute; the policy type is the context key and the policy name is the value.
		WSHandler[] handlerChain = _isMsgCtx.getWebServiceDescriptor().getHandlers();
		for (WSHandler handler : handlerChain) {
			String policyType = handler.getPolicyType();
			String effectivePolicyId = handler.getEffectivePolicyName();
			if (policyType != null && policyType.trim().length() > 0 && effectivePolicyId != null
					&& effectivePolicyId.trim().length() > 0) {
				set(policyType, effectivePolicyId);
			}
		}
	}

	/**
	 * Resolve the currently-applicable policy statement for a specific event
	 * 
	 * @return an effective policy statement for the current message context
	 */
	public Policy getEffectivePolicy() {
		// get the policy manager
		IPolicyManager manager = FabricAgent.getInstance().getPolicyManager();
		// get the filtered (event-specific) effective policy
		String policyId = (String) get((String) _config.get("policyType"), String.class);
		// Stays null when no policy id is stored, so callers must handle the case of no effective
		// policy.
		Policy effectivePolicy = null;
		if (policyId != null && policyId.length() > 0) {
			effectivePolicy = manager.lookupPolicy(policyId);
		}
		return effectivePolicy;
	}

	/**
	 * Retrieve the SOAP message of the current message context
	 * 
	 * @return SOAPMessage for the current message context
	 */
	public SOAPMessage getMessage() {
		return _isMsgCtx.getMessage();
	}

	/**
	 * Add/replace the Integration Server SOAP message implementation
	 * (thru SOAPMessageContext)
	 * 
	 * @param message
	 *          for the current message context
	 */
	public void setMessage(SOAPMessage message) {
		_isMsgCtx.setMessage(message);
	}

	/**
	 * Is the message currently inbound to the server
	 * 
	 * @return true when the message context reports an inbound message
	 */
	public boolean isInbound() {
		return _isMsgCtx.isInbound();
	}

	/**
	 * Returns the information passed in through the message context
	 * 
	 * @return object that possesses all encapsulated crypto information
	 */
	public SOAPMessageContext.PassedinInfo getPassedinInfo() {
		return _isMsgCtx.getPassedinInfo();
	}

	/**
	 * Return the endpoint of this service.
	 * 
	 * @return information on the service endpoint
	 */
	public WSEndpoint getEndpoint() {
		return _isMsgCtx.getEndpoint();
	}

	/**
	 * Retrieve the web service descriptor of the current message context
	 * 
	 * @return the web service descriptor, including its handler chain
	 */
	public NSWSDescriptor getWebServiceDescriptor() {
		return _isMsgCtx.getWebServiceDescriptor();
	}

	public Crypto getCrypto() {
		return _crypto;
	}

	public void setCrypto(Crypto crypto) {
		_crypto = crypto;
	}

	public String getResolvedPrivateKeyAlias() {
		return _resolvedPrivateKeyAlias;
	}

	public void setResolvedPrivateKeyAlias(String privateKeyAlias) {
		_resolvedPrivateKeyAlias = privateKeyAlias;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller show up in this context.
	 */
	public char[] getResolvedPrivateKeyPassword() {
		return _resolvedPrivateKeyPassword;
	}

	public void setResolvedPrivateKeyPassword(char[] privateKeyPassword) {
		_resolvedPrivateKeyPassword = privateKeyPassword;
	}

	public Certificate getPartnerCertFromSignatureToken() {
		return _partnerCertFromSignatureToken;
	}

	public void setPartnerCertFromSignatureToken(Certificate partnerCertFromSignatureToken) {
		_partnerCertFromSignatureToken = partnerCertFromSignatureToken;
	}

	public Certificate getPartnerCertFromX509AuthToken() {
		return _partnerCertFromX509AuthToken;
	}

	public void setPartnerCertFromX509AuthToken(Certificate partnerCertFromX509AuthToken) {
		_partnerCertFromX509AuthToken = partnerCertFromX509AuthToken;
	}

	/**
	 * ISCryptoImpl branches on this value; null follows the keystore-scan path.
	 */
	public X509TokenHelper.Operation getOperation() {
		return _operation;
	}

	public void setOperation(X509TokenHelper.Operation operation) {
		_operation = operation;
	}

	/**
	 * Classloader that ISSOAPMessageHelper.documentToSOAPMessage puts back on the thread and then
	 * clears.
	 */
	public ClassLoader getOriginalLoader() {
		return _originalLoader;
	}

	public void setOriginalLoader(ClassLoader loader) {
		_originalLoader = loader;
	}

	public int getListenerPort() {
		return _isMsgCtx.getListenerPort();
	}
}
