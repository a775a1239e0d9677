package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentHandler_Default implements ContentHandler
{
    protected static final String TXT_HTML = "text/html";

    DefaultCoder coder;

    public ContentHandler_Default()
    {
	coder = new DefaultCoder();
    }

    public Values getInputValues(InputStream is,
				 InvokeState state) throws IOException
    {
	// decode with the default coder
	Values      input      = coder.decode(is);

	return(input);
    }


    public void putOutputValues(OutputStream os,
				Values out, InvokeState state) throws IOException
    {
        // check : if idata contains contentStream, remove it before trying
        // to output the idata as typical HTML.  small hack, but better
        // than changing all other handlers...
        IData idata = out.getIData();
        IDataCursor cur = idata.getCursor();
        String k = null;
        Object v = null;
        while(cur.next())
        {
           k = cur.getKey();
           v = cur.getValue();
           // Only the first contentStream entry holding an InputStream is removed, so the stream
           // is not written as text by the CGI output.
           if (k.equals("contentStream") && v instanceof InputStream)
           {
              cur.delete();
              break;
           }
        }
        // The cursor is destroyed before handing over to the CGI handler.
        cur.destroy();

        // pretend it is a cgi  content handler so we can reuse output logic
        ContentHandler_CGI c = new ContentHandler_CGI();
        // Output, including templates and the XML fallback, comes from ContentHandler_CGI.
        // getContentType below mirrors its template-type rule.
        c.putOutputValues(os,out,state);
    }

    public String getContentType()
    {
	String cType = TXT_HTML;

	// try and see if we can get the type of template
	InvokeState state = InvokeState.getCurrentState();
	if (state != null)
	{
	    BaseService service= (BaseService)state.getService();

	    if (service != null)
	    {
		// get the type of template
		String tmplType= service.getTemplateType();

		// get the MIME type
		if (tmplType!=null)
		    cType = MimeTypes.getTypeFromExtension(tmplType);
	    }
	}
	return(cType);
    }

}
