package com.wm.app.b2b.services.stax;

import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

/**
 * 
 * To Filter the subtree or element present in reader. Filter Criterion can be specified for filtering 
 * 
 *
 */
public class CustomXMLEventReader extends EventReaderDelegate {

	/* To filter body in document */
	private XMLEventCriterion[] criteria;
	/**
	 * The event handed out by nextEvent() and peek(); it is filled in only by hasNext().
	 */
	private XMLEvent peekedEvent;
	private boolean criterionMatchedOnce;

	/**
	 * Nesting depth inside the matched element: 1 right after the match, +1 for each start and -1
	 * for each end, so returning to 0 means the matched element has closed.
	 */
	private int elementCounter;
	/**
	 * True while peekedEvent holds an event that has not yet been consumed, so repeated hasNext()
	 * or peek() calls never advance the delegate.
	 */
	private boolean computedHasNext;
	private boolean noMoreEvents;

	public CustomXMLEventReader(XMLEventReader reader,
			XMLEventCriterion[] criteria) {
		super(reader);
		this.criteria = criteria;
	}

	@Override
	public boolean hasNext() {
		
		// With no criteria, events from the delegate are passed through without filtering.
		if (criteria == null) {
			return super.hasNext();
		}

		if (computedHasNext) {
			return computedHasNext;
		}

		/*
		 * If the matched element has ended, return false.
		 */
		if (noMoreEvents) {
			return false;
		}

		/*
		 * If the body was found, iterate through the element as received
		 * from the delegate till body ends, tracking nesting with the
		 * element counter
		 */
		if (criterionMatchedOnce) {

			try {
				
				XMLEvent nextEvent = super.nextEvent();
				if (nextEvent.isEndElement()) {
					elementCounter--;
					if (elementCounter == 0) {
						// The closing end tag of the matched element is still returned; after it,
						// hasNext() reports false.
						noMoreEvents = true;
					}
				} else if (nextEvent.isStartElement()) {
					elementCounter++;
				}

				// The counter cannot go below 0 once the closing tag sets noMoreEvents, so in
				// practice every event inside the match is stored here.
				if(elementCounter >= 0) {
					peekedEvent = nextEvent; /* XMLElementFilter implementation */
				}
				
				computedHasNext = true;
				return true;
			} catch (XMLStreamException e) {
				// Read failures are reported as end of input, because hasNext() cannot throw.
				return false;
			}
		}

		/* So body not found, yet. Search for the element. */
		XMLEvent xmlEvent;
		while (super.hasNext()) {

			try {
				// Events before the first match are discarded, and so are events after the matched
				// element ends; only the first matching subtree is returned.
				xmlEvent = super.nextEvent();
			} catch (XMLStreamException e) {
				return false;
			}

			if (xmlEvent.isStartElement()) {

				StartElement startElement = xmlEvent.asStartElement();
				for (XMLEventCriterion criterion : criteria) {
					if (criterion.isSatisfiedBy(startElement)) {
						peekedEvent = startElement; /* XMLElementFilter implementation */
						criterionMatchedOnce = true;
						computedHasNext = true;
						elementCounter++;
						return true;
					}
				}
			}
			
		}

		/*
		 * If we reach here, body was not found. Nothing to return.
		 */
		return false;
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		if (criteria == null) {
			return super.nextEvent();
		}
		
		if (hasNext()) {
			// Marks the stored event as consumed so the next hasNext() reads a new one.
			computedHasNext = false;
			return peekedEvent;
		}
		throw new LocalizedXMLStreamException(
				ServiceAllExceptionBundle.class,
				ServiceAllExceptionBundle.NO_MORE_EVENTS_AVAILABLE,
				"");
	}
	

	@Override
	public XMLEvent peek() throws XMLStreamException {
		if (criteria == null) {
			return super.peek();
		}
		
		if (hasNext()) {
			
			return peekedEvent;
		}
		throw new LocalizedXMLStreamException(
				ServiceAllExceptionBundle.class,
				ServiceAllExceptionBundle.NO_MORE_EVENTS_AVAILABLE,
				"");
		
	}

	@Override
	public Object next() {
		
		try {
			return nextEvent();
		} catch (XMLStreamException e) {
			return null;
		}
	}

	@Override
	public XMLEvent nextTag() throws XMLStreamException {
		
		// Reads past the filter directly from the delegate and drops any stored event, so
		// filtering and nesting tracking are bypassed for this call.
		computedHasNext = false;
		return super.nextTag();
	}

}
