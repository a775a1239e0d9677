package com.wm.app.b2b.services.stax;

import com.ctc.wstx.evt.DefaultEventAllocator;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.axiom.om.impl.llom.OMStAXWrapper;
import org.w3c.dom.Document;

/**
 * Replaces how START_DOCUMENT events are built so the XML declaration can come from the source
 * document; every other event type uses the default allocator.
 */
public class CustomEventAllocator extends DefaultEventAllocator {
	private XMLEventFactory ef;
	
	/**
	 * Source of the XML; kept as a member variable since allocate(XMLStreamReader)
	 * only receives the reader.
	 */
	private Object xmlSource;
	
	public CustomEventAllocator(final XMLEventFactory ef) {
		// Passes true to the Woodstox default allocator.
		super(true);
		this.ef = ef;
	}

	@Override
	public XMLEvent allocate(final XMLStreamReader r) throws XMLStreamException {
		int evtType = r.getEventType();
		switch (evtType) {
		case XMLStreamConstants.START_DOCUMENT: {
			String encoding = null;
			String version = null;
			boolean isStandalone = false;
			boolean isStandaloneSet = false;

			/*
			* For DOM sources take the encoding, standalone and version
			* information (XML Declaration) from the document instead of
			* the supplied reader.
			*/
			if (xmlSource instanceof Document) {
				encoding = ((Document) xmlSource).getXmlEncoding();
				version = ((Document) xmlSource).getXmlVersion();
				isStandalone = ((Document) xmlSource).getXmlStandalone();
				// Only this Document type records whether standalone was declared; for any other
				// DOM, standalone counts as declared exactly when it is true.
				if (xmlSource instanceof com.wm.lang.xml.Document) {
					isStandaloneSet = ((com.wm.lang.xml.Document) xmlSource)
							.isXmlStandaloneSet();
				} else {
					isStandaloneSet = isStandalone;
				}
			} else { /* Default to StAX if source is not a DOM Document */

				encoding = r.getEncoding();
				if (xmlSource instanceof OMStAXWrapper) {
					// For Axiom wrapper sources the version is left null instead of being read
					// from the reader.
					version = null;
				} else {
					version = r.getVersion();
				}
				isStandalone = r.isStandalone();
				isStandaloneSet = r.standaloneSet();
			}

			/*
			* The standalone flag is applied only when it is set in the
			* XML declaration.
			*/

			if (isStandaloneSet) {
				// The three-argument form writes standalone into the declaration; the two-argument
				// form leaves it out.
				return ef.createStartDocument(encoding, version, isStandalone);
			}
			return ef.createStartDocument(encoding, version);
		}

		default:
			return super.allocate(r);
		}

	}

	/**
	 * Sets the source of the XML
	 * @param xmlSource
	 */
	public void setSource(Object xmlSource){
		
		// Must be set before START_DOCUMENT is allocated; if it is null, the declaration values
		// are read from the stream reader.
		this.xmlSource = xmlSource;
	}

}
