package com.talrero.caffeine.obsolete;

/**
 * A state drives the wizard model together with its WizPanel
 * in the WizDialog.
 */

public interface WizState 
{

    void configureWizPanel();

    void getWizPanelResults();
    
    /**
     * Cloned by the dialog for every queued snapshot, so each copy must stand alone.
     */
    Object clone();
    
    void setFinished(boolean someFinished);

    void setWizDialog(WizDialog someWizDialog);

    WizPanel getWizPanel();
    
    /**
     * Called only once the state is finished, just before the dialog closes.
     */
    void postProcessResults();

} // WizState
