package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.DocumentTreeBuilder;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.XMLTreeBuilder;
import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds a SAAJ document tree from XML tokens.
 * <br>
 * Please note, this is most definitely not thread safe
 */
public class SAAJDocumentBuilder extends XMLTreeBuilder
{
	// Construct once objects
	public static final SubFactory	ENVELOPE_FACTORY = new EnvelopeFactory();
	public static final SubFactory  SOAP_PART_FACTORY = new SoapPartFactory();
	public static final SubFactory  SOAP_HEADER_FACTORY = new SOAPHeaderFactory();
	public static final SubFactory  SOAP_BODY_FACTORY = new SOAPBodyFactory();
	public static final SubFactory  SOAP_BODY_ELEMENT_FACTORY = new SOAPBodyElementFactory();
	public static final SubFactory  SOAP_FAULT_FACTORY = new SOAPFaultFactory();
	public static final SubFactory  SOAP_ELEMENT_FACTORY = new SOAPElementFactory();
	public static final SubFactory 	ELEMENT_FACTORY = new ElementFactory();
    public static final SubFactory 	SOAP_FAULT_DETAIL_FACTORY = new FaultDetailFactory();
	
	/**
	 * Holds the factory that was current before each open start tag, so an end tag restores the
	 * factory of the enclosing element; pushes and pops must stay paired one to one with start and
	 * end tags.
	 */
	NonSynchStack<SubFactory> factoryStack;
	// Document type information
	boolean isSoapMessage = true;
	// SubFactory to use
	SubFactory  theFactory;
	// Ensure that we examine the document type info only once
	boolean	started;
	// While true, every token is processed as part of a SOAP document.
	// Defaults to true.
	boolean validateSoapMessage = true;
	
	public boolean isValidateSoapMessage()
	{
		return validateSoapMessage;
	}
	public void setValidateSoapMessage(boolean validateSoapMessage)
	{
		this.validateSoapMessage = validateSoapMessage;
	}

	/**
	 * This class is not thread safe and therefore a simple non synchronized stack
	 * implementation is provided here.
	 */
	class NonSynchStack<E> extends ArrayList<E>
	{
		private static final long serialVersionUID = -1534326342759640074L;
		/**
		 * Index of the top element, kept equal to size() - 1; pop on an empty stack throws from
		 * remove(-1).
		 */
		int index = -1;
		public void push(E e)
		{
			add(e);
			index++;
		}
		public E pop()
		{
			E retval = remove(index);
			index--;
			return retval;
		}
	}
		
	/**
	 * Constructs a new SAAJDocumentBuilder over the
	 * given tree builder.
	 */
	public SAAJDocumentBuilder(DocumentTreeBuilder treeBuilder) 
	{
		super(treeBuilder);
		soapInit();
	}

	/**
	 * Constructs a new SAAJDocumentBuilder over the
	 * given Document instance.
	 *
	 * @see com.wm.lang.xml.Document
	 */
	public SAAJDocumentBuilder(Document docnode) 
	{
		super(docnode);
		soapInit();
	}
	/*
	*  Method encapsulating special initialization
	*/
	protected void soapInit()
	{
		factoryStack = new NonSynchStack<>();
		// Every document starts at the Envelope factory, so the first element must be named
		// Envelope unless validation is off and startup has marked the input as plain XML.
		theFactory = ENVELOPE_FACTORY;
	}
	/**
	 * Process the next token.
	 */
	public void processNextToken(Token token)throws IOException, TokenException 
	{
		// With validation off, the first start or empty tag decides whether this is a SOAP document.
		if(!started && !validateSoapMessage)
		{
			if(token.getType() == Token.START_TAG || token.getType() == Token.EMPTY_TAG)
			{
				// Runs only once, on the first start or empty tag; tokens before it, such as a
				// prolog, go on to processing with isSoapMessage still true.
				doStartup(token);
			}
		}
		// Plain XML processing only when validation is off and this is not a soap document
		if((!isSoapMessage && !validateSoapMessage) )
		{
			// Once startup finds no Envelope, the whole document is built as plain XML with no
			// factory switching.
			super.processNextToken(token);			
		}
		else	// This element is a part of a Soap document
		{
			processSoapToken(token);
		}
	}
	/*
	* Helper method to encapsulate startup information
	*/
	protected void doStartup(Token token)
	{
		started = true;
		try
		{
			// This call is made only to test the token; the element it returns is discarded, and
			// processSoapToken builds the real one.
			ENVELOPE_FACTORY.getElementForToken(root, token);
			// Got to here then valid token
			isSoapMessage = true;
		}
		catch (TokenException e) 
		{
			isSoapMessage = false;
		}
	}
	
	/*
	*  Start and empty tags get their element from the current factory and are added via {@link #addNodeToDocument};
	*  an empty tag is also closed via {@link #endElement}.
	*  An end tag restores the previous factory; all other tokens go to the superclass.
	*/
	protected void processSoapToken(Token token) throws IOException, TokenException
	{
		int tokenType = token.getType();
		if(tokenType == Token.START_TAG)
		{
			// The element comes from the factory of the enclosing element, and the factory for
			// this element's children is chosen after that, so both must use the same token.
			ElementNode node = theFactory.getElementForToken(root, token);
			// Pushed before switching so that the matching end tag can pop it back.
			factoryStack.push(theFactory);
			theFactory = theFactory.getFactoryForToken(token);
			addNodeToDocument(token, node);
		}
		else if(tokenType == Token.EMPTY_TAG)
		{
			// An empty tag has no end tag, so nothing is pushed and the current factory stays in
			// force for its siblings.
			ElementNode node = theFactory.getElementForToken(root, token);
			addNodeToDocument(token, node);
			endElement(token);
			// Set after endElement so that the node is written back in the same self-closing form.
			node.isShownAsEmpty(true);
		}
		else
		{
			if(tokenType == Token.END_TAG)
				theFactory = factoryStack.pop();
			super.processNextToken(token);
		}
	}
		/*
		*  Checks whether the namespace of the ElementNode is
		* either SOAP 1.1 or 1.2. A mismatch is currently not reported.
		*/
		private static void validateNamespace(ElementNode node) throws TokenException
		{
			String namespace = node.getNamespaceURI();
			if(!"http://www.w3.org/2003/05/soap-envelope".equals(namespace) && !"http://schemas.xmlsoap.org/soap/envelope/".equals(namespace))
			{
			}
		}

/*********** Sub factories ************/
	interface SubFactory
	{
		public SubFactory getFactoryForToken(Token token) throws TokenException;
		public ElementNode getElementForToken(Document root, Token token) throws TokenException;			
	}
	/*
	* Accepts only an Envelope element; no namespace validation is performed.
	*/
	protected static class EnvelopeFactory implements SubFactory
	{
		public SOAPElement getElementForToken(Document root, Token t) throws TokenException
		{
			SOAPElement retval = null;
			// Only the local name is checked, so any prefix or namespace is accepted.
			if("Envelope".equals(t.localName.toString()))
				retval = new SOAPEnvelope(root, t);
			else
			{
				// Thrown when the first element is not Envelope; doStartup relies on this
				// exception to mark the document as plain XML.
				TokenException e = new TokenException("Invalid Value: "+ t.localName  +" expected, 'Envelope'");
				throw e;
			}
			return retval;
		}
		public SubFactory getFactoryForToken(Token t)
		{
			return SOAP_PART_FACTORY;
		}
	}

	/*
	* No namespace validation performed here.
	*/
	protected static class SoapPartFactory implements SubFactory
	{
		/*
		* This will return either a Header or Body.  Otherwise it will return an ElementNode
		*/
		public ElementNode getElementForToken(Document root, Token token) throws TokenException {
			ElementNode retval = null;
			if("Header".equals(token.localName.toString()))
			{	
				retval = new SOAPHeader(root, token, null);
			}
			else if("Body".equals(token.localName.toString()))
			{
				retval = new SOAPBody(root, token, null);
			}
			else
			{
				retval = new ElementNode(root, token);
			}
			return retval;
		}
		public SubFactory getFactoryForToken(Token token) throws TokenException
		{
			SubFactory retval = null;
			// Must use the same name tests as getElementForToken, so that a Header element's
			// children are built by the header factory and a Body element's children by the body
			// factory.
			if("Header".equals(token.localName.toString()))
				retval = SOAP_HEADER_FACTORY;
			else if("Body".equals(token.localName.toString()))
				retval = SOAP_BODY_FACTORY;
			else
				retval = ELEMENT_FACTORY;
			return retval;
		}
	}
	protected static class SOAPHeaderFactory implements SubFactory
	{
		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			return new SOAPHeaderElement(root, token);
		}
		public SubFactory getFactoryForToken(Token token) throws TokenException
		{
			return this;
		}
	}
	protected static class SOAPBodyFactory implements SubFactory
	{
		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			SOAPElement retval = null;
			if("Fault".equals(token.localName.toString()))
				retval = new SOAPFault(root, token);
			else
				retval = new SOAPBodyElement(root, token);
			return retval;
		}
		public SubFactory getFactoryForToken(Token token) throws TokenException
		{
			SubFactory retval = null;
			// A Fault child switches to the fault factory; any other body child keeps its own
			// descendants as body elements.
			if("Fault".equals(token.localName.toString()))
				retval = SOAP_FAULT_FACTORY;
			else
				retval = SOAP_BODY_ELEMENT_FACTORY;
			return retval;
		}
	}
	protected static class SOAPBodyElementFactory implements SubFactory
	{
		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			return new SOAPBodyElement(root, token);
		}
		public SubFactory getFactoryForToken(Token token) throws TokenException
		{
			return this;
		}
	}
	protected static class SOAPFaultFactory implements SubFactory
	{
		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			SOAPElement retval = null;
			// Unlike the other factories, this test ignores case, so "detail" and "DETAIL" also
			// produce a Detail.
			if("Detail".equalsIgnoreCase(token.localName.toString()))
				retval = new Detail(root, token);
			else
				retval = new SOAPFaultElement(root, token);
			return retval;
		}
		public SubFactory getFactoryForToken(Token token) throws TokenException
		{
			SubFactory retval = null;
			if("Detail".equalsIgnoreCase(token.localName.toString()))
				retval = SOAP_FAULT_DETAIL_FACTORY;
			else
				retval = ELEMENT_FACTORY;
			return retval;
		}
	}
	protected static class FaultDetailFactory implements SubFactory
	{
		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			return new DetailEntry(root, token);
		}
		public SubFactory getFactoryForToken(Token token) throws TokenException
		{
			// Only the direct children of Detail become DetailEntry objects; anything deeper is a
			// plain ElementNode.
			return ELEMENT_FACTORY;
		}
	}
	protected static class SOAPElementFactory implements SubFactory
	{
		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			return new SOAPElement(root, token);
		}
		public SubFactory getFactoryForToken(Token token) throws TokenException
		{
			return this;
		}
	}
	protected static class ElementFactory implements SubFactory
	{
		public ElementNode getElementForToken(Document root, Token token) throws TokenException {
			return new ElementNode(root, token);
		}
		public SubFactory getFactoryForToken(Token token) throws TokenException
		{
			return this;
		}
	}
}
