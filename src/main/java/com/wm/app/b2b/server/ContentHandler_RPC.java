/*
 * Reads and writes pipelines with one RPCBinCoder made per handler, under content type
 * application/x-wmrpc.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.RPCBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentHandler_RPC implements ContentHandler
{
    // rpc
    Coder gCoder;
    
    public ContentHandler_RPC()
    {
		gCoder = new RPCBinCoder();
    }

    public Values getInputValues(InputStream is,
				 InvokeState state) throws IOException
    {
		return gCoder.decode(is);
    }

    public void putOutputValues(OutputStream os,
				Values pipeline, InvokeState state) throws IOException
    {	
		// The Values object goes straight to the coder, unlike the IData handler, which passes the
		// wrapped IData.
		gCoder.encode(os, pipeline);
    }

    public String getContentType()
    {
		return "application/x-wmrpc";
    }
}
