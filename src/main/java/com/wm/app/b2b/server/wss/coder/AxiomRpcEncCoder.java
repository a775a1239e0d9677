/*
 * Adapts the legacy RPC/encoded SoapCoder to Axiom. Each method converts Axiom objects to or from
 * the legacy XML types through WSStackUtils and lets the legacy coder do the encoding or decoding.
 * One legacy coder is created per instance and reused, and getLegacyCoder copies the current
 * context settings onto it before every use, so a change to the context takes effect on the next
 * call.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.ElementNode;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * RPC/encoded coder that delegates to the legacy SoapCoder.
 */
public class AxiomRpcEncCoder extends AxiomSoapCoder {

	/**
	 * Created once in the constructor and reconfigured by getLegacyCoder before each use.
	 */
	private SoapCoder legacyRPCEncodedCoder = null;

	public AxiomRpcEncCoder() {
		this.legacyRPCEncodedCoder = (SoapCoder) SoapCoderFactory.create(CoderConstants.STYLE_USE.rpc_encoded);
		this.legacyRPCEncodedCoder.setLegacyCall(false);
	}

	public SOAPEnvelope encodeSOAPEnvelope(IData data, NSRecord metaData) throws AxiomCoderException {
		// Envelope encoding requires both inputs; the error names the rpc_encoded coder directly
		// because this class has no style field.
		if (data == null || metaData == null) {
			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, null,
					new Object[] { CoderConstants.SOAP_CODER_NAMES[CoderConstants.STYLE_USE.rpc_encoded.ordinal()] });
		}
		return WSStackUtils.createAxisSoapEnvelope(getLegacyCoder().encode(data, metaData));
	}

	public Iterator<OMNode> encodeOMElement(IData data, NSRecord metaData) throws AxiomCoderException {
		if (data != null) {
			// metaData is passed through unchanged and may be null; only null data, or a null
			// converted node, gives an empty list.
			ElementNode encodedISNode = getLegacyCoder().encodeHeaderElement(data, metaData);
			/* 
			 * Following namespace declarations are added so that the encoded 
			 * element stays valid when serialized on its own, since 
			 * WSStackUtils.createOMElement creates the OMElement independent 
			 * of the whole SOAP message.
			 */
			encodedISNode.assignNamespaceDecl(Name.create("SOAP-ENV"), Name.create("http://schemas.xmlsoap.org/soap/envelope/"));
			encodedISNode.assignNamespaceDecl(Name.create("SOAP-ENC"), Name.create("http://schemas.xmlsoap.org/soap/encoding/"));
			encodedISNode.assignNamespaceDecl(Name.create("xsd"), Name.create("http://www.w3.org/2001/XMLSchema"));
			encodedISNode.assignNamespaceDecl(Name.create("xsi"), Name.create("http://www.w3.org/2001/XMLSchema-instance"));

			OMNode encodedNode = WSStackUtils.createOMElement(encodedISNode);

			if (encodedNode != null) {
				return Arrays.asList(new OMNode[] { encodedNode }).iterator();
			}
		}
		return CoderConstants.EMPTY_OMNODE_LIST.iterator();
	}

	public IData decodeSOAPEnvelope(SOAPEnvelope envelope, NSRecord metaData) throws AxiomCoderException {
		if (metaData == null || envelope == null) {
			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, null,
					new Object[] { CoderConstants.SOAP_CODER_NAMES[CoderConstants.STYLE_USE.rpc_encoded.ordinal()] });
		}
		// The Axiom envelope is rebuilt as a legacy SOAP message before the legacy coder decodes
		// it.
		return getLegacyCoder().decode(WSStackUtils.createISSoapMessage(envelope), metaData);
	}

	public IData decodeOMElement(OMElement node, NSRecord metaData) throws AxiomCoderException {
		IData decodedData = null;
		if (node != null) {
			decodedData = getLegacyCoder().decodeHeaderElement(
					WSStackUtils.createISElementNode(node, context.getEncoding()), metaData);
		}
		// A null node and a null legacy result both give an empty IData, so callers never receive
		// null.
		if (decodedData == null) {
			decodedData = IDataFactory.create();
		}
		return decodedData;
	}

	private SoapCoder getLegacyCoder() {
		String encoding = context.getEncoding();
		// Every setting is assigned on each call, including the false and null branches, so
		// nothing from an earlier context carries over.
		this.legacyRPCEncodedCoder.setEncoding(encoding);
		// Matches "utf8" and "utf-8" in any case.
		if (encoding.equalsIgnoreCase("utf8") || encoding.equalsIgnoreCase("utf-8")) {
			// For example, "UTF-8" or "utf8" turns UTF-8 mode on, and "ISO-8859-1" turns it off.
			this.legacyRPCEncodedCoder.setUseUTF8(true);
		}else{
			this.legacyRPCEncodedCoder.setUseUTF8(false);
		}
		this.legacyRPCEncodedCoder.setProtocol(context.getSoapProtocol());
		this.legacyRPCEncodedCoder.setProviderSideCoder(context.isProvider());
		this.legacyRPCEncodedCoder.setWsdlFirstProvider(context.isWSDLFirstProvider());
		this.legacyRPCEncodedCoder.setWsdlFirstProviderCreatedFromISGeneratedWSDL(context.isWsdlFirstProviderCreatedFromISGeneratedWSDL());
		QName rootElementName = context.getRootElementName();
		this.legacyRPCEncodedCoder.setRootElementName(rootElementName);
		if (rootElementName != null) {
			// The root name also supplies the namespace passed to setAURI; without a root name,
			// both are cleared.
			this.legacyRPCEncodedCoder.setRoot(rootElementName);
			this.legacyRPCEncodedCoder.setAURI(rootElementName.getNamespaceName());
		} else {
			this.legacyRPCEncodedCoder.setRoot(null);
			this.legacyRPCEncodedCoder.setAURI(null);
		}
		return this.legacyRPCEncodedCoder;
	}
}
