package com.wm.app.b2b.server;

import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.codec.Base64;
import com.wm.util.io.Streams;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.X509Certificate;

/**
 * Services an incoming HTTP reverse invoke request.
 *
 */
public class HTTPRevInvokeDispatch extends HTTPDispatch 
{
	/**
	 * HTTP Dispatch 0008 (HTTPDSPTCH0008)
	 * Used for logging errors at CRITICAL level
	 */
	public static final int HTTPDSPTCH0008 = 8;

	//--//

	/** Socket pool for internal webMethods server connections. */
	protected SocketPoolManager socketPool;

	/** The internal webMethods socket received from the socket pool. */
	protected Socket internalSocket;

	/** The request header sent to internal webMethods server. */
	protected HttpHeader internalRequestHeader;

	/** The response header received from internal webMethods server. */
	protected HttpHeader internalResponseHeader;

	/** The input from the internal webMethods server. */
	protected HttpInputStream internalInputStream;

	/** The output from this server to the internal webMethods server. */
	protected HttpOutputStream internalOutputStream;

	/** The request header from the client. */
	protected HttpHeader clientRequestHeader;

	/** The input stream from the client. */
	protected HttpInputStream clientInputStream;

	/** The output from this server to the client. */
	protected HttpOutputStream clientOutputStream;

	/** The host of the remote server (i.e. WM server) */
	protected String remoteHost;

	/** The port number of the remote server (i.e. WM server) */
	protected int internalPortNumber;

	/** Content-Length header of client request, or -1 if not found. */
	protected int clientRequestContentLength = -1;

	/** True if the request from the client has a chunked transfer encoding. */
	protected boolean isClientRequestChunked;

	/** True if the request from the client expects a 100/continue response */
	protected boolean is100ContinueExpected;

	/**
	 * Set as soon as client body bytes start flowing to the backend; without a markable client
	 * stream this rules out resending on retry.
	 */
	boolean requestBodyRead = false;
	
	/**
	 * Up to two retries, so three attempts in all, with 1 s and then 2 s sleeps between them.
	 */
	private static final int MAX_RETRIES = 2;


	/**
	 * Constructs a new HTTPRevInvokeDispatch.
	 *
	 * @param conn The socket connection to the client.
	 * @param context A Values object containing configuration state for this dispatcher.
	 */
	public HTTPRevInvokeDispatch(Socket conn, String listenerKey, Values context,SocketPoolManager socketPool)
															throws IOException {
		super(conn, listenerKey, context);
		this.socketPool = socketPool;
	}

	/**
	 * Process the header of the HTTP request. 
	 *
	 * @exception AccessException	This exception is thrown if there is an
	 *							error during client authentication. */
	@Override
	protected void processHeader() throws AccessException, IOException {
		// Authenticate the client.
		if (!gState.skipClientAuth() && gState instanceof HTTPState)
		{
			// Called for its effect only; the returned user is unused here, and an AccessException
			// aborts processing.
			gState.getAuthenticatedUser();
		}
	}

	/**
	 * Processes a request from the client.
	 *
	 * @param defallowed True if access is allowed by default.
	 *
	 * @return False if the listener is disabled, true otherwise.
	 * @exception IOException	This exception is thrown if there is an
	 *							error while reading from or writing to the client.
	 * @exception AccessException	This exception is thrown if there is an
	 *							error during client authentication.
	 */
	@Override
	protected boolean handleRequest(boolean defallowed) throws IOException, AccessException 
	{
		// Disabled listener: nothing is read or answered, and the caller gets false.
		if (!listener.isEnabled())
		{
			return false;
		}

		int retryCount=0;
		boolean marked = false;
		boolean canRetry = true;
		boolean markSupported = false;
		requestBodyRead = false;

		Exception lastException = null;
		try {

			while (true) 
			{
				// Every attempt starts out retryable; canRetry is cleared only when an unmarkable
				// body was already consumed.
				canRetry = true;

				// Reset the per-request state.
				clearState(retryCount>0);

				// If this is not a retry execute this block
				if ( retryCount==0 ) 
				{
					// Make sure that this request is valid.
					validateInboundHeader();

					// Create or re-create any HTTP headers.
					createHeaders();

					// Process any special headers for the internal WM server
					processSpecialHeaders( internalRequestHeader );
				}
				// Retries cover only failures from here on; validation and header building run
				// once on the first pass and are reused by retries.
				try 
				{
					// Obtain HTTP socket connection to the backend server
					getInternalSocket( retryCount>0 );

					// Create any necessary input and output streams for the connection
					openStreams();

					// Forward the request to the internal WM server
					forwardRequestHeaderToInternalServer();

					// Process 'Expect: 100-continue'
					if (clientRequestHeader.expectsContinue()) 
					{
						// Must follow the forwarded header, because the backend answers the Expect
						// before any body is sent.
						process100Continue();
					}

					// Determine whether or not the client stream is markable
					if ( clientInputStream!=null && clientInputStream.markSupported() )
					{
						markSupported = true;
					}
					if ( markSupported )
					{
						if ( marked )
						{
							// A retry rewinds to the first attempt's mark so the body is resent
							// from its start; marking again with an Integer.MAX_VALUE limit keeps
							// a further retry possible however large the body.
							clientInputStream.reset();
							// mark again for retries of this retry
							clientInputStream.mark( Integer.MAX_VALUE );
							marked = true;
							requestBodyRead = false;
						}
						else
						{	
							clientInputStream.mark( Integer.MAX_VALUE );
							marked = true;
						}
						
						if ( retryCount>0 )
						{
							// lastException is set here, because retryCount only rises in the
							// catch block that assigns it.
							JournalLogger.logCritical(HTTPDSPTCH0008, 53, 
										new String[] { String.valueOf(Thread.currentThread().hashCode()), 
														lastException.getMessage(), 
														String.valueOf( retryCount ) } );
						}
					}
					else
					{	
						// We've read some of the body already and can't 
						// re-read it to send it to another instance
						if ( requestBodyRead )
						{
							// The body cannot be resent, so this attempt fails with the last
							// socket error and the socket is closed rather than pooled.
							canRetry = false;
							throw new IOException( lastException.getMessage() );
						}
					}
					
					// Forward the payload to the interal WM server
					forwardRequestPayloadToInternalServer();

					// Process the response from the WM server
					replyToClient();

					// Everything was great
					return true;
				}
				catch ( IOException ioe )
				{
					// Retries are only allowed for non-fatal socket problems
					if ( canRetry && retryCount<MAX_RETRIES && SocketPoolManager.isSocketFailure( ioe, true ) )
					{
						// The failed socket is closed rather than pooled, so the next attempt asks
						// the pool for a tested one.
						socketPool.close( internalSocket );
						internalSocket = null;
						retryCount++;
						
						// Sleep a bit
						try
						{
							if ( retryCount>0 )
							{
								// Waits 1000 ms after the first failure and 2000 ms after the
								// second.
								Thread.sleep( retryCount * 1000 );
							}
						}
						catch ( InterruptedException ie )
						{
							/* ignored */
						}
						lastException = ioe;
						continue;
					}
					// Not retryable or out of retries: passed on to the outer IOException handler.
					retryCount=0;
					throw ioe;
				}
			}
		
		}
		catch( HttpFormatException format )
		{
			format.printStackTrace();
			if ( internalSocket != null )
			{
				socketPool.close( internalSocket );
				internalSocket = null;
			}
			throw format;
		}
		catch ( IOException io )
		{
			io.printStackTrace();
			// handleInternalSocketError closes the socket, logs, and throws a 503
			// HttpFormatException that replaces io for the caller.
			handleInternalSocketError( io );
			throw io;
		}
		catch ( RuntimeException e )
		{
			e.printStackTrace();
			if ( internalSocket != null )
			{
				socketPool.close( internalSocket );
				internalSocket = null;
			}
			throw e;
		}
		finally 
		{
			// Runs on every exit; after a socket error or a failed exchange internalSocket
			// is already null, so nothing goes back to the pool.
			releaseInternalSocket();
		}
	}

	/**
	 * A retry keeps headers, streams, the parsed Content-Length and the chunked flag from the
	 * first pass; only the 100-continue flag is reset.
	 */
	protected void clearState( boolean isRetry )
	{
		// Reset all request and response values.
		if ( !isRetry )
		{
			internalSocket = null;
			internalRequestHeader = null;
			internalResponseHeader = null;
			internalInputStream = null;
			internalOutputStream = null;
			clientRequestHeader = null;
			clientInputStream = null;
			clientOutputStream = null;
			remoteHost = null;
			internalPortNumber = -1;
			clientRequestContentLength = -1;
			isClientRequestChunked = false;
		}
		is100ContinueExpected = false;
	}


	/** 
	 * Validate the HTTP header from the client.
	 * @throws HttpFormatException
	 */
	protected void validateInboundHeader() throws HttpFormatException
	{
		// Parse the original HTTP header for important values
		HttpHeader orighdr = gState.getReqHdr();

		String contentLength = orighdr.getFieldValue( "Content-Length" );
		String chunked = orighdr.getFieldValue( "Transfer-Encoding" );
		// Only the exact value "chunked" counts; a non-numeric Content-Length is answered with
		// 411.
		isClientRequestChunked = "chunked".equals( chunked );
		if ( contentLength!=null )
		{
			try
			{
				clientRequestContentLength = Integer.parseInt( contentLength );
			}
			catch ( NumberFormatException e )
			{
				throw new HttpFormatException(HttpMessageBundle.class, "15", "", 411);
			}
		}

		// Type 2 requests need either a Content-Length or chunked encoding, otherwise 411.
		if ( gState.getRequestType() == 2 )
		{
			if ( clientRequestContentLength==-1 && !isClientRequestChunked )
			{
				throw new HttpFormatException(HttpMessageBundle.class, "15", "", 411);
			}
		}
	}

	protected void getInternalSocket( boolean test ) 
									throws IOException
	{
		// Determine port number to which we should connect
		internalPortNumber = gContext.getInt( "internalPort" );
		// Polls the pool every 100 ms until it hands out a socket, with no upper bound on the
		// wait.
		while ( internalSocket==null )
		{	
			internalSocket = socketPool.get(internalPortNumber, test);

			if ( internalSocket==null )
			{
				// Sleep a bit
				try
				{
					Thread.sleep( 100 );
				}
				catch ( Exception e )
				{
				}
			}
		}
		
		// Set socket timeout value
		internalSocket.setSoTimeout(Config.timeout()*1000);
		// Recorded so releaseInternalSocket returns the socket under the same host and port.
		remoteHost = internalSocket.getInetAddress().getHostAddress();
	}

	protected void createHeaders()
	{
		clientRequestHeader = gState.getReqHdr();
	
		// Reconstruct HTTP header for internal WM server
		internalRequestHeader = new HttpHeader(clientRequestHeader);
		// Bound to the request URL; process100Continue replaces it after an interim 100 from the
		// backend.
		internalResponseHeader = new HttpHeader( HttpHeader.RESPONSE, internalRequestHeader.getURL() );
	}

	protected void openStreams() throws IOException
	{
		// Create outstream and instream for socket I/O
		internalOutputStream = new HttpOutputStream(internalSocket.getOutputStream(), internalRequestHeader);
		internalInputStream = new HttpInputStream(internalSocket.getInputStream(), internalResponseHeader);
		clientInputStream = gState.getInStream();
		clientOutputStream = gState.getOutStream();
	}

	protected void forwardRequestHeaderToInternalServer() throws IOException
	{
		// send an internal HTTP header to the WM server
		internalOutputStream.writeHeader( true );
	}

	protected void process100Continue() throws IOException
	{
		// perform a "peek" at the WM server
		internalResponseHeader.read(internalInputStream);
	
		// see what the WM server says about "Expect: 100-continue"
		int status = internalResponseHeader.getResponseCode();
		// Anything but 100 from the backend goes to the client as 417; a 100 is passed on before
		// the body is read.
		if (status != 100) 
		{
			throw new HttpFormatException(HttpMessageBundle.class, "26", "", 417);
		}

		// send a "100-Continue" HTTP header to the caller
		HttpHeader continueHeader = new HttpHeader( HttpHeader.RESPONSE );
		continueHeader.setResponseCode( 100 );
		// The client stream now points at the interim header, so replyToClient sets its header
		// again.
		clientOutputStream.setHeader(continueHeader);
		clientOutputStream.writeHeader(true);

		// re-allocate fresh response header and buffer.
		internalResponseHeader = new HttpHeader( HttpHeader.RESPONSE, internalRequestHeader.getURL() );

		// start building a new buffer
		internalInputStream.setHeader(internalResponseHeader);
	}

	protected void forwardRequestPayloadToInternalServer() throws IOException
	{
		// Finally send the message content.
		// The client is entitled to omit the message body if they so desire.
		if ( isClientRequestChunked || clientRequestContentLength>0 )
		{
			// Set before piping, so a failure partway through still blocks an unmarkable retry;
			// with Content-Length 0 or absent, no body is sent.
			requestBodyRead = true;
			Streams.pipe(clientInputStream, internalOutputStream, 2048, -1, false);
		}
		
		internalOutputStream.flush(true);
	}

	protected void replyToClient() throws IOException
	{
		// Buffer the webMethods response for the client
		internalResponseHeader.read(internalInputStream);

		// determine if the connection should be closed by the server
		if ( connectionShouldClose( internalResponseHeader ) )
		{
			// Ends the keep-alive loop after this reply.
			gState.gLoop = false;
		}

		String tmp;
		
		// grab the content-length segment
		tmp = internalResponseHeader.getFieldValue( "Content-Length" );
		int contentLength = -1;
		if ( tmp != null && tmp.length()>0 )
		{
			// A non-numeric backend Content-Length throws NumberFormatException, a
			// RuntimeException, which is never retried.
			contentLength = Integer.parseInt(tmp);
		}
		
		// Write the HTTP header to the client and initialize the content
		clientOutputStream.setHeader(internalResponseHeader);
		internalResponseHeader.write(clientOutputStream);
		
		// grab the "Transfer-Encoding:" segment
		tmp = internalResponseHeader.getFieldValue( "Transfer-Encoding" );
		boolean isChunked = false;
		if ( "chunked".equals( tmp ) )
		{
			isChunked = true;
		}
		// Bodies with neither chunking nor a positive Content-Length, such as length 0, are not
		// read from the backend.
		if ( isChunked || contentLength>0 )
		{
			Streams.pipe(internalInputStream, clientOutputStream, 2048, -1, false);
		}
		
		// Flush the final buffer.
		clientOutputStream.flush(true);
	}

	protected void releaseInternalSocket()
	{
		if ( internalSocket != null )
		{
			try
			{
				// The timeout is reset to infinite before pooling, so the next user of the socket
				// does not inherit this request's timeout.
				internalSocket.setSoTimeout(0);
			}
			catch ( SocketException so )
			{
				/* ignored */
			}
			socketPool.put(remoteHost, internalPortNumber, internalSocket);
			internalSocket = null;
		}
	}

	private void handleInternalSocketError( IOException io ) throws IOException
	{
		try
		{
			socketPool.close( internalSocket );
			internalSocket = null;							
		}
		catch ( Exception ee )
		{
			/* ignored */
		}

		logError( io );
		// Always throws, so the client gets a 503 in place of the socket error.
		throw new HttpFormatException(HttpMessageBundle.class, "17", "", 503);
	}

	protected void logError( IOException io )
	{
		// log the internal socket error
		JournalLogger.logCritical(6, 
									 53, 
									 Integer.valueOf(Thread.currentThread().hashCode()), 
									 io.getMessage() );
	}

	/**
	 * Add any special HTTP headers to the client request header
	 */
	protected void processSpecialHeaders( HttpHeader header ) throws IOException
	{
		// Special values.
		header.setField("$$$WebmReverseInvokeClientHost", gState.getRemoteHost());
		// These $$$ fields pass the client host and the local host and port on to the backend. They,
		// and the certificate fields, replace any of the same name that the client sent.
		header.setField("$$$WebmReverseInvokeHost", gState.getLocalHost());
		header.setField("$$$WebmReverseInvokePort", Integer.toString(gState.getLocalPort()));
		header.clearField("$$$WebmCertCount");

		// Straight to the WM server
		X509Certificate chain[] = gState.getCertificateChain();
		if (chain != null && chain.length > 0) 
		{
			// Certificates go as a count plus numbered Base64 fields; two certificates give
			// $$$WebmCertCount 2, $$$WebmCert-0 and $$$WebmCert-1.
			header.addField("$$$WebmCertCount", Integer.toString(chain.length));
			int i = 0;
			try 
			{
				for (i=0; i<chain.length; i++) 
				{
					header.setField("$$$WebmCert-"+Integer.toString(i), new String(Base64.encode(chain[i].getEncoded(),false)));
				}
			}
			catch (Exception e) 
			{
				// This runs in first-pass setup outside the retry block, so the IOException
				// reaches the outer handler and becomes a 503.
				throw new IOException(e.getMessage());
			}
		}
	}
}
