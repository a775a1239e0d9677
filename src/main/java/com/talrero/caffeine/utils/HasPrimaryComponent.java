package com.talrero.caffeine.utils;

import javax.swing.JComponent;

/**
 * Implemented by classes that have a primary component upon which
 * other widgets should be positioned.
 */
public interface HasPrimaryComponent {
    /**
     * Returns the primary component for this view.
     * @return the primary component for this view.
     */
    JComponent getPrimaryComponent();
}
