package com.wm.app.b2b.services.stax;

import com.ctc.wstx.evt.MergedNsContext;
import com.ctc.wstx.evt.SimpleStartElement;
import com.ctc.wstx.evt.WDTD;
import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.JavaWrapperType;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.coder.IDataCodable;
import com.wm.util.pluggable.WmIDataList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * One frame of the stack that DocumentEventReader walks to turn an IData and its NSRecord schema
 * into StAX events. Each call to nextEvent either returns one event or pushes or pops frames, so
 * null returns are normal. Progress is kept in the bit flags of addWhat, and each flag is a
 * distinct power of two.
 */
public class DocumentEventReaderTransitionState {

	/**
	 * This state flag is 'true' if the value of this state is an array,
	 * 'false' otherwise.
	 */
	private static final int IS_VALUE_AN_ARRAY = 1;

	/** 
	 * This state flag is 'true' if the key name is found in data, 'false' 
	 * otherwise.
	 */
	private static final int IS_KEY_FOUND_IN_DATA = 2;
	
	/**
	 * This state flag is 'true' if this transition state is used for processing
	 * the document at root level, 'false' otherwise. (before and after processing
	 * the document, it is at the document level)
	 */
	private static final int IS_START_STATE = 4;
	
	/**
	 * This state flag is 'true' if this transition state is used for processing
	 * the root element, 'false' otherwise.
	 */
	private static final int IS_ROOT_ELEMENT_STATE = 8;
	
	/**
	 * This state flag is 'true' once the start event (start document or
	 * start element) of this state has been processed.
	 */
	private static final int IS_START_PROCESSING_DONE = 16;
	
	/**
	 * This state flag is 'true' if the content/text of the element is 
	 * processed.
	 * This value indicates that processing has been done for the
	 * content part of the element to generate events
	 */
	private static final int IS_CONTENT_PROCESSING_DONE = 32;
	
	/**
	 * This state flag is 'true' once all the child fields of the NSRecord
	 * have been processed.
	 */
	private static final int IS_NSRECORD_CHILDREN_PROCESSING_DONE = 64;
	
	/**
	 * This value indicates that all the children of the field recovered 
	 * from its NSRecord has been processed by this stax reader.
	 */
	private static final int IS_CHILDREN_PROCESSING_DONE = 128;
	
	/**
	 * This state flag is 'true' if xsi:nil is already added
	 * in stax reader to add in the attribute list.
	 */
	private static final int IS_NILLABLE_ATTRIBUTE_ADDED = 256;

	private DocumentEventReader reader;

	private NamespaceContext parentNamespaceContext;
	
	private NamespaceContext currentNamespaceContext;
	
	/**
	 * The key which is to be added as an element name in xml
	 */
	private String key;

	/** 
	 * The field having the schema for the document to be added as an element
	 */
	private NSField field;

	/**
	 * Object holding the index of the element in case the field,
	 * we are currently processing, is an NSRecord represented
	 * as a complexType i.e. having child NSField elements
	 */
	private int currentProcessedChildFieldIndex = -1;

	/**
	 * The value of the key which is to be added as element
	 */
	private Object value;
	
	/**
	 * The IDataCursor of the #value
	 */
	private IDataCursor dataCursor;

	/**
	 * This array should contain the same values of 'value' 
	 * if it is an array type, null otherwise
	 */
	private Object[] valueArray;

	/**
	 * This holds the index of #valueArray that is 
	 * currently being processed.
	 */
	private int currentProcessedValueArrayIndex = -1;

	/**
	 * This state holds all the boolean state flags as bits
	 */
	private int addWhat;
	
	/**
	 * Map holding, per child field name, the occurrences already mapped.
	 */
	private Map<String, Integer> alreadyMappedFields;
	
	/** 
	 * StartElement instance to be created 
	 */
	private StartElement startElement;
	
	/**
	 * List to hold the events that are to be returned by #nextEvent()
	 * later when #nextEvent is called.
	 */
	private List<XMLEvent> futureEvents;
	
	/**
	 * Instance factory used by this class to create various
	 * stax events.
	 */
	private static final XMLEventFactory xmlEventFactory = StaxUtil.
		getXMLEventFactory();
	
	private QName xsiType;
	private String xsiTypePrefix;
	
	/**
	 * Instance to keep the state if any field's schema is optional.
	 */
	private boolean isOptional = true;
	
	/**
	 * Create DocumentEventReaderTransitionState with the following parameters.
	 * 
	 * @param reader
	 * @param parentNamespaceContext
	 * @param field
	 * @param key
	 * @param value
	 */
	public DocumentEventReaderTransitionState(DocumentEventReader reader, 
        NamespaceContext parentNamespaceContext, NSField field,
        String key, Object value, boolean keyFoundInData, boolean isStartState,
        boolean isRootElementState) {
		this.reader = reader;
		this.parentNamespaceContext = parentNamespaceContext;

		// The name is captured before getDocumentType may replace the field, so a blank key still
		// falls back to the name of the declared field.
		String originalFieldName = null;
		this.field = field;
		if (field != null) {
			originalFieldName = field.getName();
			this.isOptional = field.isOptional();
		}
		// The value must be set before getDocumentType, which reads *doctype from it.
		setValue(value);
		
		if (this.field instanceof NSRecord) {
			NSRecord record = getDocumentType((NSRecord) this.field);
			this.field = record;
			
			NSField[] childFields = record.getFields();
			if (childFields != null && childFields.length > 0) {
				alreadyMappedFields = new HashMap<String, Integer>(childFields.length);
			}
		}
		this.key = key;
		// A null or whitespace-only key is replaced by the field name. If there is no field, it is
		// kept as it is.
		if (this.key == null || this.key.trim().length() == 0) {
			if (this.field != null) {
				this.key = originalFieldName;
			}
		}
		setKeyFoundInData(keyFoundInData);
		setStartState(isStartState);
		setRootElementState(isRootElementState);
	}

	/**
	 * Verifies whether the field NSRecord has a mapping to
	 * document (elements/types etc.). Then makes that doc type 
	 * the current field in case of a match.
	 * 
	 * @param field
	 * @return In case a mapping exists then doctype NSREcord is returned
	 * otherwise same NSRecord field is returned as it is.
	 */
	private NSRecord getDocumentType(NSRecord field) {
		NSRecord retval = field;
		// A *doctype entry is honoured only for a single IData, not for arrays. A matching record
		// replaces the schema and also sets the xsi:type to emit.
		if (isValueIData() && !isValueAnArray()) {
			IDataCursor cur = getDataCursor();
			String doctype = IDataUtil.getString(cur, "*doctype");
			if (doctype != null) {
				Namespace ns = field.getNamespace();
				NSNode tmp = ns.getNode(NSName.create(doctype));
				if (tmp != null && tmp.getNodeTypeObj().equals(NSRecord.TYPE)) {
					retval = (NSRecord)tmp;
					
					com.wm.util.QName xsitype = retval.getSchemaTypeName();
					xsiType = new QName(xsitype.getNamespace(), 
					        xsitype.getNCName());
				}
			}
		}
		return retval;
	}
	
	/**
	 * Set the value of the transition state at the time of state transition. 
	 * 
	 * @param value new state value.
	 */
	public void setValue(Object value) {
		if (value == null) {
			this.value = null;
			return;
		}
		// Wrapper types are unwrapped to IData or IData[] so that the rest of the class deals only
		// with IData, arrays and plain values.
		if (value instanceof WmIDataList) {
			value = ((WmIDataList)value).getItems();
		} 
		else if (value instanceof IDataCodable) {
			value = ((IDataCodable)value).getIData();
		}
		else if (value instanceof IDataPortable) {
			value = ((IDataPortable)value).getAsData();
		} 
		else if (value instanceof byte[]) {
			byte[] objValues = (byte[])value;
			// Bytes become their decimal strings, for example {1, -2} becomes {"1", "-2"}, so a
			// byte array is emitted as one element per byte.
			String[] strValues = new String[objValues.length];
			for (int i = 0; i < objValues.length; i++) {
				strValues[i] = Byte.toString(objValues[i]);
			}
			value = strValues;
		}
        else if (value instanceof IDataCodable[]) {
        	IDataCodable[] valArr = (IDataCodable[])value;
        	IData[] iDataArr = new IData[valArr.length];
        	for (int i = 0; i < valArr.length; i++) {
            	iDataArr[i] = valArr[i].getIData();
        	}
        	value = iDataArr;
        } 
        else if (value instanceof IDataPortable[]) {
        	IDataPortable[] valArr = (IDataPortable[])value;
        	IData[] iDataArr = new IData[valArr.length];
        	for (int i = 0; i < valArr.length; i++) {
            	iDataArr[i] = valArr[i].getAsData();
        	}
        	value = iDataArr;
		}

		// valueArray refers to the same array as value.
		if (value != null && value.getClass().isArray()) {
			setValueAnArray(true);
			valueArray = (Object[])value;
		}
		this.value = value;
	}
	
	/**
	 * This method returns whether the value of the field represents a IData or not
	 * @return 'true' if the field value is an instance of IData, 'false' otherwise
	 */
	public boolean isValueIData() {
		return (value != null && value instanceof IData);
	}
	
	/**
	 * This method returns the IDataCursor instance for the IData value, 
	 * null if the value does not represent an instance of IData.
	 * @return IDataCursor instance of the field value if it represents
	 * and instance of IData, otherwise null.
	 */
	public IDataCursor getDataCursor() {
		// The cursor is created lazily and shared by every method of this frame. clearState
		// destroys it when the frame is popped.
		if (this.dataCursor == null && this.isValueIData()) {
			this.dataCursor = ((IData)this.value).getCursor();
		}
		return this.dataCursor;
	}
	
	/**
	 * This method clears the state (data cursor instance) held by this instance.
	 */
	public void clearState() {
		if (this.dataCursor != null) {
			this.dataCursor.destroy();
		}
	}
	
	/**
	 * This method is internally called by the DocumentEventReader instance
	 * 'reader' for which this instance is providing the state for generating events.
	 * This method determines the next event that has to be generated based on the
	 * state flags and data kept in this instance.
	 * 
	 * @return the next event to be generated based on the current flags and state
	 * data kept within this instance.
	 */
	public XMLEvent nextEvent() throws Exception {
		XMLEvent event = null;
        // Queued events, such as the DTD, are returned before any other state is consulted.
        if (futureEvents != null && futureEvents.size() > 0) {
            event = futureEvents.remove(0);
            return event;
        }
        if ("*body".equals(key)) {
        	// A *body entry produces only character data for its parent element, and its frame is
        	// popped in the same call.
        	return processStarBody(event);
        } else if ("*name".equals(key)) {
        	// A *name entry produces no event. It only sets the element name of array items, so
        	// its frame is popped and null is returned.
        	processStarName();
        } else {
			if (!isStartProcessingDone()) {
				if (isValueAnArray()) {
					processArrays();
				} else {
					setStartProcessingDone(true);
					if (isStartState()) {
						event = createStartDocumentEvent();
					} else {
						event = createStartElementEvent();
					}
				}
				return event;
			} else if (!isNillableAttributeAdded() ) {
				if (isStartState() || isContentProcessingDone()) {
					if (!isChildrenProcessingDone()) {	
						if (!isNSRecordChildrenProcessingDone()) {
							return processNSRecordChildren();
						}
						
						// processNSRecordChildren returns null both when it pushes a child and
						// when it finishes. Once it sets the done flag, this same call goes on to
						// the undeclared data entries, without spending an extra nextEvent.
						if (isNSRecordChildrenProcessingDone()) {
							return processDataChildren();
						}
					}
				} else {
					return this.createCharactersEvent();
				}
			}
			event = this.createEndEvent();
        }
		return event;
	}

	/**
	 * This method processes the array flag to be true and performs
	 * processing exclusively for an array object. This methods 
	 * first processes for the zero length array and then processes 
	 * for all elements of the array until the end of array 
	 * are reached. For the values of the array, it creates transition
	 * states and adds it to the stack, to generate the next events.
	 */
	private void processArrays() {
		// An empty array still yields one element with a null value, whose emission depends on the
		// optional, nillable and generateTags rules. The index moves from -1 to 0 here. On the
		// next call it becomes 1, which is not below 0, so this frame is popped.
		if (valueArray.length == 0 && 
				currentProcessedValueArrayIndex < valueArray.length) {
			DocumentEventReaderTransitionState newState = new DocumentEventReaderTransitionState(
					reader,
					parentNamespaceContext,
					field,
					key, null, true, false, false);
			reader.addTransitionState(newState);
			currentProcessedValueArrayIndex++;
		} else {
			// The index starts at -1, so the first increment selects element 0. An IData element
			// may override the element name with its *name entry.
			currentProcessedValueArrayIndex++;
			if (currentProcessedValueArrayIndex < valueArray.length) {
				Object fieldData = valueArray[currentProcessedValueArrayIndex];
				String keyName = null;
				if (fieldData instanceof IData) {
					keyName = ValuesEmulator.getString((IData) fieldData, 
							"*name");
				}
				if (keyName == null) {
					keyName = key;
				}
				DocumentEventReaderTransitionState newState = new DocumentEventReaderTransitionState(
						reader,
						parentNamespaceContext, field,
						keyName, 
						fieldData, true, false, false);
				reader.addTransitionState(newState);
			} else {
				DocumentEventReaderTransitionState oldState = reader.removeTransitionState();
				oldState.clearState();
			}
		}
	}
		
	/**
	 * Looks for the next data entry that is neither an attribute, the
	 * doctype nor a field of the record, and pushes a transition state
	 * for it. Marks the children processing as done when none is left.
	 * 
	 * @return always null; events are produced by the pushed state.
	 */
	private XMLEvent processDataChildren() {
        final IDataCursor dataCursor = getDataCursor();
        if (dataCursor != null && (field == null
        		|| field instanceof NSRecord && !((NSRecord) field).isClosed())) {
			Object data = null;
			NSRecord record = (NSRecord) field;
			
			boolean unprocessedDataFound = false;
	        // The scan skips attributes, the doctype marker and keys the record declares, because
	        // those are emitted elsewhere. Only the first leftover entry is pushed, and the next
	        // call resumes from the cursor position.
	        while (dataCursor.next()) {
	        	String nextKey = dataCursor.getKey();
	        	if (nextKey.startsWith(reader.attrPrefix)) {
	        		continue;
	        	}
	        	if (nextKey.equals("*doctype")) {
	        		continue;
	        	}
	        	if (record != null) {
	           		if (record.getFieldByName(nextKey) != null) {
	           			continue;
	           		} 
	        	} 
	   			unprocessedDataFound = true;
	   			data = dataCursor.getValue();
	    		break;
	   		}
	       	if (unprocessedDataFound) {
	    		// The cursor still sits on the entry found above, so getKey gives its name.
	    		DocumentEventReaderTransitionState newState = new DocumentEventReaderTransitionState(reader,
	    		        currentNamespaceContext, null,
	    		        getDataCursor().getKey(),
					data, true, false, isStartState());
	    		reader.addTransitionState(newState);
	    		return null;
	        }
        }
		setChildrenProcessingDone(true);
		return null;
	}
	
	/**
	 * This method checks if the field/value, for which the state is
	 * currently being processed, is an NSRecord having child NSField
	 * objects. If yes then it creates transition state instances for
	 * each Child NSField object value of that field that is retrieved
	 * from the NSRecord.
	 * 
	 * @return always null; events are produced by the pushed state.
	 */
	private XMLEvent processNSRecordChildren()  {
		NSField[] childFields = null;
		if (field instanceof NSRecord) {
			childFields = ((NSRecord) field).getFields();
		}
		if (childFields != null) {
			currentProcessedChildFieldIndex++;
			if (currentProcessedChildFieldIndex < childFields.length) {
				NSField processingField = childFields[currentProcessedChildFieldIndex];
				// Attribute fields are written by collectAttributes. Returning null here makes the
				// next call move on to the following child.
				if (processingField.getName().startsWith(reader.attrPrefix)) {
					return null;
				}
				Object fieldData = null;
	            boolean keyFoundInData = false;
				IDataCursor dataCursor = getDataCursor();
				if (dataCursor != null) {
			       	int fieldCount = 0;
					String fieldName = processingField.getName();
					// The first visit to a name stores 0, and each later visit stores one more.
					// This lets a record that declares the same name several times pick up
					// successive data entries. The map exists only when the record has child
					// fields, and a cursor exists only for IData values.
					if (alreadyMappedFields.containsKey(fieldName)) {
						fieldCount = alreadyMappedFields.get(fieldName).intValue();
						fieldCount++;
					}
					alreadyMappedFields.put(fieldName, fieldCount);
					
			        if (dataCursor.first(fieldName)) {
			    		// Repeated keys are matched by occurrence. On the third visit to field
			    		// "item", fieldCount is 2: first() lands on the first "item" and two
			    		// next("item") calls reach the third. If the data has fewer copies,
			    		// fieldCount stays above zero and the field is emitted with no data.
			    		while (fieldCount > 0) {
			    			if (dataCursor.next(fieldName)) {
				    			fieldCount--;
			    			} else {
			    				break;
			    			}
			    		}
			    		if (fieldCount == 0) {
							fieldData = dataCursor.getValue();
		                    keyFoundInData = true;
		               	}
			        } else {
				        // An optional field with no data produces nothing. A required one is
				        // pushed with a null value so that its own rules decide on an empty or nil
				        // tag.
				        if (processingField.isOptional()) {
					           return null;
				        } 
			        }
				} else {
    		        if (processingField.isOptional()) {
    			        return null;
    		        }
				}
				DocumentEventReaderTransitionState newState = new DocumentEventReaderTransitionState(reader,
				        currentNamespaceContext, processingField, null, 
				        fieldData, keyFoundInData, false, isStartState());
				reader.addTransitionState(newState);
				return null;
			}
		}
		
		// The cursor is rewound so that processDataChildren scans the data from its first entry.
		// Any later resumes continue from where the last found entry left the cursor.
		if (getDataCursor() != null) {
			getDataCursor().home();
		}
		setNSRecordChildrenProcessingDone(true);
		return null;
	}
		
	/**
	 * This method creates the Characters event for the data of the
	 * key for which the state is currently being processed and returns
	 * it.
	 * 
	 * @return Characters Event of the data value of the key for which
	 * the state is currently being processed.
	 */
	private Characters createCharactersEvent() {
		// The flag is set first, so the state advances even when no text is produced, for example
		// for IData or null values.
		this.setContentProcessingDone(true);
		Characters charactersEvent = null;
		if (field == null) {
			if (value != null) {
				if (!(value instanceof IData)) {
					charactersEvent = xmlEventFactory.createCharacters(
							convertToString(field, value));
				}
			}
		} else {
			if (value != null) {
				if (!(value instanceof IData)) {
					if (field instanceof NSRecord) {
						if (((NSRecord) field).isClosed()) {
							// A closed record carries text only if it declares *body. An open
							// record always emits a non-IData value as text.
							if (((NSRecord) field).getFieldByName("*body") != null) {
								charactersEvent = xmlEventFactory.createCharacters(
										convertToString(field, value));
							}
						} else {
							charactersEvent = xmlEventFactory.createCharacters(
									convertToString(field, value));
						}
					} else {
						charactersEvent = xmlEventFactory.createCharacters(
								convertToString(field, value));
					}
				}
			}
		}
		return charactersEvent;
	}
	
	/**
	 * This event processes the state when the key value is *name
	 */
	private void processStarName() {
		DocumentEventReaderTransitionState oldState = reader.removeTransitionState();
		oldState.clearState();
	}
	
	/**
	 * Emits the *body value as character data and removes this state.
	 */
	private XMLEvent processStarBody(XMLEvent event) {
		if (value != null) {
			event = xmlEventFactory.createCharacters(convertToString(field, 
					value));
		}
		DocumentEventReaderTransitionState oldState = reader.removeTransitionState();
		oldState.clearState();
		return event;
	}
		
	/**
	 * Replaces the current state on the state stack with the previous 
	 * state from the stack and clears this replaced state.
	 * 
	 * @return XMLEvent EndEvent event for this state.
	 */
	private XMLEvent createEndEvent() {
		XMLEvent event = null;
		// The start state writes an end document only when a start document was written, that is,
		// when addHeader is set.
		if (isStartState()) {
			if (reader.addHeader) {
				event = xmlEventFactory.createEndDocument();
			}
		} else {
			// The name and namespaces come from the start element cached in
			// createStartElementEvent, so the two tags always match.
			event = this.xmlEventFactory.createEndElement(startElement.getName(), 
					startElement.getNamespaces());
			if (field != null) {
				// This undoes the mark set in createStartElementEvent, so sibling branches may
				// expand the same field again.
				if (value == null) {
					reader.alreadyVisitedFields.remove(field);
				}
			}
		}
		DocumentEventReaderTransitionState oldState = reader.removeTransitionState();
		oldState.clearState();
		return event;
	}

	/**
	 * This method generates the starting element event for the current state's
	 * 'key'.  The following method determines the event's namespace context
	 * and attributes that are part of the event as well.  Return event is 
	 * cached for generating matching end event later while processing 
	 * 
	 * @return event for the start element
	 * @throws Exception 
	 */
	private XMLEvent createStartElementEvent() throws Exception {
		if (field != null) {
			if (value == null) {
				// A field with no value is expanded only once along the current path, and
				// createEndEvent drops the mark again. Without this, a record whose fields refer
				// back to it would expand without end when tags are generated from the schema.
				if (reader.alreadyVisitedFields.contains(field)) {
					DocumentEventReaderTransitionState oldState = reader.
						removeTransitionState();
					oldState.clearState();
					return null;
				}
				reader.alreadyVisitedFields.add(field);
			}
		}
		IDataCursor dataCursor = this.getDataCursor();
		this.setNillableAttributeAdded(
				this.checkNilAttrRequired(this.field, this.isOptional,
						dataCursor, this.value));

		if (!this.isNillableAttributeAdded()) {
			// When there is neither data nor a nil attribute, the element is dropped unless its
			// key appeared in the data. With generateTags, a required field is still emitted
			// empty.
			if (dataCursor == null && value == null) {
				if (reader.generateTags) {
					if (isOptional) {
						if (!isKeyFoundInData()) {
							DocumentEventReaderTransitionState oldState = reader.
								removeTransitionState();
							oldState.clearState();
							return null;
						}
					}
				} else {
					if (!isKeyFoundInData()) {
						DocumentEventReaderTransitionState oldState = reader.
							removeTransitionState();
						oldState.clearState();
						return null;
					}
				}
			}
		}
		Map<QName, Attribute> attributesMap = new LinkedHashMap<QName, Attribute>();
		List<javax.xml.stream.events.Namespace> namespaceList =
				new ArrayList<javax.xml.stream.events.Namespace>();
		this.collectNamespaceDecls(namespaceList, this.isNillableAttributeAdded());
		// Only the root element carries the reader-level namespace declarations. Nested elements
		// inherit them through the parent context.
		if (isRootElementState()) {
			namespaceList.addAll(reader.nsDeclsList);
		}

        // This must run before the context is built, so that the prefix used in the xsi:type value
        // resolves within the context handed to collectAttributes.
        this.setXsiType(namespaceList);
		currentNamespaceContext = MergedNsContext.construct(parentNamespaceContext, namespaceList);
		// Start Element
		this.collectAttributes(currentNamespaceContext, this.field, 
				attributesMap, this.isNillableAttributeAdded());

		String elementName = reader.encodeQName(field, key);
		reader.validateElementName(elementName);
		startElement = SimpleStartElement.construct(null, 
				formQName(elementName, currentNamespaceContext), 
				attributesMap, namespaceList, currentNamespaceContext);
		return startElement;
	}

	/**
    * Locates prefix bound to schema instance name space or assigns a prefix. 
	* xsi:type prefix bound to the name space is obtained from the namespace 
	* list created. If no namespace context is defined for this namespaceURI
	* a new namespace is created and added to the list. 
	* In case this name space list already has name space URI used for xsi:type, 
	* its prefix is reused ending search for a prefix irrespective of it being 
	* custom defined by user or by the same logic to create namespace context for
	* xsi:type.
    * 
    * @param namespaceDeclsList
	 * 
	 * @throws Exception
	 */
	private void setXsiType(List<javax.xml.stream.events.Namespace> namespaceDeclsList)
		throws Exception {
		if (this.xsiType != null) {
			int len = namespaceDeclsList.size();
			String targetNamespace = xsiType.getNamespaceURI();
			javax.xml.stream.events.Namespace n = null;
			// A prefix already declared for the xsi:type namespace is reused, so no second
			// declaration is added.
			for (int i = 0; i < len && this.xsiTypePrefix == null; i++) {
				n = namespaceDeclsList.get(i);
				if (targetNamespace.equals(n.getNamespaceURI())) {
					this.xsiTypePrefix = n.getPrefix();
				}
			}
			int prefixCount = 0;
			if (this.xsiTypePrefix == null) {
				// This tries ns0, ns1 and so on until it finds a prefix not in the list. With ns0
				// and ns1 already declared, ns2 is chosen.
				while (this.xsiTypePrefix == null) {
					this.xsiTypePrefix = "ns" + prefixCount++;
					for (int i = 0; i < len && this.xsiTypePrefix != null; 
						i++) {
						if (this.xsiTypePrefix.equals(namespaceDeclsList.get(i).getPrefix())) {
							this.xsiTypePrefix = null;
						}
					}
				}
				javax.xml.stream.events.Namespace newNamespace = createNamespace(reader.attrPrefix + 
						"xmlns:" + this.xsiTypePrefix, 
						xsiType.getNamespaceURI());
				if (newNamespace != null) {
					namespaceDeclsList.add(newNamespace);
				}
			}
		}
    }

	/**
	 * This method decides whether to generate xsi:nil attribute for 
	 * the field and data provided or not. It returns true if the 
	 * configuration value for 'generateTags' and 'generateNilTags'
	 * is present AND field is nillable AND the data present for the
	 * key can be nil.
	 *  
	 * @param nsField
	 * @param isOptional
	 * @param dataCursor
	 * @param data
	 * @return true if xsi:nil has to be generated, false otherwise.
	 */
	private boolean checkNilAttrRequired(NSField nsField, boolean isOptional, 
			IDataCursor dataCursor, Object data) {
		if (reader.generateNilTags && reader.generateTags) {
			boolean fieldIsNillable = false;
			if (nsField != null) {
				fieldIsNillable = nsField.isNillable();
			}
			if (fieldIsNillable == false ) {
				return false;
			}
			// With no data at all, nil is written when the field is nillable and is either
			// required or was present in the data with a null value.
			if ((fieldIsNillable) && (dataCursor == null) && (data == null)
					&& (!isOptional || isKeyFoundInData())) {
				return true;
			} else {
				// An IData counts as nil when it holds only attributes, or a *body that is null.
				// Any other key, or a non-null *body, makes it non-nil.
				boolean dataIsNillable = true;
				if (dataCursor !=null) {
					// This leaves the shared cursor at its end. Later users call home() or first()
					// before they read.
					dataCursor.home();
					while (dataCursor.next()) {
						String key = dataCursor.getKey();
						if (key.startsWith(reader.attrPrefix)) {
							continue;
						} else if (key.equals("*body")){
							data = dataCursor.getValue();
							if (data != null) {
								dataIsNillable = false;
								break;
							}
						} else {
							dataIsNillable = false;
							break;
						}						
					}
				} else {
					if (data != null) {
						dataIsNillable = false;
					}
				}
				return dataIsNillable;
			}
		} else {
			return false;
		}
	}
		
	/**
	 * Creates the start document event. Reports more than one root
	 * element, and when a header is requested uses the version, encoding
	 * and standalone attributes of the data and queues a DTD event if a
	 * system id is configured.
	 *
	 * @return XMLEvent event, or null if no header is to be added
	 * @throws Exception 
	 */	
	private XMLEvent createStartDocumentEvent() throws Exception {
		int rootElementCount = this.countRootElements();
		// Attribute keys do not count as roots. For data with keys "@version", "a" and "b", the
		// count of roots is 2, numberOfKeys is 3 and attributeCount is 1. With enforceLegalXML
		// this throws, otherwise it only logs.
		if (rootElementCount > 1) {
			this.getDataCursor().home();
			int numberOfKeys = IDataUtil.size(this.getDataCursor());
			int attributeCount = numberOfKeys - rootElementCount;
			if (reader.enforceLegalXML) {
				String []sArray={ String.valueOf(numberOfKeys), 
					Integer.toString(attributeCount) };
				throw new LocalizedException(ServiceAllExceptionBundle.class,
						ServiceAllExceptionBundle.TOO_MANY_ROOTS, "",
						sArray);
			}
			Object [] o = {new Integer(numberOfKeys).toString(), 
					Integer.toString(attributeCount)};
			JournalLogger.logDebugPlus(3, CORSVC0033, 
						62, o);
		}
		if (reader.addHeader) {
			String version = IDataUtil.getString(this.getDataCursor(),
					reader.attrPrefix + "version");
			String encoding = IDataUtil.getString(this.getDataCursor(),
					reader.attrPrefix + "encoding");
			String standalone = IDataUtil.getString(this.getDataCursor(),
					reader.attrPrefix + "standalone");
			// The DTD is queued so that nextEvent returns it right after the start document event.
			if (reader.systemID != null) {
				String rootName = reader.rootLocalName;
				if (reader.rootNSPrefix != null && reader.rootNSPrefix.trim().length() > 0) {
					rootName = reader.rootNSPrefix + ":" + rootName;
				}
				WDTD wdtd = new WDTD(null, reader.encodeQName(null, rootName),
						reader.systemID, reader.publicID, null);
				if (futureEvents == null) {
					futureEvents = new ArrayList<XMLEvent>(1);
				}
				futureEvents.add(wdtd);
			}
			if (standalone != null) {
				// Only the exact string "yes" means standalone. Any other value is written as
				// standalone="no".
				return xmlEventFactory.createStartDocument(encoding, version,
						"yes".equals(standalone));
			}
			return xmlEventFactory.createStartDocument(encoding, version);
		}
		return null;
	}
	
	/**
	 * Creates a stax attribute for the given attribute key and value.
	 * @return the attribute, or null if the key is a namespace declaration.
	 * @throws Exception 
	 */
	private Attribute createAttribute(NamespaceContext namespaceContext, 
	    NSField attributeField, String attrKey, Object value) throws 
        Exception {
		// Keys of the form attrPrefix + "xmlns:" are namespace declarations. createNamespace
		// handles them, and null is returned here.
		if (!attrKey.startsWith(reader.attrPrefix + "xmlns:")) {
			String attrName = attrKey.substring(reader.attrPrefix.length());
			attrName = reader.encodeQName(attributeField, attrName);
			reader.validateAttributeName(attrName);
			// A null attribute value is written as an empty string.
			if (value == null) {
				value = "";
			}
			return xmlEventFactory.createAttribute(formQName(attrName, namespaceContext), 
			        convertToString(attributeField, value));
		} else {
			return null;
		}
		
	}

	/**
	 * Creates a stax namespace declaration for the given attribute key and value.
	 * 
	 * @param attrKey
	 * @param value
	 * @return the namespace, or null if the key is not a namespace declaration.
	 */
	private javax.xml.stream.events.Namespace createNamespace(String attrKey, Object value) throws Exception {
		if (!attrKey.startsWith(reader.attrPrefix + "xmlns:")) {
			return null;
		} 
		String attrName = attrKey.substring(reader.attrPrefix.length());
		attrName = reader.encodeQName(null, attrName);
		reader.validateAttributeName(attrName);
		if (value == null) {
			value = "";
		}
		// The prefix is what follows "xmlns:". With attrPrefix "@", the key "@xmlns:a" declares
		// prefix "a".
		return xmlEventFactory.createNamespace(attrName.substring("xmlns:".length()),
		        value.toString());
	}

	private String convertToString(NSField field, Object value) {
		if (reader.isInvokedFromWSCoder && 
                field != null && 
                field.getJavaWrapperType() == JavaWrapperType.JAVA_TYPE_DATE && 
                (value instanceof Date)) {
			// A Date is written in ISO 8601 form only for wrapper type 9 under the WS coder. Every
			// other value uses toString.
			return DATE_TIME_CODER.encode((Date)value);
		} else {
			return value.toString();
		}
	}
	
	/**
	 * Form QName with prefix 
	 * 
	 * @param keyName
	 * @param nsContext
	 * 
	 * @return QName with prefix
	 */
	private QName formQName(String keyName,
        NamespaceContext nsContext) {
		if (keyName == null) {
			return null;
		}
		String localName = keyName;
		String prefix = null;
		
        // The name is split at the first colon, so "p:name" gives prefix "p" and local part
        // "name". The URI is whatever the context returns for that prefix.
        int colonIndex = localName.indexOf(":");
        if (colonIndex >= 0) {
            prefix = localName.substring(0, colonIndex);
            localName = localName.substring(colonIndex + 1);
        }
        if (prefix != null && nsContext != null) {
        	return new QName(nsContext.getNamespaceURI(prefix), localName, prefix);
        }
		return new QName(localName);
	}

    /**
     * Gives the prefix for the XMLSchema instance namespace.
     * @param instance2001Prefix 
     *        The prefix to be used for XMLSchema Instance namespace.
     * @return 
     *       The prefix followed by ":" if instance2001Prefix is non-empty,
     *       "" if it is empty, and "xsi:" if it is null.
     */
    private String getXSIPrefix(String instance2001Prefix) {
        // A null prefix gives "xsi:", "" gives no prefix, and "x" gives "x:".
        if (instance2001Prefix != null) {
            if (instance2001Prefix.length() > 0) {
                return instance2001Prefix + ":";
            } else {
                return "";
            }
        } else {
            return "xsi:";
        }
    }

	// Accessors for the internal bit-masked state
	
	public boolean isValueAnArray() {
		return (this.addWhat & IS_VALUE_AN_ARRAY) != 0;
	}
	
	public boolean isNillableAttributeAdded() {
		return (this.addWhat & IS_NILLABLE_ATTRIBUTE_ADDED) !=0;
	}
	
	public boolean isKeyFoundInData() {
		return (this.addWhat & IS_KEY_FOUND_IN_DATA) != 0;
	}

	public boolean isStartState() {
		return (this.addWhat & IS_START_STATE) != 0;
	}

	public boolean isRootElementState() {
		return (this.addWhat & IS_ROOT_ELEMENT_STATE) != 0;
	}

	public boolean isStartProcessingDone() {
		return (this.addWhat & IS_START_PROCESSING_DONE) != 0;
	}

	public boolean isContentProcessingDone() {
		return (this.addWhat & IS_CONTENT_PROCESSING_DONE) != 0;
	}

	public boolean isNSRecordChildrenProcessingDone() {
		return (this.addWhat & IS_NSRECORD_CHILDREN_PROCESSING_DONE) != 0;
	}
	
	public boolean isChildrenProcessingDone() {
		return (this.addWhat & IS_CHILDREN_PROCESSING_DONE) != 0;
	}
	
	public void setValueAnArray(boolean isValueAnArray) {
		if (isValueAnArray) {
			this.addWhat |= IS_VALUE_AN_ARRAY;
		} else {
			this.addWhat &= (~IS_VALUE_AN_ARRAY);
		}
	}
	
	public void setKeyFoundInData(boolean isKeyFoundInData) {
        if (isKeyFoundInData) {
    		this.addWhat |= IS_KEY_FOUND_IN_DATA;
    	} else {
    		this.addWhat &= (~IS_KEY_FOUND_IN_DATA);
    	}
	}
	
	public void setStartState(boolean isStartState) {
        if (isStartState) {
    		this.addWhat |= IS_START_STATE;
    	} else {
    		this.addWhat &= (~IS_START_STATE);
    	}
	}

	public void setRootElementState(boolean isRootElementState) {
        if (isRootElementState) {
    		this.addWhat |= IS_ROOT_ELEMENT_STATE;
    	} else {
    		this.addWhat &= (~IS_ROOT_ELEMENT_STATE);
    	}
	}
	
	public void setStartProcessingDone(boolean isStartProcessingDone) {
		if (isStartProcessingDone) {
			this.addWhat |= IS_START_PROCESSING_DONE;
		} else {
			this.addWhat &= (~IS_START_PROCESSING_DONE);
		}
	}
	
	public void setContentProcessingDone(boolean isContentProcessingDone) {
		if (isContentProcessingDone) {
			this.addWhat |= IS_CONTENT_PROCESSING_DONE;
		} else {
			this.addWhat &= (~IS_CONTENT_PROCESSING_DONE);
		}
	}

	public void setNSRecordChildrenProcessingDone(boolean isNSRecordChildrenProcessingDone) {
        if (isNSRecordChildrenProcessingDone) {
    		this.addWhat |= IS_NSRECORD_CHILDREN_PROCESSING_DONE;
    	} else {
    		this.addWhat &= (~IS_NSRECORD_CHILDREN_PROCESSING_DONE);
    	}
	}

	public void setChildrenProcessingDone(boolean isChildrenProcessingDone) {
        if (isChildrenProcessingDone) {
    		this.addWhat |= IS_CHILDREN_PROCESSING_DONE;
    	} else {
    		this.addWhat &= (~IS_CHILDREN_PROCESSING_DONE);
    	}
	}
	
	public void setNillableAttributeAdded(boolean isNillableAttributeAdded) {
		if (isNillableAttributeAdded) {
			this.addWhat |= IS_NILLABLE_ATTRIBUTE_ADDED;
		} else {
			this.addWhat &= (~IS_NILLABLE_ATTRIBUTE_ADDED);
		}
		
	}
      
    
	/**
	 * Protected constant to hold the ISO 8601 date time coder to 
	 * code the values of the XSDDateTime & XDDDate fields
	 */
	protected static final ISO8601DateTimeCoder DATE_TIME_CODER = 
			new ISO8601DateTimeCoder();
	/**
	 * Protected constant to hold the error code
	 */
	protected static final int CORSVC0033 = 33;
	
	/**
	 * This method collects namespace declarations present in the 
	 * data instance if any and adds them to the list.
	 * 
	 * @param namespaceDeclsList the list to which the namespace  
	 * declarations present in the data are to be added
	 */
	private void collectNamespaceDecls(List<javax.xml.stream.events.Namespace> namespaceDeclsList
			, boolean nilAttrRequired)
			throws Exception {
		// The standard xsi namespace is declared only when no instance prefix is configured. A
		// configured prefix is assumed to be declared by the caller.
		if ((nilAttrRequired || xsiType != null)
				&& (reader.instance2001Prefix == null)) {
			namespaceDeclsList.add(createNamespace(reader.attrPrefix + "xmlns:"
					+ "xsi",
					"http://www.w3.org/2001/XMLSchema-instance"));
		}
		IDataCursor dataCursor = this.getDataCursor();
		if (dataCursor == null) {
			return;
		}
		// The cursor is rewound because earlier scans may have left it anywhere.
		dataCursor.home();
		while (dataCursor.next()) {
			if (!dataCursor.getKey().startsWith(reader.attrPrefix)) {
				continue;
			}
			javax.xml.stream.events.Namespace namespace = this.createNamespace(dataCursor.getKey(), 
					dataCursor.getValue());
			if (namespace != null) {
				namespaceDeclsList.add(namespace);
			}
		}
	}
	
	/**
	 * This method returns the number of root elements present in the
	 * 'data'
	 * @return number of root elements present in the data.
	 */
	private int countRootElements() {
	    IDataCursor dataCursor = getDataCursor();
		int elementCount = 0;
		if (dataCursor != null) {
			dataCursor.home();
			while (dataCursor.next()) {
				if (!dataCursor.getKey().startsWith(reader.attrPrefix)) {
					elementCount++;
				}
			}
		}
		return elementCount;
	}
	
	/**
	 * This method creates the nil Attribute when generateNilTags is
	 * true 
	 * @return the nil attribute instance
	 * @throws Exception in case any error occurs in creating the attribute.
	 */
	private Attribute createXSINilAttribute(NamespaceContext namespaceContext) throws Exception {
		String xsiPrefix  = getXSIPrefix(reader.instance2001Prefix);
		return createAttribute(namespaceContext, null, reader.attrPrefix + xsiPrefix + 
				"nil", "true");
	}

	/**
	 * Collects all XML attributes of the current document and creates appropriate
	 * stax attribute objects for each of them. 
	 *  
	 * @param namespaceContext
	 * @param nsField Field for which the attributes present in the 
	 * data are to be processed.
	 * @param attributesMap
	 * @throws Exception
	 */
	private void collectAttributes(NamespaceContext namespaceContext, NSField nsField
        , Map<QName, Attribute> attributesMap, boolean nilAttrRequired) 
			throws Exception {
		Attribute attr;
		IDataCursor dataCursor = getDataCursor();
		attr = null;
		// The nil attribute is added first, and the linked map keeps it first in the output.
		if (nilAttrRequired) {
			attr = createXSINilAttribute(namespaceContext);
			attributesMap.put(attr.getName(), attr);
		}
		if (nsField != null) {
			if (nsField instanceof NSRecord) {
				NSRecord nsRecord = (NSRecord) nsField;
				NSField [] fieldArray = nsRecord.getFields();
				String attributeKey;
				if (fieldArray != null) {
					for (int i = 0; i < fieldArray.length; i++) {
						attributeKey = fieldArray[i].getName();

						if (attributeKey.startsWith(reader.attrPrefix)) {
		                    if (dataCursor != null && 
		                    		dataCursor.first(attributeKey)) {
		                    	attr = createAttribute(namespaceContext, fieldArray[i],
		                    			attributeKey, dataCursor.getValue());
		                    	if (attr != null) {
				                    attributesMap.put(attr.getName(), attr);
		                    	}
		                    } else {
			        			// A required declared attribute that is absent from the data is
			        			// written with an empty value only when generateTags is on.
			        			if (reader.generateTags) {
				        			if (!fieldArray[i].isOptional()) {
					                    attr = createAttribute(namespaceContext, fieldArray[i],
					                    		attributeKey, "");
		                    			if (attr != null) {
		                					attributesMap.put(attr.getName(), attr);
		                    			}
				        			}
			        			}
		                    }
						}
					}
				}
				// Open records also pass through attributes that appear in the data but are not
				// declared. Declared ones were handled in the loop above.
				if (!nsRecord.isClosed() && dataCursor != null) {
					dataCursor.home();
					while (dataCursor.next()) {
						attributeKey = dataCursor.getKey();
						if (!attributeKey.startsWith(reader.attrPrefix)) {
							continue;
						}
						NSField isField = nsRecord.getFieldByName(attributeKey);
						if (isField != null) {
							continue;
						}
						attr = this.createAttribute(namespaceContext,
						        null, attributeKey, dataCursor.getValue());
						if (attr != null) {
							attributesMap.put(attr.getName(), attr);
						}
					}
				}
			}
		} else if (dataCursor != null) {
			dataCursor.home();
			while (dataCursor.next()) {
				if (!dataCursor.getKey().startsWith(reader.attrPrefix)) {
					continue;
				}
				attr = createAttribute(namespaceContext, null, dataCursor.getKey(),
				        dataCursor.getValue());
				if (attr != null) {
					attributesMap.put(attr.getName(), attr);
				}
			}
		}
		// The value takes the form prefix:localName, using the prefix chosen in setXsiType.
		if (this.xsiType != null) {
            Attribute a = createAttribute(this.currentNamespaceContext, null, "@xsi:type", 
					this.xsiTypePrefix + ":" + this.xsiType.getLocalPart());
			attributesMap.put(a.getName(), a);
		}
	}
}
