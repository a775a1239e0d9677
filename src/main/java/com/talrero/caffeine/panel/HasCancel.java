package com.talrero.caffeine.panel;

/**
 * Panels that should perform special clean-up when their dialog is
 * cancelled should implement this interface and should not perform
 * their clean-up when setModified(false) occurs.
 */
public interface HasCancel {
    /**
     * The argument is ignored by implementations, as its name says.
     */
    public void cancel(Object ideallyIsUnused);
}
