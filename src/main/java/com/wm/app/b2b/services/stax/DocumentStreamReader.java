/*
 * Presents the event stream that DocumentEventReader builds from an IData pipeline through the
 * cursor-style XMLStreamReader interface. Each next() or nextTag() call pulls one event from the
 * wrapped XMLEventReader, makes it the current event, and passes it through processCurrentEvent.
 * That method caches the start document event, the attributes and the namespace declarations. The
 * accessors then answer from the current event or from those caches. No event is current until the
 * first next() or nextTag(), and many accessors throw LocalizedIllegalStateException when the
 * current event has the wrong type.
 */
package com.wm.app.b2b.services.stax;

import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.EntityReference;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;

public class DocumentStreamReader implements XMLStreamReader {

    /**
     * Builds the event reader over the pipeline by passing every flag to DocumentEventReader
     * unchanged, then wraps it. The returned reader has no current event, so callers must call
     * next() before using any accessor.
     */
    public static XMLStreamReader getReader(IData pipeline, boolean isDeprecated, boolean isInvokedFromWSCoder,
            boolean isInvokedFromProviderSideWSCoder, boolean isInvokedForWSDLFirstProvider) throws Exception {

        XMLEventReader dataEventReader = DocumentEventReader.getReader(pipeline, isDeprecated, isInvokedFromWSCoder,
                isInvokedFromProviderSideWSCoder, isInvokedForWSDLFirstProvider);

        return new DocumentStreamReader(dataEventReader);

    }

    /**
     * Source of all events; next(), nextTag(), hasNext() and close() delegate to it.
     */
    private XMLEventReader dataEventReader;

    /**
     * Event the cursor sits on. It is null until the first next() or nextTag(), and while it is
     * null getEventType() returns -1.
     */
    private XMLEvent currentEvent;

    /**
     * Attributes of the latest START_ELEMENT, copied so they can be read by index. The list is
     * refilled only when the next START_ELEMENT arrives.
     */
    private List<Attribute> attrList = new ArrayList<Attribute>();
    /**
     * Kept once the START_DOCUMENT event has passed, so version, encoding and standalone queries
     * still answer after the cursor moves on. It stays null if that event was never read.
     */
    private StartDocument startDocumentEvent;
    /**
     * Namespace declarations of the latest START_ELEMENT or END_ELEMENT; each of those events
     * replaces the list.
     */
    private List<Namespace> namespaceList = new ArrayList<Namespace>();

    private DocumentStreamReader(XMLEventReader dataEventReader) {
        this.dataEventReader = dataEventReader;
    }

    public void close() throws XMLStreamException {
        dataEventReader.close();

    }

    /**
     * Get the attribute for the specified index
     * 
     * @param index
     *            - index of the attribute
     * @return attribute
     * @throws IllegalStateException
     *             - if the current state of the reader is not START_ELEMENT.
     * @throws IndexOutOfBoundsException
     *             - if an invalid index is passed.
     */
    private Attribute getAttribute(int index) {

        // attrList still holds the previous start element's attributes after the cursor moves past
        // it, so the state check stops index lookups from reaching them. A bad index throws
        // IndexOutOfBoundsException from the list.
        if (this.getEventType() == START_ELEMENT) {
            return attrList.get(index);
        } else {
            throw new LocalizedIllegalStateException(ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.CURRENT_STATE_NOT_START_ELEMENT, "");
        }
    }

    public int getAttributeCount() {

        if (this.getEventType() == START_ELEMENT) {
            return attrList.size();
        } else {
            throw new LocalizedIllegalStateException(ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.CURRENT_STATE_NOT_START_ELEMENT, "");
        }
    }

    public String getAttributeLocalName(int index) {
        return this.getAttributeName(index).getLocalPart();
    }

    public QName getAttributeName(int index) {
        return this.getAttribute(index).getName();
    }

    public String getAttributeNamespace(int index) {
        return this.getAttributeName(index).getNamespaceURI();
    }

    public String getAttributePrefix(int index) {
        return this.getAttributeName(index).getPrefix();
    }

    /**
     * Returns only the local part of the attribute's schema type QName, without its namespace.
     */
    public String getAttributeType(int index) {
        return this.getAttribute(index).getSchemaType().getLocalPart();
    }

    public String getAttributeValue(int index) {
        return this.getAttribute(index).getValue();
    }

    /**
     * Get attribute value of an attribute for a namespace & local name
     * 
     * @param namespaceURI
     * @param localName
     * @return the attribute value
     * @throws IllegalStateException
     *             - if the current state is not START_ELEMENT
     */
    public String getAttributeValue(String namespaceURI, String localName) {
        // QName.equals compares the namespace URI and the local part but not the prefix. The QName
        // constructor turns a null namespaceURI into the empty namespace, so null matches
        // attributes that have no namespace.
        if (this.getEventType() == START_ELEMENT) {
            QName searchAttr = new QName(namespaceURI, localName);
            for (Attribute oneAttr : attrList) {
                if (searchAttr.equals(oneAttr.getName())) {
                    return oneAttr.getValue();
                }
            }
        } else {
            throw new LocalizedIllegalStateException(ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.CURRENT_STATE_NOT_START_ELEMENT, "");
        }
        // When the current start element has no attribute with that name, the result is null
        // rather than an exception.
        return null;
    }

    public String getCharacterEncodingScheme() {
        if (startDocumentEvent != null)
            return startDocumentEvent.getCharacterEncodingScheme();

        // XMLStreamReader javadoc says we should return null if this is unknown.
        return null;
    }

    public String getElementText() throws XMLStreamException {
        if (getEventType() != XMLEvent.START_ELEMENT) {
            throw new LocalizedXMLStreamException(ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.PARSER_MUST_BE_ON_START_ELEMENT_TO_READ_NEXT_TEXT, "");
        }
        // Moves the cursor itself, so on return the reader sits on the matching END_ELEMENT.
        // Example: for <a>x<!--c-->y</a> the events CHARACTERS "x", COMMENT and CHARACTERS "y"
        // produce "xy".
        int eventType = next();
        StringBuffer buf = new StringBuffer();
        while (eventType != XMLEvent.END_ELEMENT) {
            if ((eventType == XMLEvent.CHARACTERS) || (eventType == XMLEvent.CDATA) || (eventType == XMLEvent.SPACE)
                    || (eventType == XMLEvent.ENTITY_REFERENCE)) {
                buf.append(getText());
            } else if (eventType == XMLEvent.PROCESSING_INSTRUCTION || (eventType == XMLEvent.COMMENT)) {
                // skipped intentionally
            } else if (eventType == XMLEvent.END_DOCUMENT) {
                // Reaching END_DOCUMENT here means the element was never closed.
                throw new LocalizedXMLStreamException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.UNEXPECTED_END_OF_DOCUMENT_WHEN_READING_ELEMENT_TEXT_CONTENT, "");
            } else {
                // A nested element means the content is not plain text, so the read fails instead
                // of flattening the children.
                if (eventType == XMLEvent.START_ELEMENT) {
                    throw new LocalizedXMLStreamException(ServiceAllExceptionBundle.class,
                            ServiceAllExceptionBundle.ELEMENT_TEXT_CONTENT_MAY_NOT_CONTAIN_START_ELEMENT, "");
                } else {
                    throw new LocalizedXMLStreamException(ServiceAllExceptionBundle.class,
                            ServiceAllExceptionBundle.UNEXPECTED_EVENT_TYPE, "",
                            new String[] { tokenTypeDesc(eventType) });
                }
            }
            eventType = next();
        }
        return buf.toString();
    }

    public String getEncoding() {
        return getCharacterEncodingScheme();
    }

    public int getEventType() {
        if (currentEvent != null)
            return currentEvent.getEventType();

        // -1 matches none of the XMLStreamConstants event types, which marks that no event has
        // been read yet.
        return -1;
    }

    public String getLocalName() {
        switch (this.getEventType()) {
        case START_ELEMENT:
            return currentEvent.asStartElement().getName().getLocalPart();
        case END_ELEMENT:
            return currentEvent.asEndElement().getName().getLocalPart();
        case ENTITY_REFERENCE:
            // For an entity reference, the entity's name serves as the local name.
            return ((EntityReference) currentEvent).getName();
        default:
            throw new LocalizedIllegalStateException(ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.CURRENT_STATE_NOT_START_ELEMENT_END_ELEMENT_OR_ENTITY_REFERENCE, "");
        }
    }

    public Location getLocation() {
        return currentEvent != null ? currentEvent.getLocation() : null;
    }

    public QName getName() {

        switch (this.getEventType()) {
        case START_ELEMENT:
            return currentEvent.asStartElement().getName();
        case END_ELEMENT:
            return currentEvent.asEndElement().getName();
        default:
            throw new LocalizedIllegalStateException(ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.CURRENT_STATE_NOT_START_ELEMENT_OR_END_ELEMENT, "");
        }
    }

    /**
     * Get namespace context
     * 
     * @return the namespace context of the current start element, otherwise null
     */
    public NamespaceContext getNamespaceContext() {
        // Only a start element supplies a namespace context. Every other state, END_ELEMENT
        // included, yields null, and getNamespaceURI(String) depends on that.
        switch (this.getEventType()) {
        case START_ELEMENT:
            return currentEvent.asStartElement().getNamespaceContext();
        default:
            return null;
        }
    }

    public int getNamespaceCount() {
        return namespaceList.size();
    }

    /**
     * Index access to namespaces is allowed only on a start or end element; in any other state it
     * throws before the list is touched.
     */
    private Namespace getNamespace(int index) {
        switch (this.getEventType()) {
        case START_ELEMENT:
        case END_ELEMENT:
            return namespaceList.get(index);
        default:
            throw new LocalizedIllegalStateException(ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.CURRENT_STATE_NOT_START_ELEMENT_OR_END_ELEMENT, "");
        }
    }

    public String getNamespacePrefix(int index) {
        return getNamespace(index).getPrefix();
    }

    /**
     * Delegates to getName(), so it throws the same IllegalStateException when the cursor is not
     * on a start or end element.
     */
    public String getNamespaceURI() {
        return getName().getNamespaceURI();
    }

    public String getNamespaceURI(int index) {
        return getNamespace(index).getNamespaceURI();
    }

    /**
     * Resolves the prefix through the start element's namespace context. With no context, outside
     * a start element, the result is null.
     */
    public String getNamespaceURI(String prefix) {
        NamespaceContext namespaceContext = getNamespaceContext();
        if (namespaceContext != null)
            return namespaceContext.getNamespaceURI(prefix);

        return null;
    }

    public String getPIData() {
        // Returns null for every event that is not a processing instruction.
        if (getEventType() == PROCESSING_INSTRUCTION)
            return ((ProcessingInstruction) currentEvent).getData();

        return null;
    }

    public String getPITarget() {
        if (getEventType() == PROCESSING_INSTRUCTION)
            return ((ProcessingInstruction) currentEvent).getTarget();

        return null;
    }

    public String getPrefix() {
        return getName().getPrefix();
    }

    /**
     * No properties are exposed; every name yields null.
     */
    public Object getProperty(String name) throws IllegalArgumentException {
        return null;
    }

    public String getText() {

        // Only CHARACTERS and COMMENT events have text here. Any other type throws, and the
        // message carries the type's name from tokenTypeDesc.
        switch (this.getEventType()) {
        case CHARACTERS:
            return currentEvent.asCharacters().getData();
        case COMMENT:
            return ((Comment) currentEvent).getText();
        default:
            throw new LocalizedIllegalStateException(ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.UNEXPECTED_EVENT_TYPE, "",
                    new String[] { tokenTypeDesc(this.getEventType()) });
        }

    }

    public char[] getTextCharacters() {
        // Builds a new array from getText() on every call, which is why getTextStart() can always
        // return 0.
        return getText().toCharArray();
    }

    /**
     * Get the characters from the XML event associated in the <code>sourceStart</code> index and copy it to the target
     * array starting at the <code>targetStart</code> index
     * 
     * @param int sourceStart, char[] target, int targetStart, int length
     * @return number of characters written to the <code>target</code>
     * @throws XMLStreamException
     */
    public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
                
        // Copies the text that remains after sourceStart, clamped to the range 0 to length.
        // Example: for the text "hello" (5 chars), sourceStart 2 and length 10 give 3, so "llo" is
        // copied. A sourceStart of 7 gives -2, which is clamped to 0, so nothing is copied and 0
        // is returned.
        char[] source = this.getTextCharacters();
        int amount = source.length-sourceStart;
        if (amount > length) {
            amount = length;
        } else if (amount < 0) {
            amount = 0;
        }
        if (amount > 0) {
            System.arraycopy(source, sourceStart, target, targetStart, amount);
        }
        
        return amount;
    }

    public int getTextLength() {
        return getText().length();
    }

    public int getTextStart() {
        // getTextCharacters() returns a fresh array of the text, so it always starts at index 0
        return 0;
    }

    public String getVersion() {
        if (startDocumentEvent != null)
            return startDocumentEvent.getVersion();

        return null;
    }

    public boolean hasName() {
        try {
            // getName() throws outside start and end elements; catching that turns it into false,
            // so this check never throws.
            return getName() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasNext() throws XMLStreamException {
        return dataEventReader.hasNext();
    }

    public boolean hasText() {
        try {
            // Any exception from getText(), for example on an element event, is reported as no
            // text.
            return getText() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isAttributeSpecified(int index) {
        return getAttribute(index).isSpecified();
    }

    public boolean isCharacters() {
        return getEventType() == CHARACTERS;
    }

    public boolean isEndElement() {
        return getEventType() == END_ELEMENT;
    }

    public boolean isStandalone() {
        if (startDocumentEvent != null)
            return startDocumentEvent.isStandalone();

        return false;
    }

    public boolean isStartElement() {
        return getEventType() == START_ELEMENT;
    }

    public boolean isWhiteSpace() {
        // Only CHARACTERS events are tested; SPACE and every other type answer false.
        if (getEventType() == CHARACTERS)
            return currentEvent.asCharacters().isWhiteSpace();

        return false;
    }

    public int next() throws XMLStreamException {
        // Every move to a new event goes through processCurrentEvent, so the attribute, namespace
        // and start document caches always match the current event.
        currentEvent = dataEventReader.nextEvent();
        return processCurrentEvent();
    }

    /**
     * Extracts and stores attributes and namespace information with the current event and returns the event type
     * 
     * @return the event type of the current event
     */
    private int processCurrentEvent() {
        int eventType = -1;

        // Assigns and switches in one step. Event types other than the three handled leave every
        // cache as it was.
        switch (eventType = currentEvent.getEventType()) {
        case START_DOCUMENT:
            startDocumentEvent = (StartDocument) currentEvent;
            break;
        case START_ELEMENT:
            // The null check treats a start element with no attribute iterator as having no
            // attributes.
            Iterator<Attribute> attributes = currentEvent.asStartElement().getAttributes();
            // The list is cleared before it is filled, so attributes from an earlier element never
            // carry over.
            attrList.clear();
            while (attributes != null && attributes.hasNext()) {
                attrList.add(attributes.next());
            }
            Iterator<?> namespaces = currentEvent.asStartElement().getNamespaces();
            namespaceList.clear();
            while (namespaces != null && namespaces.hasNext()) {
                namespaceList.add((Namespace) namespaces.next());
            }
            break;
        case END_ELEMENT:
            // An end element's namespaces replace the list that its start element left behind.
            Iterator<?> namespaces2 = currentEvent.asEndElement().getNamespaces();
            namespaceList.clear();
            while (namespaces2 != null && namespaces2.hasNext()) {
                namespaceList.add((Namespace) namespaces2.next());
            }
            break;
        }
        return eventType;
    }

    public int nextTag() throws XMLStreamException {
        // XMLEventReader.nextTag skips whitespace, comments and processing instructions up to the
        // next start or end tag. The event still goes through processCurrentEvent so the caches
        // stay in step.
        currentEvent = dataEventReader.nextTag();
        return processCurrentEvent();
    }

    /**
     * Checks that the current event has the given type and, if given, the local name.
     * 
     * @param type
     * @param namespaceURI
     * @param localName
     * @throws XMLStreamException
     */
    public void require(int type, String namespaceURI, String localName) throws XMLStreamException {

        int curr = this.getEventType();
        // A current CDATA event is treated as CHARACTERS, so require(CHARACTERS, ...) accepts it.
        // require(CDATA, ...) on a CDATA event matches before this conversion is reached.
        if (curr != type) {
            // chars vs cdata is special:
            if (curr == CDATA) {
                curr = CHARACTERS;
            }
        }
        if (type != curr) {
            // The message names the original event type from getEventType(), not the converted
            // one.
            throw new LocalizedXMLStreamException(ServiceAllExceptionBundle.class,
                    ServiceAllExceptionBundle.UNEXPECTED_EVENT_TYPE, "", new String[] { tokenTypeDesc(this
                            .getEventType()) });
        }
        // Only the local name is compared; namespaceURI takes no part in the check.
        if (localName != null) {
            if (curr != START_ELEMENT && curr != END_ELEMENT && curr != ENTITY_REFERENCE) {
                throw new LocalizedXMLStreamException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.EXPECTED_NON_NULL_LOCAL_NAME, "", new String[] { tokenTypeDesc(this
                                .getEventType()) });
            }
            String n = getLocalName();
            // The reference test lets identical string objects pass without calling equals.
            if (n != localName && !n.equals(localName)) {
                throw new LocalizedXMLStreamException(ServiceAllExceptionBundle.class,
                        ServiceAllExceptionBundle.EXPECTED_LOCAL_NAME_NOT_MATCHING, "", new String[] { localName, n });
            }
        }
    }

    /**
     * Gives readable type names for error messages. Any type without a case comes out as its
     * number in brackets; for example, -1 before the first event becomes "[-1]".
     */
    private static String tokenTypeDesc(int type) {
        switch (type) {
        case START_ELEMENT:
            return "START_ELEMENT";
        case END_ELEMENT:
            return "END_ELEMENT";
        case PROCESSING_INSTRUCTION:
            return "PROCESSING_INSTRUCTION";
        case CHARACTERS:
            return "CHARACTERS";
        case COMMENT:
            return "COMMENT";
        case SPACE:
            return "SPACE";
        case START_DOCUMENT:
            return "START_DOCUMENT";
        case END_DOCUMENT:
            return "END_DOCUMENT";
        case ENTITY_REFERENCE:
            return "ENTITY_REFERENCE";
        case DTD:
            return "DTD";
        case CDATA:
            return "CDATA";
        }
        return "[" + type + "]";
    }

    public boolean standaloneSet() {
        // Answers false until a START_DOCUMENT event has been read.
        if (startDocumentEvent != null)
            return startDocumentEvent.standaloneSet();

        return false;
    }

}
