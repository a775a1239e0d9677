package com.wm.app.b2b.server.jaxrpc;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;

import javax.xml.soap.SOAPMessage;

/**
 * Per-message SOAP context that also carries the handler chain, descriptor, binder, endpoint,
 * listener port, direction and caller-supplied credentials.
 */
public class SOAPMessageContext extends MessageContext implements javax.xml.rpc.handler.soap.SOAPMessageContext {

    private SOAPMessage _message = null;
    //SOAP Response Message
    private SOAPMessage _responseMessage = null;
    /**
     * The handler chain processing this message; null until setHandlerChain is called.
     */
    private HandlerChain _handlerchain = null;
    private NSWSDescriptor _webServiceDescriptor = null; 
    private WSBinder _binder = null;
    private PassedinInfo _passedinInfo = null;
    private WSEndpoint _endpoint = null;
    /**
     * Stays 0 until setListenerPort is called.
     */
    private int _listenerPort = 0;
    /**
     * Defaults to false, so a context is treated as outbound until setInbound(true) is called.
     */
    private boolean inbound = false;

    /**
     * Gets the SOAP message from this message context.
     *
     * @return Returns SOAP message
     */
    public SOAPMessage getMessage() {
        // The request message; the response message is kept separately in _responseMessage.
        return _message;
    }

    /**
     * Sets the SOAP message for this message context.
     *
     * @param message The message to set.
     */
    public void setMessage(SOAPMessage message) {
        _message = message;
    }

    public String[] getRoles() {
        // Always reports no SOAP actor roles; a new empty array is returned on every call.
        return new String[0];
    }

    /**
     * Set the Handler Chain
     * @param chain
     */
    public void setHandlerChain(HandlerChain chain) {
        _handlerchain = chain;
    }

    /**
     * Get the Handler Chain
     * @return the handler chain
     */
    public HandlerChain getHandlerChain() {
        return _handlerchain;
    }
    
    /**
	 * Tells whether this message context belongs to an inbound (true) or
	 * outbound (false) request.
	 */
    public boolean isInbound() {
		return inbound;
	}
    
    public void setInbound(boolean inbound) {
		this.inbound = inbound;
	}

    /**
     * @return the web service descriptor
     */
    public NSWSDescriptor getWebServiceDescriptor() {
        return _webServiceDescriptor;
    }

    /**
     * @param wsd the web service descriptor to set
     */
    public void setWebServiceDescriptor(NSWSDescriptor wsd) {
        _webServiceDescriptor = wsd;
    }

    /**
     * @return the binder
     */
    public WSBinder getBinder() {
        return _binder;
    }

    /**
     * @param binder
     */
    public void setBinder(WSBinder binder) {
        _binder = binder;
    }

    public PassedinInfo getPassedinInfo() {
        return _passedinInfo;
    }

    public void setPassedinInfo(PassedinInfo passedinInfo) {
        _passedinInfo = passedinInfo;
    }

    /**
     * @return the _endpoint
     */
    public WSEndpoint getEndpoint() {
        return _endpoint;
    }

    /**
     * @param endpoint the _endpoint to set
     */
    public void setEndpoint(WSEndpoint endpoint) {
        this._endpoint = endpoint;
    }

    /**
     * @return the _listenerPort
     */
    public int getListenerPort() {
        return _listenerPort;
    }

    /**
     * @param port the _listenerPort to set
     */
    public void setListenerPort(int port) {
        this._listenerPort = port;
    }

    /**
     * @param rMsg
     */
    public void setResponseMessage(SOAPMessage rMsg) {
        _responseMessage = rMsg;
    }

    /**
     * @return the response message
     */
    public SOAPMessage getResponseMessage() {
        return _responseMessage;
    }

    /**
     * Holder for credentials and key material passed in with a call. The getters hand back the
     * stored arrays themselves, so changing a returned array changes this holder.
     */
    public static class PassedinInfo {

        private String _user = null;
        /**
         * The password is held as a plain String for as long as this object lives.
         */
        private String _password = null;
        private byte[] _privateKey = null;
        /**
         * Each element of the outer array is one certificate in byte form.
         */
        private byte[][] _certChain = null;

        private String _keyStoreAlias = null;
        private String _privateKeyAlias = null;
        private byte[] _partnerCert = null;

        public PassedinInfo () {
        }
        /**
         * @return the _user
         */
        public String getUser() {
            return _user;
        }
        /**
         * @param user the user to set
         */
        public void setUser(String user) {
            this._user = user;
        }

            /**
         * @return the _password
         */
        public String getPassword() {
            return _password;
        }
        /**
         * @param password the password to set
         */
        public void setPassword(String password) {
            this._password = password;
        }

        /**
         * @return the _privateKey
         */
        public byte[] getPrivateKey() {
            return _privateKey;
        }
        /**
         * @param privateKey the privateKey to set
         */
        public void setPrivateKey(byte[] privateKey) {
            this._privateKey = privateKey;
        }

        /**
         * @return the _certChain
         */
        public byte[][] getCertChain() {
            return _certChain;
        }
        /**
         * @param certChain the certChain to set
         */
        public void setCertChain(byte[][] certChain) {
            this._certChain = certChain;
        }

        /**
         * @return the _keyStoreAlias
         */
        public String getKeyStoreAlias() {
            return _keyStoreAlias;
        }
        /**
         * @param keyStoreAlias the keyStoreAlias to set
         */
        public void setKeyStoreAlias(String keyStoreAlias) {
            this._keyStoreAlias = keyStoreAlias;
        }
        /**
         * @return the _privateKeyAlias
         */
        public String getPrivateKeyAlias() {
            return _privateKeyAlias;
        }
        /**
         * @param privateKeyAlias the privateKeyAlias to set
         */
        public void setPrivateKeyAlias(String privateKeyAlias) {
            this._privateKeyAlias = privateKeyAlias;
        }

        /**
         * @return the _partnerCert
         */
        public byte[] getPartnerCert() {
            return _partnerCert;
        }
        /**
         * @param partnerCertChain the partnerCert to set
         */
        public void setPartnerCert(byte[] partnerCertChain) {
            this._partnerCert = partnerCertChain;
        }

    }

}
