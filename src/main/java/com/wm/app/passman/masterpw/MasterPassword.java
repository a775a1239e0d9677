package com.wm.app.passman.masterpw;

import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.util.Map;

/**
 * Where the master password of a password manager comes from, and where a new one goes.
 */
public abstract class MasterPassword {

    protected Map params;

    public void init(Map params) {
        // params may be null. getParam then gives the defaults.
        this.params = params;
    }

    protected String getParam(String key, String dflt) {
        // Values are turned into text with toString. A missing or null value gives dflt.
        Object v = params == null ? null : params.get(key);
        return v == null ? dflt : v.toString();
    }

    public abstract WmSecureString getPassword() throws PasswordManagerException;

    public abstract void setPassword(WmSecureString password) throws PasswordManagerException;
}
