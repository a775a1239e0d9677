package com.wm.app.passman;

import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;
import com.wm.app.passman.resources.PassManExceptionBundle;
import com.wm.passman.PasswordManagerException;

/**
 * Makes the password manager of a configuration.
 */
public class PasswordManagerFactory {

    private PasswordManagerFactory() {
    }

    /**
     * Builds the data store and master password named by the configuration and opens the store.
     * The manager logs through JournalLogger, which the given log manager and handler serve.
     */
    public static PassMan create(PassManConfig config, JournalLogManager logManager, JournalLogHandler logHandler)
            throws PasswordManagerException {
        // A null configuration is rejected with NO_CONFIG before anything is built.
        if (config == null)
            throw new PasswordManagerException(PassManExceptionBundle.NO_CONFIG, PassMan.BUNDLE, "No password manager configuration");
        // Failing to make the parts or read the store comes out as a PasswordManagerException.
        return new PassMan(config);
    }
}
