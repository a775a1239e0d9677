/*
 * Checked extension error that can carry a cause and includes it in its message.
 */
package com.talrero.caffeine.api.extension;

public class ExtensionException extends Exception {

    private Throwable _wrappedException;

    public ExtensionException(String aMessage) {
        super(aMessage);
    }

    public ExtensionException(Throwable anException, String aMessage) {
        super(aMessage);
        this._wrappedException = anException;
    }

    /**
     * A null message becomes empty. With a cause, message "load failed" and an IOException "disk"
     * give "load failed", a newline, a tab, then "java.io.IOException: disk"; a cause with no
     * message appends "null".
     */
    public String getMessage() {
        String s = (super.getMessage() != null) ? super.getMessage() : "";
        StringBuffer msg = new StringBuffer(s);
        if (this._wrappedException != null) {
            msg.append("\n");
            msg.append("\t");
            msg.append(this._wrappedException.getClass().getName());
            msg.append(": ");
            msg.append(this._wrappedException.getMessage());
        }
        return msg.toString();
    }

}
