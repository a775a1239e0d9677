package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import java.io.IOException;

/**
 * Maps a REST-style URL to a service in the namespace: the folder comes from the path and the
 * service from the HTTP method.
 */
public class RESTHandler implements HTTPHandler {
 
    private static final boolean debug = false;

    public static final String DEFAULT_REST_DIRECTIVE = "rest";
	
	public static final String DEFAULT_SERVICE_NAME = "_default";

	/**
	 * Resolves the folder and method service for the request and invokes it.
	 */
	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		
		NSName svcNSName;
		
		try {
			String folder = getFolderFromURI(state.getHttpRequestUrl());
			svcNSName = getServiceNSName(folder, state);
		    
    		ContentHandler cHandler = ServerAPI.getContentHandler(state.getContentType());
    
    		HTTPInvokeHandler invokeHandler = new HTTPInvokeHandler();
    
    		return invokeHandler._process(state, cHandler, svcNSName);
    		
		} catch (AccessException ae) {
			// Rethrown unchanged so callers see the original access or I/O failure.
			throw ae;
		} catch (IOException ioe) {
			throw ioe;
		}
		
	}

	/**
	 * Picks the method service in the folder, falling back to the default one.
	 */
	private NSName getServiceNSName(String folder, ProtocolState state) throws NotFoundException, MethodNotAllowedException {
		
		String name = getServiceName(state);
		NSName svcNSName = NSName.create(folder, name);
        		
		// Fallback order: the method service, then the folder's _default service, then 404 if the
		// folder is missing or 405 if it exists.
		if (!Namespace.current().nodeExists(svcNSName)) {    
		     // check for default
		    svcNSName = NSName.create(folder, DEFAULT_SERVICE_NAME);
		    if (!Namespace.current().nodeExists(svcNSName)) {
		    	NSName folderNSName = NSName.create(folder);
		    	if (!Namespace.current().nodeExists(folderNSName)) {
		    		//404 not found
		    		throw new NotFoundException();
		    	} else {
		    		// 405 Method not allowed
		    		throw new MethodNotAllowedException();
		    	}		       
		    }			
        }
		
		return svcNSName;
	}
	
    // Maps the header's request type number to the method service name.
    public static String getServiceName(ProtocolState state)
    {
        String svcName = null;

        // Request types 0 and 3 both map to _get. Any other type leaves null, and the lookup then
        // falls to _default.
        switch (state.getRequestType()) {
        case 0:
        case 3:
            svcName = "_get";
            break;

        case 2:
            svcName = "_post";
            break;

        case 1:
            svcName = "_put";
            break;

        case 6:
            svcName = "_delete";
            break;
        }

        return svcName;
    }

    /**
     * Finds the longest existing namespace folder named by the URI path
     * after the directive.  Throws an AccessException when the URI has no
     * folder part, and a NotFoundException when no such folder exists.
     *
     * If  the resource includes a trailing slash then remove it.
     *
     * @param requestURI        the REST requestURI.
     *
     * @return  The name of the folder found.
     */
    private String getFolderFromURI(String requestURI)
            throws AccessException {

        // Null means the URI has no segment after the directive, for example "rest" or "rest/".
        String folderName = getFolderNameFromURI(requestURI);
        if (folderName == null) {
            throw new AccessException("Invalid request: " + requestURI);
        }

        NSName nsName = NSName.create(folderName);
        Namespace namespace = Namespace.current();
       
        if (namespace.nodeExists(nsName)){
            return folderName;
        } 
        
        //Otherwise try shorter names, dropping the last segment each time
        int numTokens = countTokens(folderName);        
        // Walks toward the root one segment at a time. For "a.b.c" it tries "a.b", then "a", then
        // gives up; null results are skipped.
        for (int i=0; i<numTokens; i++) {        
          folderName = lopOffLastToken(folderName);            
          if (folderName  != null ) {            
            nsName = NSName.create(folderName);
            if (namespace.nodeExists(nsName)) {               
              return folderName;
            }
          }
        }       
        //404
        throw new NotFoundException();        
    }
    
    private String lopOffLastToken(String path) {

        String str = null;
        String[] tokens = path.split("\\.");
        int num = tokens.length -1;       
        // A single-segment path yields null, since there is nothing left to drop.
        if (num > 0) {
          StringBuffer buffer = new StringBuffer();
          for (int i=0; i<num; i++) {
            buffer.append(tokens[i]);
            buffer.append('.');
          }
          //remove the last dot
          buffer.setLength(buffer.length()-1);
          str = buffer.toString(); 
        }
        return str;
    }
      
    private int countTokens(String path){
      String[] tokens = path.split("\\.");
      return tokens.length;
    }
    private String getFolderNameFromURI(String requestURI) { 

        String folderName = null;

        // be nice: chop off a trailing slash if it's there
        if (requestURI.endsWith("/")) {
            // Only one trailing slash is removed.
            requestURI = requestURI.substring(0, requestURI.length()-1);
        }
        
        // replace the slashes with dots
        String pathWithDirective =
                    requestURI.replace('/', '.');


        // chop off the DIRECTIVE portion-- take the substring to the
        // right of the first dot
        int idx = pathWithDirective.indexOf('.');
        // idx > 0 rejects a path that starts with a slash or has no separator, so the directive
        // must be a non-empty first segment.
        if (idx > 0) {
            folderName = pathWithDirective.substring(idx + 1);
        }
        return folderName;
    }
 
    public static String getDirective(ProtocolState state) {
    	String directive = DEFAULT_REST_DIRECTIVE;
    	
    	// A URL starting with "rest" keeps the default directive; otherwise the configured
    	// directive is used, with "rest" as the fallback.
    	if (!state.getHttpRequestUrl().startsWith(DEFAULT_REST_DIRECTIVE)) {
    		directive = Config.getProperty(DEFAULT_REST_DIRECTIVE, "watt.server.RESTDirective");
    	}

    	return directive;
    }
}
