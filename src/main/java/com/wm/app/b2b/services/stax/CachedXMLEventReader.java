/*
 * Reads every event from a wrapped StAX reader into a list when it is constructed, closes that
 * reader, and then serves the events from the list through an index. nextEvent moves the index
 * forward and records the current event. getElementText needs that current event to be a start
 * element. peek looks at the event at the index without moving it, and reset moves the index back
 * to zero so the same events can be read again without parsing.
 */
package com.wm.app.b2b.services.stax;

import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;

import java.util.ArrayList;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

/**
 * 
 * Custom StAX XML reader caches the XMLevents/tokens from input stream of 
 * XML event reader
 *
 */
public class CachedXMLEventReader implements XMLEventReader {

	/**
	 * Events in the order the wrapped reader produced them; this list is the only source for later
	 * reads.
	 */
	private ArrayList<XMLEvent> eventList = new ArrayList<XMLEvent>();
	/**
	 * Index of the next event to return, from 0 up to eventList.size(); equal to the size means no
	 * events are left.
	 */
	private int currentPosition = 0;
	/**
	 * Last event returned by nextEvent; null before the first call and after reset.
	 */
	private XMLEvent currentEvent = null;
	private XMLEventReader xmlEventReader;

	
	
	/**
	 * Drains the given reader before returning, so the whole document is held in memory and read
	 * errors surface here; for example, a document of five events leaves eventList with size 5.
	 */
	public CachedXMLEventReader(XMLEventReader reader) throws XMLStreamException {

		this.xmlEventReader = reader;

		while (reader.hasNext()) {
			eventList.add(reader.nextEvent());
		}
		reader.close();
	}
	
	@Override
	public void close() throws XMLStreamException {

		eventList.clear();
		currentPosition = 0;
		currentEvent = null;
		eventList = null;
		xmlEventReader = null;
	}

	@Override
	public String getElementText() throws XMLStreamException {
		
		// Requires that the last event returned by nextEvent() was a start element; the Characters
		// events up to the matching end element are joined and returned as the text.
		if (currentEvent != null && currentEvent.isStartElement()) {
			StringBuilder text = new StringBuilder();
			while (peek() != null && peek().isCharacters()) {
				text.append(nextEvent().asCharacters().getData());
			}
			// A nested start element, or running out of events (peek returns null), means the
			// element is not text-only.
			if (peek() != null && peek().isEndElement()) {
				// Consumes the end element so the next read starts after the element.
				nextEvent();
				return text.toString();
			} else {
				throw new LocalizedXMLStreamException(
						ServiceAllExceptionBundle.class,
						ServiceAllExceptionBundle.ELEMENT_IS_NOT_A_TEXT_ONLY_ONE,
						"");

			}
		} else {
			throw new LocalizedXMLStreamException(
					ServiceAllExceptionBundle.class,
					ServiceAllExceptionBundle.CURRENT_EVENT_IS_NOT_A_START_ELEMENT,
					"");
		}

	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		
		return xmlEventReader.getProperty(name);
	}

	@Override
	public boolean hasNext() {
		
		return currentPosition < eventList.size();
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		
		// With three events, positions 0, 1 and 2 are returned; a fourth call finds position 3
		// equal to the size and throws.
		if (currentPosition < eventList.size()) {
			currentEvent = eventList.get(currentPosition);
			currentPosition++;
			return currentEvent;
		} else {
			throw new XMLStreamException();
		}

	}

	@Override
	public XMLEvent nextTag() throws XMLStreamException {
		
		XMLEvent event = null;
		while (hasNext()) {
			event = nextEvent();

			if (event.isStartElement() || event.isEndElement()) {
				return event;
			}

			if (!event.isCharacters())
				throw new LocalizedXMLStreamException(
						ServiceAllExceptionBundle.class,
						ServiceAllExceptionBundle.OTHER_THAN_SPACE_CHARACTERS_ENCOUNTERED,
						"");

			// Characters that are not whitespace fail here; any other non-tag event
			// already failed in the check above.
			if (event.isCharacters()
					&& !((Characters) event).isWhiteSpace())
				throw new LocalizedXMLStreamException(
						ServiceAllExceptionBundle.class,
						ServiceAllExceptionBundle.OTHER_THAN_SPACE_CHARACTERS_ENCOUNTERED,
						"");
		}

		// Reached when the events run out before any start or end element appears.
		throw new LocalizedXMLStreamException(
				ServiceAllExceptionBundle.class,
				ServiceAllExceptionBundle.NO_MORE_EVENTS_AVAILABLE, "");

	}


	@Override
	public XMLEvent peek() throws XMLStreamException {
		
		// Returns null at the end instead of throwing, which the loop conditions in getElementText
		// rely on.
		if (currentPosition < eventList.size()) {
			return eventList.get(currentPosition);
		} else {
			return null;
		}

	}

	/*It resets the Reader back to its initial state */
	public void reset() {
		// The cached events are kept, so only the index and current event need rewinding.
		currentPosition = 0;
		currentEvent = null;
	}

	@Override
	public Object next() {
		
		return null;
	}

	@Override
	public void remove() {

	}
}
