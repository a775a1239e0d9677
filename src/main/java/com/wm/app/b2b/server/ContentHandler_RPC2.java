/*
 * Works like the RPC handler, but with an RPCBinCoder2 and content type application/x-wmrpc2.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.RPCBinCoder2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentHandler_RPC2 implements ContentHandler
{
    // rpc2
    Coder gCoder;
    
    public ContentHandler_RPC2()
    {
		// Each handler builds its own reference manager, and only this coder receives it.
		ServerReferenceManager gMgr = new ServerReferenceManager();
		gCoder = new RPCBinCoder2(gMgr);
    }

    public Values getInputValues(InputStream is,
				 InvokeState state) throws IOException
    {
		return gCoder.decode(is);
    }

    public void putOutputValues(OutputStream os,
				Values pipeline, InvokeState state) throws IOException
    {	
		gCoder.encode(os, pipeline);
    }

    public String getContentType()
    {
		return "application/x-wmrpc2";
    }
}
