package com.wm.app.passman.masterpw;

import com.wm.app.passman.PassMan;
import com.wm.app.passman.resources.PassManExceptionBundle;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.Console;

/**
 * A master password typed at the console when the manager starts (parameters "title" and
 * "prompt" say what is shown). A new master password is not kept anywhere: it must be typed at
 * the next start.
 */
public class LoginMasterPassword extends MasterPassword {

    private WmSecureString typed;

    public synchronized WmSecureString getPassword() throws PasswordManagerException {
        // Once typed, the password is kept for the life of this object and never asked for again.
        // The method is synchronized, so concurrent callers get one prompt.
        if (typed != null) return typed;
        Console con = System.console();
        // System.console() is null when the process has no interactive console.
        if (con == null)
            throw new PasswordManagerException(PassManExceptionBundle.NO_MASTER, PassMan.BUNDLE,
                                               new String[] { "no console" }, "no console");
        con.printf("%s%n", getParam("title", ""));
        char[] pw = con.readPassword("%s: ", getParam("prompt", "Master password"));
        // readPassword returns null at the end of input.
        if (pw == null)
            throw new PasswordManagerException(PassManExceptionBundle.NO_MASTER, PassMan.BUNDLE,
                                               new String[] { "no input" }, "no input");
        typed = new WmSecureString(pw);
        return typed;
    }

    public synchronized void setPassword(WmSecureString password) {
        // The new password is only held in memory.
        typed = password;
    }
}
