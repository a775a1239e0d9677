/*
 * Base JAX-RPC handler that lets every request, response and fault continue, and reports the
 * header names it was given at init.
 */
package com.wm.app.b2b.server.jaxrpc;

import javax.xml.namespace.QName;

public class GenericHandler extends javax.xml.rpc.handler.GenericHandler {
    private QName[] _headernames = new QName[0];
    private HandlerInfo _info = null;

    public GenericHandler() {
    }

    /**
     * info must be this package's HandlerInfo or the cast fails; before init, getHeaders returns
     * an empty array.
     */
    public void init(javax.xml.rpc.handler.HandlerInfo info) {
        this._info = (HandlerInfo)info;
        this._headernames = this._info.getHeaders();
    }

    public QName[] getHeaders() {
        return this._headernames;
    }

    public boolean handleRequest(javax.xml.rpc.handler.MessageContext context) {
        return true;
    }

    public boolean handleResponse(javax.xml.rpc.handler.MessageContext context) {
        return true;
    }

    public boolean handleFault(javax.xml.rpc.handler.MessageContext context) {
        return true;
    }
}
