/*
 * Reads and writes multipart bodies with a coder that HandlerFactory_Multipart picks by the
 * service's name. getInputValues must run before putOutputValues on the same handler. It creates
 * the coder and copies the request's Content-Type header into the response type, and
 * putOutputValues encodes with that coder and then clears it.
 */
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;
import com.wm.util.Values;
import com.wm.util.coder.Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentHandler_Multipart implements ContentHandler {

    // content type for http headers 
    private String _httpContentType = "multipart/related";
    private Coder coder = null;
    

    public Values getInputValues(InputStream is,
				 InvokeState state) throws IOException
    {
	setContentType(state);
    coder = HandlerFactory_Multipart.createCoder(state.getService().toString());
        
    return coder.decode(is);
    }

    public void putOutputValues(OutputStream os,
				Values out, 
				InvokeState state) throws IOException
    {

       coder.encode(os, out);
       coder = null;
    }

    public String getContentType()
    {
	return _httpContentType;
    }

     private void setContentType(InvokeState state)
     {
	HttpHeader hh = null;
	ProtocolInfoIf httpstate = state.getProtocolInfoIf();

	if (httpstate != null) 
	{
	   hh =(HttpHeader) httpstate.getProtocolProperty("Req_Header");
	}

	// Without protocol info or a request header, the type stays multipart/related.
	if (hh != null)
	{
	   _httpContentType = hh.getFieldValue("Content-Type");
	}

     }

}
