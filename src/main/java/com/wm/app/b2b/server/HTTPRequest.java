package com.wm.app.b2b.server;

import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.resources.HttpMessageBundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides access to an HTTP request message.
 */
public class HTTPRequest 
{
    //--//

    /** The HTTP request header. */
    private HttpHeader request;

    /** The input stream associated with the request. */
    private HttpInputStream input;
    
    /** The request URL. */
    private String requestUrl;
    
    /** Flag indicating that the request message has bounds */
	private boolean bounded;
		
    /**
     * Flag indicating if keep-alives are enabled for this connection.
     */
    private boolean keepalive = true;

    static Object o = new Object();
    
    //--//

    /**
     * Constructs a new HTTPRequest.
     */
    public HTTPRequest(HttpInputStream is) throws IOException 
    {
        // The header is attached to the stream before it is read from that stream.
        request = new HttpHeader(HttpHeader.REQUEST);
        input = is;
		input.setHeader(request);
		request.read(input);
		// Cache the request URL.
		requestUrl = request.getRequestUrl();

        // POST requests without chunked encoding must carry a Content-Length
        if (request.getRequestType() == 2)
		{
			// Chunked bodies carry their own framing, so only unchunked requests are checked and
			// marked bounded.
			if (!request.isChunked())
			{
                try	
				{
					String contentLength = request.getFieldValue("Content-Length");
					// Only an empty Content-Length is rejected, and only for HTTP/1.1, with status
					// 411; an absent header passes, and HTTP/1.0 requests go on.
					if(contentLength != null && contentLength.length() == 0)
					{
						if (request.getVersion().equals("HTTP/1.1"))
						{
							throw new HttpFormatException(HttpMessageBundle.class, "15", "", 411);
						}
					}
				} 
				catch(NumberFormatException e)
				{
					if (request.getVersion().equals("HTTP/1.1"))
					{
						throw new HttpFormatException(HttpMessageBundle.class, "15", "", 411);
					}
				}
				// Set whenever the length check does not throw, so drainInput and hasMoreData
				// treat every unchunked request of this type as bounded.
				bounded = true;
			}
		}
        
        String connection = request.getFieldValue("Connection");
        // Keep-alive stays on unless the client sends "Connection: close", in any letter case.
        keepalive = true;
        if (connection != null &&  connection.equalsIgnoreCase("close")) 
        {
        	keepalive = false;
        }
    }

    /**
     * Return true if keep-alives are enabled for this connection
     */
    public boolean isKeepAlive()
    {
    	return this.keepalive; 
    }

    /**
     * Returns the request URL.
     * <p>
     * @return The request URL.
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Overwrite the currently stored request URL
     *
     * @param newURL The URL that should replace the orginal request URL.
     */
    public void overwriteReqUrl(String newURL) 
    {
        // Later getRequestUrl calls return newURL; the header keeps the URL it was read with.
        requestUrl = newURL;
    }

    /**
     * Returns the HTTP header for this request.
     */
    public HttpHeader getHeader()
    {
    	return request;
    }

    /**
     * Returns the input stream to this request.
     */
    public HttpInputStream getInputStream()
    {
    	return input;
    }
    
    /**
     * Read remaining data off of the input stream.
     */
    public void drainInput() throws IOException
    {
	    InputStream is = getInputStream();
		    
		// Discard whatever is left of the request body
		if ( bounded && hasMoreData() )
		{
    		byte[] b = new byte[1024];
            while( is.read( b ) >= 0 ) { }
		}
		else if (getHeader().isChunked() )
		{
		    while( is.read() >= 0 ) { }
		}
    }  
   
    public boolean hasMoreData()
    {
		boolean rc = false;
    	
        try
        {
	        // Any exception from the stream reads as no more data, and unbounded requests always
	        // report false.
	        rc = bounded && input.hasMoreData();
		}
        catch ( Exception e )
        {
			/* ignored */
		}
    	
    	return rc;
    }

} // HTTPRequest
