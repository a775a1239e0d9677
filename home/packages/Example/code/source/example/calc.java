package example;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.wssClientImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

/**
 * The services of the folder example.calc.
 */
public final class calc
{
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
			IDataUtil.put(c, "c", Long.toString(Long.parseLong(a.trim()) + Long.parseLong(b.trim())));
		}
		catch (NumberFormatException e)
		{
			throw new ServiceException("a and b must be whole numbers: a=" + a + ", b=" + b);
		}
		finally
		{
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
			Service.doInvoke(NSName.create("example.calc:add"), pipeline);
		}
		catch (ServiceException e)
		{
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
		// [o] field:0:required c
		// Calls the add operation of the consumer descriptor calcConsumer; its port alias
		// calcAlias gives the host and port of the provider.
		IDataCursor c = pipeline.getCursor();
		try
		{
			NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(NSName.create("example.calc:calcConsumer"));
			String ns = wsd.getTargetNamespace();
			SOAPFactory f = OMAbstractFactory.getSOAP11Factory();
			SOAPEnvelope request = f.getDefaultEnvelope();
			OMElement add = f.createOMElement("add", ns, "tns");
			f.createOMElement("a", null, add).setText(IDataUtil.getString(c, "a"));
			f.createOMElement("b", null, add).setText(IDataUtil.getString(c, "b"));
			request.getBody().addChild(add);
			IData call = IDataFactory.create(new Object[][] {{"wsdName", "example.calc:calcConsumer"},
				{"soapAction", wsd.getBinders()[0].findSOAPAction("add")}});
			SOAPEnvelope response = new wssClientImpl("add").invokeWebService(request, null,
				wsd.getBinders()[0].buildLocationURI(), call);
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
}
