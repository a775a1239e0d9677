package com.talrero.caffeine.obsolete;

import java.util.Hashtable;

/**
 * A state is an object that perpetuates the wizard model
 * By combining itself with a panel, it lasts as long as it's panel lasts.
 * And a setFinished with true allows you to flow through the
 * the rest of the wizard states to fall to the implementation of
 * post processing.
 * 
 */

public abstract class AbstractWizState implements WizState 
{
    private boolean   gFinished   = false;

    private WizPanel  gWizPanel   = null;

    private Hashtable gHashtable  = new Hashtable();

    private WizDialog gWizDialog  = null;


    /**
     * This method needs to be implemented by Implementation Class.
     */
    protected abstract void setDefaultWizPanel();


    /**
     * Sets the panel this state configures: from setDefaultWizPanel, and when moving to another panel.
     */
    protected final void setWizPanel(WizPanel someWizPanel) 
    {
        gWizPanel = someWizPanel;
    }


    public final void setWizDialog(WizDialog someWizDialog) 
    {
        gWizDialog = someWizDialog;
    }


    /**
     * This method needs to be implemented by Implementation Class.
     */
    public abstract void    yourConfigureWizPanel();


    /* (non-Javadoc)
     * @see com.talrero.caffeine.obsolete.WizState#configureWizPanel()
     */
    @Override
	public final void configureWizPanel() 
    {
        // Order matters: the panel needs the dialog before setState, which calls back into it to
        // update the buttons.
        gWizPanel.setWizDialog(gWizDialog);
        yourConfigureWizPanel();
        // Runs after the subclass hook so the panel receives the parameters and state it
        // configured.
        gWizPanel.setState(this, gHashtable);
    }


    /**
     * This method needs to be implemented by Implementation Class.
     */
   @Override
   public abstract Object clone();


    /**
     * Default is hashtable's clone().
     */
    protected final Hashtable hashtableClone() {
        // Shallow copy: the table is new, but keys and values are shared with this state.
        return (Hashtable)gHashtable.clone();
    }


    /* (non-Javadoc)
     * @see com.talrero.caffeine.obsolete.WizState#setFinished(boolean)
     */
    @Override
	public final void setFinished(boolean someFinished) 
    {
        gFinished = someFinished;
    }


    public final boolean isFinished() {
        return gFinished;
    }


    /**
     * Hands the panel's params to the implementation, then either shows the next
     * panel or post-processes the results and closes the wizard.
     */
    public final void getWizPanelResults() 
    {
		Hashtable params = gWizPanel.getParams();
	
		// The subclass reads the results first and may call setFinished, which decides the branch
		// below.
		yourGetWizPanelResults(params);
	
		if (!gFinished) {
			configureWizPanel();
			// Pushes a fresh clone of the state with the panel, discarding any panels ahead of the
			// current position.
			gWizDialog.insertNewPanel(gWizPanel);
		} else {
			postProcessResults();
			gWizDialog.exitApplication();
		}
    }


    /**
     * This method needs to be implemented by Implementation Class.
     */
    public abstract void    yourGetWizPanelResults(Hashtable someParams);


    public final String getHashtableParam(String thisParam) {
        return getHashtableParam(gHashtable, thisParam);
    }


    private static String getHashtableParam(Hashtable someParams, 
                                            String    thisParam) {
        // Throws ClassCastException if the stored value is not a String; returns null for an
        // absent key.
        return (String)someParams.get(thisParam);
    }


    /* (non-Javadoc)
     * @see com.talrero.caffeine.obsolete.WizState#getWizPanel()
     */
    @Override
	public WizPanel getWizPanel() {
        return gWizPanel;
    }


} // AbstractWizState
