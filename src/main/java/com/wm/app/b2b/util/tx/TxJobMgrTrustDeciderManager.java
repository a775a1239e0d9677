package com.wm.app.b2b.util.tx;

import com.wm.security.TrustDeciderManager;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust decider manager of the transaction (guaranteed delivery) job manager: its trust
 * deciders judge peer certificates by the JVM's trusted certificates.
 */
public class TxJobMgrTrustDeciderManager extends TrustDeciderManager {

    public TxJobMgrTrustDeciderManager() {
    }

    public Object createTrustDecider() {
        // Each call looks the trust manager up again; the result may be null.
        return defaultTrustManager();
    }

    /**
     * @return the JVM's default X.509 trust manager, or null when there is none
     */
    public static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM's default trust store.
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            // The first X.509 trust manager the factory offers is taken.
            for (int i = 0; i < tms.length; i++) {
                if (tms[i] instanceof X509TrustManager) return (X509TrustManager) tms[i];
            }
        } catch (Exception e) {
        }
        // Reached when no X.509 trust manager exists or any step above threw (unknown algorithm,
        // unreadable store).
        return null;
    }
}
