package com.wm.app.b2b.server;

import com.wm.util.EncUtil;

import java.security.MessageDigest;

/**
 * One credential of a user or group: a type and a secret value. A guess matches when it equals
 * the value. Subclasses check the guess elsewhere (a directory, for instance).
 */
public class Credential {

    /** Prefix of a stored password that is a hash of the name and password. */
    public static final String HASH = "{SHA}";

    protected int type;
    protected String value;

    public Credential(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return true when the guess matches this credential
     */
    public boolean check(String guess) {
        // A null value or guess never matches, even when both are null.
        if (value == null || guess == null) return false;
        // The stored value is compared as it is, with any {SHA} prefix included. The comparison
        // time does not depend on where the bytes first differ.
        return MessageDigest.isEqual(EncUtil.getNetBytes(value), EncUtil.getNetBytes(guess));
    }

    /**
     * @return true when the given credential is of this type and its value matches
     */
    public boolean check(Credential cred) {
        // The type must match as well as the value.
        return cred != null && cred.getType() == type && check(cred.getValue());
    }
}
