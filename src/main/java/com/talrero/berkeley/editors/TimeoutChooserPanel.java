package com.talrero.berkeley.editors;

/* Panel which allows a user to select a timeout value. Returns value as string which includes time units e.g.: XXs. */

public interface TimeoutChooserPanel {
    /**
     * Returns the chosen timeout as text that includes its time unit.
     */
    public String getDisplayString();
}
