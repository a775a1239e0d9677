package com.wm.control;

import com.wm.util.LocalizedException;

/**
 * A control operation (suspend, resume, stepping a resource's capacity) failed. The message is
 * a localized one from a resource bundle, or the cause's.
 */
public class ControlException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public ControlException(String key, String bundleName, Object[] args) {
        super(bundleName, key, "", args);
    }

    public ControlException(Throwable cause) {
        super(cause);
    }
}
