package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;
import com.wm.net.HttpOutputStream;
import com.wm.util.ByteOutputBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.axis2.transport.OutTransportInfo;

/**
 * Provides access to an HTTP response message.
 */
public class HTTPResponse implements OutTransportInfo
{
	// Size of buffer used to send InputStream data.
	private static final int CHUNK_SIZE = 8192;

	//--//

	/** HTTP version specified in the request Header */
	private String requestVersion;

	/** The HTTP response header. */
	private HttpHeader response;

	/** The output stream associated with the response. */
	private HttpOutputStream output;

	/** The output stream for the content. */
	private ByteOutputBuffer responseBytes;

	/** The input stream for the content. */
	private InputStream responseStream;

	/** The inputstream length */
	private int responseLength;

	/** The associated IBuffer for the response body. */
	private IBuffer ibuffer = null;

	/** True if the response header should appear in the message. */
	private boolean useHeader = true;

	/** True if the response body is to appear in the message. */
	private boolean useContent = true;

	//--//

	/**
	 * Constructs a new HTTPResponse.
	 */
	public HTTPResponse() {
		// Leaves output null; send needs an output stream, which setIBuffer can supply.
		this(null);
	}

	/**
	 * Constructs a new HTTPResponse writing to the given stream.
	 */
	public HTTPResponse(HttpOutputStream output) {
		// Starts as HTTP/1.1 (version 1) until setRequestVersion sees "HTTP/1.0".
		response = new HttpHeader(HttpHeader.RESPONSE);
		response.setHttpVersion(1);
		this.output = output;
		// the no-argument constructor has no stream yet
		if (output != null)
			output.setHeader(response);
		responseBytes = null;
		responseStream = null;
		responseLength = 0;
	}

	public void setRequestVersion(String version) {
		requestVersion = version;
		setHeaderHttpVersion(version);
	}

	private void setHeaderHttpVersion(String version){
		// Any other version string leaves the header version unchanged.
		if ( "HTTP/1.1".equals(version) )
			response.setHttpVersion(1);
		else if ( "HTTP/1.0".equals(version) )
			response.setHttpVersion(0);
	}

	/**
	 * Returns the HTTP header for this response.
	 */
	public HttpHeader getHeader() {
		return response;
	}

	/**
	 * Set useHeader
	 * @param useHeader true if the response header should appear in the message.
	 */
	public void setUseHeader(boolean useHeader) {
		this.useHeader = useHeader;
	}

	/**
	 * Set the content setting
	 * @param useContent true if the response body is to appear in the message.
	 */
	public void setUseContent(boolean useContent) {
		this.useContent = useContent;
	}

	/**
	 * Write bytes to internal output stream.
	 *
	 * @param b byte array
	 */
	public void write(byte[] b) throws IOException {
		// The first buffered write drops any stream set by setOutputByStream, so buffered bytes
		// win over a stream.
		if (responseBytes == null) {
			responseBytes = new ByteOutputBuffer();
			responseStream = null;
			responseLength = 0;
		}
		responseBytes.write(b);
	}

	/**
	 * Write byte array to internal output stream.
	 * @param b byte array
	 * @param pos start offset in the array
	 * @param len length
	 */
	public void write(byte[] b, int pos, int len) throws IOException {
		if (responseBytes == null) {
			responseBytes = new ByteOutputBuffer();
			responseStream = null;
			responseLength = 0;
		}
		responseBytes.write(b, pos, len);
	}

	/**
	 * Returns stream to write to.  Either the properly
	 * configured stream, or a byte array stream.
	 * @return OutputStream
	 */
	public OutputStream getOutputStream() {
		// For chunked responses anything already buffered is discarded and callers write straight
		// to the connection stream, so getOutputSize and writeOutput no longer see those bytes.
		if (response.isChunked()) {
			if (responseBytes != null) {
				try {
					responseBytes.close();
				} catch (IOException e) {
				}
				responseBytes = null;
			}
			return output;
		}
		if (responseBytes == null) {
			responseBytes = new ByteOutputBuffer();
			responseStream = null;
			responseLength = 0;
		}
		return responseBytes;
	}

	/**
	 * Set the response buffer for this response.
	 */
	public void setIBuffer(IBuffer ibuf) throws IOException {
		ibuffer = ibuf;
		// The IBuffer's stream replaces the constructor's stream for both header and body.
		output = ibuf.getOutputStream();
	}

	public void setOutputByStream(InputStream stream, int length) {
		responseStream = stream;
		responseLength = length;
		responseBytes = null;
		// HTTP/1.1 clients get stream content chunked with no Content-Length; for other versions
		// send sets Content-Length from length.
		if (requestVersion != null && "HTTP/1.1".equals(requestVersion)) {
			response.setField("Transfer-Encoding", "chunked");
			response.clearField("Content-Length");
		}
	}

	/**
	 * Return the output size.
	 */
	public int getOutputSize() {
		// Determine the size of the response to generate.
		if (responseBytes != null)
			return responseBytes.size();
		// Buffered bytes take priority, then the length given to setOutputByStream, then the
		// IBuffer's content length (0 if none).
		if (responseStream != null)
			return responseLength;
		if (ibuffer != null)
			return ibuffer.getContentLength();
		return responseLength;
	}

	/**
	 * Write the message output.
	 */
	public void writeOutput() throws IOException {
		// Write the response
		if (responseBytes != null) {
			responseBytes.writeToStream(output);
		} else if (responseStream != null) {
			byte[] data = new byte[CHUNK_SIZE];
			// Every read requests at most CHUNK_SIZE and never more than remains; the loop stops once
			// the running total reaches responseLength or the stream ends, and a read of 0 just loops again.
			int toWrite = responseLength;
			while (toWrite > 0) {
				int read = responseStream.read(data, 0, Math.min(CHUNK_SIZE, toWrite));
				if (read > 0) {
					output.write(data, 0, read);
					toWrite -= read;
				} else if (read < 0) {
					break;
				}
			}
			// The response owns the stream once it is handed over and closes it after copying.
			responseStream.close();
		} else if (ibuffer != null) {
			// IBuffer content is sent by flushing the buffer itself.
			ibuffer.flush(true);
		}
	}

	/**
	 * Put all the pieces of the HTTP response to the client on the socket.
	 * This includes writing the header and writing the contents.
	 */
	public void send() throws IOException {
		if (useHeader) {
			// Content-Length is computed only for non-chunked responses and overwrites any value
			// set earlier.
			if (!response.isChunked()) {
				response.setField("Content-Length", Integer.toString(getOutputSize()));
			}
			// Write out the HTTP header.
			response.write(output);
		}
		// Content-Length above is still set from the body size even when the body is left out
		// here.
		if (useContent) {
			// Write out the HTTP body.
			writeOutput();
		}
		// Flush runs even when neither header nor body was written.
		output.flush(true);

	}

	/**
	 * Set the stream content type for this response.
	 *
	 * @param contentType a content type string
	 */
	public void setContentType(String contentType) {
		response.setField("Content-Type", contentType);
	}

}
