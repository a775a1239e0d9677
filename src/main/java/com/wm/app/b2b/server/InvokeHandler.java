/*
 * Routes an HTTP request to a namespace service. A subclass names the URL prefix it answers to;
 * process strips that prefix, reads the next two tokens as a service name, looks the service up
 * and stores it in the invoke state, picks a content handler, and then hands off to the subclass's
 * _process. A false return means the request was not taken.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.util.StringTokenizer;

public abstract class InvokeHandler
implements HTTPHandler {
    private static final boolean debug = false;

    protected abstract String getDirective(ProtocolState state);

    protected abstract boolean _process(ProtocolState state, ContentHandler handler, NSName svcName) throws IOException, AccessException;

    public final boolean process(ProtocolState state) throws IOException, AccessException {
        ContentHandler cHandler = null;
        NSName svcName = null;
        String directive = this.getDirective(state);
        if (!state.getHttpRequestUrl().startsWith(directive)) {
            return false;
        }
        String svcid = state.getHttpRequestUrl().substring(directive.length());
        // Both '/' and ':' split the name, so with a directive of "invoke/" the URL
        // "invoke/pub.flow:debugLog" gives the tokens "pub.flow" and "debugLog"; any tokens past
        // the second are ignored.
        StringTokenizer st = new StringTokenizer(svcid, "/:");
        try {
            if (st.countTokens() < 2) {
                return false;
            }
            svcName = NSName.create(st.nextToken(), st.nextToken());
            BaseService service = Namespace.getService(svcName);
            state.getInvokeState().setService(service);
        }
        catch (Exception e) {
            // A name that fails to build or a lookup that throws counts as not handled, the same
            // as a prefix mismatch.
            return false;
        }
        cHandler = null;
        // The URL anchor may carry "ct=<content type>" and "ce=<content encoding>" overrides
        if (state.getHttpRequestUrlAnchor() != null) {
            StringTokenizer s1 = new StringTokenizer(state.getHttpRequestUrlAnchor(), ",");
            while (s1.hasMoreTokens()) {
                StringTokenizer s2 = new StringTokenizer(s1.nextToken(), "=");
                if (s2.countTokens() != 2) continue;
                String key = s2.nextToken();
                String val = s2.nextToken();
                if (key.equals("ct")) {
                    cHandler = ServerAPI.getContentHandler(val);
                    continue;
                }
                if (!key.equals("ce")) continue;
                state.getInvokeState().setContentEncoding(val);
            }
        }
        // Without a ct override the request's own Content-Type picks the handler; a later ct entry
        // in the anchor replaces an earlier one.
        if (cHandler == null) {
            cHandler = ServerAPI.getContentHandler(state.getContentType());
        }
        return this._process(state, cHandler, svcName);
    }
}
