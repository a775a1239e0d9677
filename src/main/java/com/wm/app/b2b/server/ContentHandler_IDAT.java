/*
 * Decodes and encodes pipelines in the IDataBinCoder binary format, with content type
 * application/x-wmidatabin. One coder, built with a ServerReferenceManager and set to version 1,
 * serves both directions for this handler. On input, the package class loader of the invoked
 * service is set as the coder's priority loader before decoding. A null decode result is replaced
 * by an empty IData, so callers always get a pipeline.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentHandler_IDAT implements ContentHandler
{
    IDataBinCoder gCoder;
    
    public ContentHandler_IDAT()
    {
		ServerReferenceManager gMgr = new ServerReferenceManager();
		gCoder = new IDataBinCoder(gMgr);
		gCoder.setVersion(1);
    }

    public Values getInputValues(InputStream is,
				 InvokeState state) throws IOException
    {
    	// use the service's package class loader as the priority loader
    	NSService nsSvc = state.getService();
    	BaseService bSvc = null;
    	
    	if (nsSvc instanceof BaseService)
    	{
    		bSvc = (BaseService)nsSvc;
    	}
    	
    	String pkgName = null;
    	if (bSvc != null)
    	{
    		pkgName = bSvc.getPackageName();
    	}
    	
    	ServerClassLoader scl = null; 
    	if (pkgName != null)
    	{
    		scl = ServerClassLoader.getPackageLoader(pkgName);
    	}
    	
    	// scl is still null when the service is not a BaseService or has no package name, and that
    	// null is passed to the coder too.
    	gCoder.setPriorityClassLoader(scl);
		
		IData data = gCoder.decode(is);
		if (data == null)
		{
			data = IDataFactory.create();
		}
		
		return Values.use(data);
    }

    public void putOutputValues(OutputStream os,
				Values pipeline, InvokeState state) throws IOException
    {	
		gCoder.encode(os, pipeline.getIData());
    }

    public String getContentType()
    {
		return "application/x-wmidatabin";
    }
}
