package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Token;

import java.security.cert.X509Certificate;

/**
 * An X.509 certificate chain presented for authentication, the client's certificate first.
 */
public class X509Token implements Token {

  private X509Certificate[] chain;

  public X509Token(X509Certificate[] chain) {
    this.chain = chain;
  }

  public String getType() {
    return X509Module.MECHANISM_NAME;
  }

  /**
   * Returns the array given to the constructor, so changes to either show in both; null if built
   * with null.
   */
  public X509Certificate[] getCertificateChain() {
    return chain;
  }
}
