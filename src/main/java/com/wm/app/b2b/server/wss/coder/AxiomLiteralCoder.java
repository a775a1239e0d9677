/*
 * Converts between IData pipelines and document-literal SOAP bodies as Axiom nodes, using an
 * NSRecord that describes the fields. Encoding runs encodeSOAPEnvelope, then encodeOMElement, then
 * createSOAPEnvelope. Decoding runs decodeSOAPEnvelope, then getPayload, which each subclass
 * supplies, then decodeOMElement. Both directions read the shared coder context for the provider
 * role, the WSDL-first flag, the descriptor and the root element name. On a non-WSDL-first
 * provider whose descriptor is not raw-array, wrappers for array fields are added to a cloned
 * record, and after decoding they are removed again.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.soap.coder.NamespaceUtil;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;

public abstract class AxiomLiteralCoder extends AxiomSoapCoder {

	/**
	 * Indexes CoderConstants.SOAP_CODER_NAMES to get the coder name placed in every error this
	 * class raises; this class leaves it null and never assigns it.
	 */
	protected CoderConstants.STYLE_USE styleAndUse = null;

	public SOAPEnvelope encodeSOAPEnvelope(IData data, NSRecord metaData) throws AxiomCoderException {
		if (debug) {
			JournalLogger.logDebug(24, 88, new Object[] { "IData", data != null ? data.toString() : "" });
			JournalLogger.logDebug(24, 88, new Object[] { "NSRecord", metaData != null ? metaData.toString() : "" });
		}

		// Both inputs are required here, unlike encodeOMElement, which accepts null for either.
		if (data == null || metaData == null) {
			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, null,
					new Object[] { CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });
		}
		// createSOAPEnvelope appends the nodes from encodeOMElement, in order, to the body of an
		// empty envelope built for the context's SOAP protocol.
		SOAPEnvelope soapEnvelope = createSOAPEnvelope(encodeOMElement(data, metaData));
		if (debug) {
			JournalLogger.logDebug(25, 88, new Object[] { WSStackUtils.serializeSOAPEnvelope(soapEnvelope) });
		}
		return soapEnvelope;
	}

	public Iterator<OMNode> encodeOMElement(IData data, NSRecord metaData) throws AxiomCoderException {
		// Null data yields no nodes, so the caller gets an empty body rather than an error.
		if (data == null) {
			return CoderConstants.EMPTY_OMNODE_LIST.iterator();
		}

		if (metaData == null) {
			QName rootElementName = context.getRootElementName();
			// With neither metadata nor a root element name, nothing shapes the output, so the
			// IData is turned into XML directly. Any failure becomes an unchecked
			// SoapCoderRuntimeException.
			if (rootElementName == null) {
				// do a simple conversion of IData to XML without following any metadata
				try {
					OMNode tempElement = SoapUtil.convertIDataToAxiomNode(data);
					if (tempElement != null) {
						return Arrays.asList(new OMNode[] { tempElement }).iterator();
					}
					return CoderConstants.EMPTY_OMNODE_LIST.iterator();
				} catch (Exception e) {
					throw new SoapCoderRuntimeException(e.getLocalizedMessage());
				}
			}
			// With a root element name but no metadata, an empty record that is not closed stands
			// in, so the wrapping below still has a record to wrap.
			metaData = new NSRecord(Namespace.current());
			metaData.setClosed(false);
		}

		NSWSDescriptor wsdescriptor = context.getWSDescriptor();
		// The record is cloned first so the array wrappers do not change the caller's record, and
		// the data is wrapped against that same clone so the two stay in step.
		if (context.isProvider() && !context.isWSDLFirstProvider() && wsdescriptor != null && !wsdescriptor.isRawArray()) {
			/*
			 * Wrap the wsd service input/output array types into NSRecords,
			 * both in a copy of the metadata and in the data, so that the
			 * array fields get wrapper elements when converted to XML.
			 */
			metaData = metaData.deepClone();
			SoapUtil.addWrappersForArrayTypes(metaData, null, NamespaceUtil.getNsDecls(metaData), new ArrayList<NSName>());
			SoapUtil.addWrappersForArrayTypes(data, metaData);
		}

		// wrap the record to include Java root element
		String wrapperFieldName = null;
		NSRecord rootElemRecord = null;
		QName rootElementName = context.getRootElementName();
		if (rootElementName != null) {
			/*
			 * 'rootElementName' can be qualified against a namespace. 
			 * It may not be qualified against a namespace, if so, 
			 * names of wrappers will not be qualified against a namespace also. 
			 */
			String elemLocalName = rootElementName.getNCName();
			String elemNamespace = rootElementName.getNamespace();

			// Wraps the metadata in a record named after the root element. The IData key must be
			// the name of that record's first field so the converter finds the data under it. For
			// example, a root of {urn:a}Order produces one Order element in namespace urn:a,
			// returned as a single node.
			rootElemRecord = SoapUtil.wrapRecord(metaData, "ser-root", elemLocalName, elemNamespace);
			try {
				IData wrappedIDataObj = IDataFactory.create(new Object[][] { { rootElemRecord.getField(0).getName(), data } });
				OMNode tempElement = SoapUtil.convertIDataToAxiomNode(wrappedIDataObj, rootElemRecord, context.isProvider(),
						context.isWSDLFirstProvider(), context.getSoapProtocol());
				if (tempElement != null) {
					return Arrays.asList(new OMNode[] { tempElement }).iterator();
				}
			} catch (Exception e) {
				throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,
						SoapCoderRuntimeExceptionBundle.NO_ISDOC_TO_XMLSTR, null, e,
						new Object[] { CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });
			}
			return CoderConstants.EMPTY_OMNODE_LIST.iterator();
		}

		/*
		 * Case when rootElementName is null. 
		 * The metadata is placed under a wrapper record (a temporary one if the
		 * metadata has no name), and the children of the converted wrapper
		 * element are returned.
		 */
		rootElemRecord = new NSRecord(Namespace.current());
		// Without a root element name, the metadata goes under a wrapper record and only the
		// children of the converted wrapper element are returned, so the wrapper itself never
		// reaches the body.
		wrapperFieldName = metaData.getName();
		if (wrapperFieldName == null || wrapperFieldName.trim().length() == 0) {
			// A record whose name is null or all blanks cannot serve as the key, so a wrapper with
			// a fixed placeholder name is built and the name of its first field becomes the key.
			rootElemRecord = SoapUtil.wrapRecord(metaData, null, "__T_E_M_P__W_R_A_P_P_E_R__E_L_E_M_E_N_T__", null);
			wrapperFieldName = rootElemRecord.getField(0).getName();
		} else {
			// A named record becomes the only field of the new wrapper; for a record named order,
			// the data goes in as {order: data}.
			rootElemRecord.addField(metaData);
		}
		try {
			IData wrappedIDataObj = IDataFactory.create(new Object[][] { { wrapperFieldName, data } });
			OMElement wrappedElement = SoapUtil.convertIDataToAxiomNode(wrappedIDataObj, rootElemRecord,
					context.isProvider(), context.isWSDLFirstProvider(), context.getSoapProtocol());
			if (wrappedElement != null) {
				return wrappedElement.getChildren();
			}
			return CoderConstants.EMPTY_OMNODE_LIST.iterator();
		} catch (Exception e) {
			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.NO_ISDOC_TO_XMLSTR, null, e,
					new Object[] { CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });
		}
	}

	@Override
	public IData decodeSOAPEnvelope(SOAPEnvelope soapEnvelope, NSRecord metaData) throws AxiomCoderException {
		if (debug) {
			JournalLogger.logDebug(26, 88, new Object[] { "SOAPMessage",
					soapEnvelope != null ? WSStackUtils.serializeSOAPEnvelope(soapEnvelope) : "" });
			JournalLogger.logDebug(26, 88, new Object[] { "NSRecord", metaData != null ? metaData.toString() : "" });
		}

		if (metaData == null || soapEnvelope == null) {
			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, null,
					new Object[] { CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });
		}

		// decode
		OMElement payload = getPayload(soapEnvelope);
		// Each subclass decides which element of the envelope is the payload; when there is none,
		// the result is an empty IData, not an error.
		if (payload == null) {
			return IDataFactory.create();
		}

		IData output = decodeOMElement(payload, metaData);
		if (debug) {
			JournalLogger.logDebug(27, 88, new Object[] { output.toString() });
		}
		return output;
	}

	public IData decodeOMElement(OMElement omElement, NSRecord metaData) throws AxiomCoderException {
		if (omElement == null) {
			return IDataFactory.create();
		}
		// Without metadata, the XML is converted without a schema, and failures become an
		// unchecked SoapCoderRuntimeException instead of AxiomCoderException.
		if (metaData == null) {
			try {
				return SoapUtil.convertXMLToIData(omElement);
			} catch (Exception e) {
				throw new SoapCoderRuntimeException(e.getLocalizedMessage());
			}
		}
		Vector<String> stringTables = new Vector<String>();
		NSWSDescriptor wsdescriptor = context.getWSDescriptor();
		boolean unwrapArraysInDecodedData = false; // Flag that tells whether all wrappers added for array-types must be removed from decodedData IData or not.
		// Mirrors encoding: wrappers are added to a cloned record, and the string tables collected
		// along the way go to the converter. The flag makes sure the wrappers are stripped from
		// the decoded data.
		if (context.isProvider() && !context.isWSDLFirstProvider() && wsdescriptor != null && !wsdescriptor.isRawArray()) {
			metaData = metaData.deepClone();
			SoapUtil.addWrappersForArrayTypes(metaData, stringTables, NamespaceUtil.getNsDecls(metaData),
					new ArrayList<NSName>());
			unwrapArraysInDecodedData = true;
		}

		IData decodedData = null;

		try {
			decodedData = SoapUtil.convertXMLToIData(omElement, metaData, context.isProvider(),
					context.isWSDLFirstProvider(), stringTables);
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.NO_SOAPMSG_TO_ISDOC, null, e,
					new Object[] { CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });
		}
		if (unwrapArraysInDecodedData) {
			SoapUtil.removeWrappersForArrayTypes(decodedData);
		}
		return decodedData;
	}

	/**
	 * Returns the element to decode, or null when there is none; decodeSOAPEnvelope turns null
	 * into an empty IData.
	 */
	protected abstract OMElement getPayload(SOAPEnvelope soapEnvelope) throws AxiomCoderException;

	private SOAPEnvelope createSOAPEnvelope(Iterator<OMNode> encodedElements) throws AxiomCoderException {
		SOAPEnvelope soapEnvelope = null;

		try {
			soapEnvelope = WSStackUtils.createEmptySOAPEnvelope(context.getSoapProtocol());
			SOAPBody soapBody = soapEnvelope.getBody();
			while (encodedElements.hasNext()) {
				soapBody.addChild(encodedElements.next());
			}
			return soapEnvelope;
		} catch (Exception ex) {
			// Any failure while building or filling the envelope is reported as
			// CANT_CREATE_SOAP_MESSAGE.
			throw new AxiomCoderException(SoapCoderRuntimeExceptionBundle.class,
					SoapCoderRuntimeExceptionBundle.CANT_CREATE_SOAP_MESSAGE, null, ex,
					new Object[] { CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] });
		}
	}
}
