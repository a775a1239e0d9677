package com.talrero.caffeine.obsolete;

import java.util.Hashtable;

/**
 * A panel driven by a WizState, and allows get/set of wizard params.
 */
public interface WizPanel 
{
    void setState(WizState someWizState, Hashtable someParams);

    /**
     * Parameters the panel collected, read by the state when Next or Finish is pressed.
     */
    Hashtable getParams();

    boolean isDefinitelyNoChange();
    void setDefinitelyNoChange(boolean change);


    boolean isLast();


    boolean isFinish();

    boolean isAdvance();

    void setWizDialog(WizDialog someWizDialog);

} // WizPanel
