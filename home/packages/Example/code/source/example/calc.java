package example;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jaxrpc.HandlerInfo;
import com.wm.app.b2b.server.jaxrpc.HandlerTemplate;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.handler.AbstractContextServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.wss.wssClientImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import java.util.HashMap;
import java.util.Map;
import javax.xml.namespace.QName;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.context.MessageContext;
// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

/**
 * The services of the folder example.calc.
 */
public final class calc
{
	/**
	 * Sums a and b as longs and returns the sum as text in c. For example, a="2" and b=" 3" give
	 * c="5".
	 */
	public static final void add (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(add)>> ---
		// [i] field:0:required a
		// [i] field:0:required b
		// [o] field:0:required c
		IDataCursor c = pipeline.getCursor();
		String a = IDataUtil.getString(c, "a");
		String b = IDataUtil.getString(c, "b");
		try
		{
			// Long.parseLong rejects surrounding spaces, so each input is trimmed before it is
			// parsed.
			IDataUtil.put(c, "c", Long.toString(Long.parseLong(a.trim()) + Long.parseLong(b.trim())));
		}
		catch (NumberFormatException e)
		{
			// The message repeats both raw inputs, so the caller can see which one was not a whole
			// number.
			throw new ServiceException("a and b must be whole numbers: a=" + a + ", b=" + b);
		}
		finally
		{
			// The cursor is released in finally, so it is released both after a sum and after a
			// bad number.
			c.destroy();
		}
		// --- <<IS-END>> ---
	}

	public static final void _get (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(_get)>> ---
		// [i] field:0:optional a
		// [i] field:0:optional b
		// [o] field:0:required c
		try
		{
			// The whole pipeline goes to add, so a and b are read from this pipeline and c is
			// written back into it. add still requires a and b, even though they are optional
			// here.
			Service.doInvoke(NSName.create("example.calc:add"), pipeline);
		}
		catch (ServiceException e)
		{
			// A ServiceException from add is rethrown unchanged, so its message reaches the
			// caller. Any other exception is wrapped.
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		// --- <<IS-END>> ---
	}

	public static final void addByAlias (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(addByAlias)>> ---
		// [i] field:0:required a
		// [i] field:0:required b
		// [i] field:0:optional binder
		// [o] field:0:required c
		// [o] record:0:optional $fault
		// Calls the add operation of the consumer descriptor calcConsumer through its binder
		// (default the first, calcBinder: the port alias calcAlias gives the host and port of the
		// provider; calcJMSBinder sends over JMS through the alias calcJMS). A fault the provider
		// answers comes back as the $fault document (code, reasons, node, role).
		IDataCursor c = pipeline.getCursor();
		try
		{
			NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(NSName.create("example.calc:calcConsumer"));
			String binderName = IDataUtil.getString(c, "binder");
			// With no binder input, the descriptor's first binder is used.
			WSBinder binder = binderName == null ? wsd.getBinders()[0] : wsd.getBinder(binderName);
			String ns = wsd.getTargetNamespace();
			SOAPFactory f = OMAbstractFactory.getSOAP11Factory();
			SOAPEnvelope request = f.getDefaultEnvelope();
			// The operation element is qualified by the descriptor's target namespace with the
			// prefix tns. Its children a and b get a null namespace, so they are unqualified.
			OMElement add = f.createOMElement("add", ns, "tns");
			f.createOMElement("a", null, add).setText(IDataUtil.getString(c, "a"));
			f.createOMElement("b", null, add).setText(IDataUtil.getString(c, "b"));
			request.getBody().addChild(add);
			// The call record names the descriptor, the chosen binder and that binder's SOAP
			// action for add.
			IData call = IDataFactory.create(new Object[][] {{"wsdName", "example.calc:calcConsumer"},
				{"wsdBinderName", binder.getBinderName()}, {"soapAction", binder.findSOAPAction("add")}});
			SOAPEnvelope response = new wssClientImpl("add").invokeWebService(request, null,
				binder.buildLocationURI(), call);
			// A fault is returned as $fault rather than thrown, and c is then left unset.
			if (response.getBody().hasFault())
			{
				IDataUtil.put(c, "$fault", AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT)
					.getFaultBlock(response, null, null, null, null, false, false));
				return;
			}
			// The sum is read from the unqualified element c under the first element of the
			// response body.
			OMElement sum = response.getBody().getFirstElement().getFirstChildWithName(new javax.xml.namespace.QName("c"));
			IDataUtil.put(c, "c", sum.getText());
		}
		catch (ServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			c.destroy();
		}
		// --- <<IS-END>> ---
	}

	public static final void registerHandler (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(registerHandler)>> ---
		// Startup service: registers the provider handler example.calc:calcHandler, which
		// calcWSD names; its request and response services handle the trace header.
		Map config = new HashMap();
		config.put(HandlerTemplate.HANDLE_REQUEST_SERVICE, "example.calc:handleRequest");
		config.put(HandlerTemplate.HANDLE_RESPONSE_SERVICE, "example.calc:handleResponse");
		HandlerTemplate handler = new HandlerTemplate();
		// The handler declares TRACE as the header it processes.
		handler.init(new HandlerInfo(HandlerTemplate.class, config, new QName[] {TRACE}));
		// Any earlier registration under this name is removed first, so each run leaves the
		// handler built here registered.
		JAXHandlerRegistry.current().unregister("example.calc:calcHandler", true);
		JAXHandlerRegistry.current().register("example.calc:calcHandler", handler, true);
		// --- <<IS-END>> ---
	}

	public static final void handleRequest (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(handleRequest)>> ---
		// [i] object:0:required messageContext
		// [o] field:0:required statusCode
		// Keeps the request's trace header for the response; a trace of "refuse" refuses the request.
		IDataCursor c = pipeline.getCursor();
		MessageContext mc = (MessageContext) IDataUtil.get(c, "messageContext");
		SOAPHeader header = mc.getEnvelope().getHeader();
		// A request without a header, or without a trace block, stores nothing and continues with
		// status "0".
		OMElement trace = header == null ? null : header.getFirstChildWithName(TRACE);
		// handleResponse reads this "trace" property back from the message context.
		if (trace != null)
			AbstractContextServices.getContextService(AbstractContextServices.detectMessageContext(mc))
				.setProperty(mc, "trace", trace.getText());
		// Status "1" refuses the request. Any other trace text, or no trace at all, gives "0".
		IDataUtil.put(c, "statusCode", trace != null && "refuse".equals(trace.getText()) ? "1" : "0");
		c.destroy();
		// --- <<IS-END>> ---
	}

	public static final void handleResponse (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(handleResponse)>> ---
		// [i] object:0:required messageContext
		// [o] field:0:required statusCode
		// Puts the request's trace header back on the response, marked as handled.
		IDataCursor c = pipeline.getCursor();
		MessageContext mc = (MessageContext) IDataUtil.get(c, "messageContext");
		// This is the value handleRequest stored. It is null when the request carried no trace.
		Object trace = AbstractContextServices.getContextService(AbstractContextServices.detectMessageContext(mc))
			.getProperty(mc, "trace");
		if (trace != null)
		{
			SOAPFactory f = (SOAPFactory) mc.getEnvelope().getOMFactory();
			SOAPHeader header = mc.getEnvelope().getHeader();
			// A response without a header gets a new one, so the trace block has somewhere to go.
			if (header == null)
				header = f.createSOAPHeader(mc.getEnvelope());
			// The block goes back in the TRACE namespace with " handled" appended. For example,
			// "abc" becomes "abc handled".
			header.addHeaderBlock(TRACE.getLocalPart(), f.createOMNamespace(TRACE.getNamespaceURI(), "tns"))
				.setText(trace + " handled");
		}
		// The status is always "0", so the response is never stopped here.
		IDataUtil.put(c, "statusCode", "0");
		c.destroy();
		// --- <<IS-END>> ---
	}

	// --- <<IS-START-SHARED>> ---
	private static final QName TRACE = new QName("http://localhost/example/calc", "trace");
	// --- <<IS-END-SHARED>> ---
}
