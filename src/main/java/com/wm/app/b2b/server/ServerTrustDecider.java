/*
 * Delegates every trust check to the trust manager from
 * TxJobMgrTrustDeciderManager.defaultTrustManager(), fetched once per instance; with none
 * available every chain is refused and no issuer is accepted.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.util.tx.TxJobMgrTrustDeciderManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Decides whether the server trusts a peer's certificate chain, by the JVM's trusted
 * certificates.
 */
public class ServerTrustDecider implements X509TrustManager {

    /**
     * Null when no trust manager could be had, which each check below treats as a refusal.
     */
    private X509TrustManager jvm = TxJobMgrTrustDeciderManager.defaultTrustManager();

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (jvm == null) throw new CertificateException("No trusted certificates");
        jvm.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (jvm == null) throw new CertificateException("No trusted certificates");
        jvm.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        // An empty array instead of null, so callers can iterate the result without a null check.
        return jvm == null ? new X509Certificate[0] : jvm.getAcceptedIssuers();
    }
}
