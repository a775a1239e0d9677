package com.wm.app.b2b.server;

import com.wm.app.b2b.util.tx.TxJobMgrTrustDeciderManager;
import com.wm.security.TrustManager;

import iaik.security.ssl.KeyAndCert;

/**
 * TrustMgr implementation specific to Integration Server.
 *
 */
public class ServerTrustDeciderManager extends TxJobMgrTrustDeciderManager {

    ////////////////////////////////////////////////////////////////////////////////
    // Static methods.
    ////////////////////////////////////////////////////////////////////////////////

    public static void init() {
        // This installs a new instance as the global trust manager, replacing any earlier one.
        TrustManager.setManager(new ServerTrustDeciderManager());
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Public methods.
    ////////////////////////////////////////////////////////////////////////////////

    public ServerTrustDeciderManager() {
        super();
    }

    public Object createTrustDecider() {
        return new ServerTrustDecider();
    }

    /** Set server issuer KeyAndCert in current InvokeState, if there is one;
     *  otherwise the superclass stores it.
     */
    public void setKeyAndCert(Object kac) {
        InvokeState is =  InvokeState.getCurrentState();
        // With an invoke state, the key is stored per invocation. Values that are neither null nor
        // a KeyAndCert are silently dropped.
        if (is != null) {
            if (kac == null || kac instanceof KeyAndCert)
                is.setKeyAndChain(kac);
        } else
            super.setKeyAndCert(kac);
    }

    /** get server issuer KeyAndCert in current InvokeState, if there is one;
     *  otherwise it is retrieved from the superclass.
     */
    public Object getKeyAndCert() {
        InvokeState is =  InvokeState.getCurrentState();
        // This reads from the same place setKeyAndCert writes to, chosen by whether an invoke
        // state is present.
        if (is != null)
            return is.getKeyAndChain();
        else
            return super.getKeyAndCert();
    }

}
