/*
 * Holds a user name and password exactly as given, and reports BasicModule.MECHANISM_NAME as its
 * type so the token is tied to that module's mechanism.
 */
package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Token;

/**
 * A user name and password presented for "basic" authentication.
 */
public class BasicToken implements Token {

  private String name;
  private String password;

  public BasicToken(String name, String password) {
    this.name = name;
    this.password = password;
  }

  public String getType() {
    return BasicModule.MECHANISM_NAME;
  }

  public String getName() {
    return name;
  }

  public String getPassword() {
    return password;
  }
}
