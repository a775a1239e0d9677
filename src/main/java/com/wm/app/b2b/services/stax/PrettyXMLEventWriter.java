package com.wm.app.b2b.services.stax;

import com.ctc.wstx.evt.WCharacters;
import com.ctc.wstx.evt.WstxEventWriter;
import com.ctc.wstx.sw.BaseStreamWriter;
import com.wm.util.text.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * This class pretty prints the output of stax XML
 */
public class PrettyXMLEventWriter extends WstxEventWriter {

    /**
     * Indentation stops growing at level 52, which is 104 spaces. Deeper elements share that
     * indent.
     */
    private static final int MAX_INDENT_COUNT = 52;

    private static Characters NEWLINE_CHARACTER = WCharacters.createIgnorableWS(null, "\n");

    /**
     * A static cache shared by every writer instance, keyed by level 0..52. Each entry is created
     * on first use.
     */
    private static Map<Integer, Characters> indentCharacters = new HashMap<Integer, Characters>(MAX_INDENT_COUNT);

    /**
     * Starts at -1 so the first START_ELEMENT brings it to 0.
     */
    private int level = -1;

    private boolean multipleRootElements;

    /**
     * One entry per open element. It becomes true once that element gets a child element, and that
     * decides whether its end tag goes on a new, indented line.
     */
    private Stack<Boolean> childElementsAdded = new Stack<Boolean>();

    private BaseStreamWriter baseStreamWriter;

    List<Attribute> attributeList = new ArrayList<Attribute>(20);

    public PrettyXMLEventWriter(XMLStreamWriter streamWriter) {
        super(streamWriter);
        if (streamWriter instanceof BaseStreamWriter)
            this.baseStreamWriter = (BaseStreamWriter) streamWriter;
    }

    @Override
    public void add(XMLEvent addedEvent) throws XMLStreamException {

        switch (addedEvent.getEventType()) {
        case START_ELEMENT:
            // Increase the level count
            level++;

            // Root element should always be at zero level
            if (multipleRootElements) {
                // Every start element except the very first gets a newline and indent, including a
                // second root at level 0, which gets a newline and no spaces.
                addTab(level);
            } else {
                // After the first root element is written - set the indicator
                multipleRootElements = true;
            }

            if (baseStreamWriter != null) {
                // Attributes are taken out of the event through the iterator before super.add, so
                // the event writes a bare start tag. This relies on the event's attribute iterator
                // supporting remove.
                Iterator<?> attributes = ((StartElement) addedEvent).getAttributes();
                while (attributes.hasNext()) {
                    Attribute oneAttribute = (Attribute) attributes.next();
                    attributeList.add(oneAttribute);
                    attributes.remove();
                }
                // XMLStreamWriter doesn't have an add API. So add the attributes for the first element first
                // (also remove them), and then rewrite
                // them using the XMLStreamWriter
            }
            // Add the start element event
            super.add(addedEvent);

            // Written straight to the stream writer while its start tag is still open. That is why
            // this must follow super.add and precede any child content.
            if (baseStreamWriter != null) {
                int size = attributeList.size();
                for (int i = 0; i < size; i++) {
                    Attribute oneAttribute = attributeList.get(i);
                    QName name = oneAttribute.getName();
                    String nsURI = name.getNamespaceURI();
                    if (nsURI != null)
                        baseStreamWriter.writeAttribute(name.getPrefix(), nsURI, name.getLocalPart(),
                                oneAttribute.getValue());
                    else
                        baseStreamWriter.writeAttribute(name.getLocalPart(), oneAttribute.getValue());

                }
                attributeList.clear();
            }

            // The parent's entry is replaced with true because it now has a child element.
            if (!childElementsAdded.isEmpty()) {
                // Get the previous entry - which will remove it & set it to true since the top of the
                // stack will be for this current element.
                childElementsAdded.pop();
                childElementsAdded.push(true);
            }
            childElementsAdded.push(false);
            break;
        case END_ELEMENT:
            // An END_ELEMENT without a matching START_ELEMENT empties the stack and throws
            // EmptyStackException.
            if (childElementsAdded.pop()) {
                // An inner level element has been added
                addTab(level);
                super.add(addedEvent);
            } else {
                // There isn't any innner element at the current level. So don't add a tab.
                super.add(addedEvent);
            }
            // Decrease the level value
            level--;
            break;
        case START_DOCUMENT:
            // When the stream writer is a Woodstox writer, the declaration goes to it directly.
            // The standalone flag is passed only when the event says it was set. The two-argument
            // call takes encoding first, then version.
            if (baseStreamWriter != null) {
                StartDocument sd = (StartDocument) addedEvent;
                if (sd.standaloneSet()) {
                    baseStreamWriter.writeStartDocument(sd.getVersion(), sd.getCharacterEncodingScheme(), sd.isStandalone());
                } else {
                    baseStreamWriter.writeStartDocument(sd.getCharacterEncodingScheme(), sd.getVersion());
                }
            } else {
                super.add(addedEvent);
            }
            // A newline after the declaration and after a DTD puts the next markup on its own
            // line.
            super.add(NEWLINE_CHARACTER);
            break;
        case DTD:
            super.add(addedEvent);
            super.add(NEWLINE_CHARACTER);
            break;
        default:
            super.add(addedEvent);
            break;
        }

    }

    /**
     * Adds the indentation event to the event list
     * 
     * @param level
     * @throws XMLStreamException
     */
    private void addTab(int level) throws XMLStreamException {
        Characters tabEvent = null;
        // Example: level 3 gives a newline then 6 spaces. Level 60 gives a newline then the capped
        // 104 spaces.
        if (level < MAX_INDENT_COUNT) {
            // Check if the indent characters have already been created.
            tabEvent = indentCharacters.get(level);
            // If not create them and cache it
            if (tabEvent == null) {
                tabEvent = WCharacters.createIgnorableWS(null, Strings.pad(' ', level * 2));
                indentCharacters.put(level, tabEvent);
            }
        } else {
            // Check if the max indent characters have already been created.
            tabEvent = indentCharacters.get(MAX_INDENT_COUNT);
            if (tabEvent == null) {
                tabEvent = WCharacters.createIgnorableWS(null, Strings.pad(' ', MAX_INDENT_COUNT * 2));
                indentCharacters.put(MAX_INDENT_COUNT, tabEvent);
            }

        }

        super.add(NEWLINE_CHARACTER);
        super.add(tabEvent);

    }
}
