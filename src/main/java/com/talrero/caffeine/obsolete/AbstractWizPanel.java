/*
 * Holds the flags a wizard page reports to WizDialog and forwards advance, finish and last to the
 * dialog's buttons whenever the state is set or advance changes; setWizDialog must run before
 * either of those calls, as AbstractWizState.configureWizPanel does.
 */
package com.talrero.caffeine.obsolete;

import java.util.Hashtable;

import javax.swing.JPanel;

/**
 * A panel is an extension of JPanel and acts as one
 * of the main panels in the WizDialog.
 *
 */
public abstract class AbstractWizPanel extends JPanel implements WizPanel {

    private String    gUID       = null;
    private boolean   gLast      = false;
    private boolean   gFinish    = false;
    private boolean   gAdvance   = true;
    private WizState  gWizState  = null;
    private WizDialog gWizDialog = null;
    private Hashtable gParams    = null;
    private boolean   gChanged   = false;


    public abstract void    setGUID();


    /**
     * Returns the flag that WizDialog's Previous handler sets to true; while it is true and a
     * later page is queued, Next replays that page instead of collecting results.
     */
    public boolean isDefinitelyNoChange() {
       return gChanged;
    }


    public void setDefinitelyNoChange(boolean change) {
       gChanged = change;
    }


    /* (non-Javadoc)
     * @see com.talrero.caffeine.obsolete.WizPanel#setState(com.talrero.caffeine.obsolete.WizState, java.util.Hashtable)
     */
    @Override
	public void setState(WizState someWizState, Hashtable someParams) {
        gWizState = someWizState;
        gParams   = someParams;

        // Last and finish are only stored by their setters, so their values reach the buttons here
        // or in setAdvance, not when they change.
        gWizDialog.updateButtons(gAdvance, gFinish, gLast);

    } // setState


    public void setAdvance(boolean someAdvance) {
        gAdvance = someAdvance;
        gWizDialog.updateButtons(gAdvance, gFinish, gLast);
    } // setAdvance


    public void setLast(boolean someLast) {
        gLast = someLast;
    }


    public boolean isLast() {
        return gLast;
    }


    public void setFinish(boolean someFinish) {
        gFinish = someFinish;
    }


    public boolean isFinish() {
        return gFinish;
    }


    /* (non-Javadoc)
     * @see com.talrero.caffeine.obsolete.WizPanel#isAdvance()
     */
    @Override
	public boolean isAdvance() {
        return gAdvance;
    }


    public String getGUID() {
        return gUID;
    }


    public void setWizDialog(WizDialog someWizDialog) {
        gWizDialog = someWizDialog;
    }


} // AbstractWizPanel
