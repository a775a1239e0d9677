/*
 * Runs a multi-page wizard in a dialog, framing the current WizState's panel in a PortraitPanel
 * above a fixed button row. Each page shown through insertNewPanel pushes a clone of the state
 * with that panel onto a WizQueue, so Previous and Next can step through earlier pages by
 * restoring the queued state. Otherwise Next asks the state for results, which either inserts the
 * next page or post-processes and closes the dialog; Finish marks the state finished first.
 */
package com.talrero.caffeine.obsolete;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineStrings;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.im.InputContext;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class WizDialog extends JDialog
{
    private WizState    gWizState;
    private WizQueue    gWizQueue;
    private JButton     gCancelButton;
    private JButton     gPreviousButton;
    private JButton     gNextButton;
    private JButton     gFinishButton;
    private JButton     gHelpButton;
    private JPanel      gButtonPanel;
    private PortraitPanel gPortraitPanel;
    private int         gButtonsWidth;

    /**
     * Shared by every dialog: the page frame sits centred in row 0, and the buttons sit in row 1,
     * anchored bottom right with 15 pixels above.
     */
    private static GridBagConstraints gPanelGBC  = new GridBagConstraints();
    private static GridBagConstraints gButtonGBC;

    static 
    {
	gPanelGBC.gridx = 0;
	gPanelGBC.gridy = 0;
	gPanelGBC.gridwidth = 1;
	gPanelGBC.anchor = GridBagConstraints.CENTER;
	gPanelGBC.fill = GridBagConstraints.NONE;
	gPanelGBC.insets = new Insets(1, 5, 0, 5);
	gPanelGBC.weightx = 0.0;
	gPanelGBC.weighty = 0.0;

	gButtonGBC = new GridBagConstraints();
	gButtonGBC.gridx = 0;
	gButtonGBC.gridy = 1;
	gButtonGBC.gridwidth = 1;
	gButtonGBC.anchor = GridBagConstraints.SOUTHEAST;
	gButtonGBC.fill = GridBagConstraints.NONE;
	gButtonGBC.insets = new Insets(15, 5, 0, 5);
	gButtonGBC.weightx = 0.0;
	gButtonGBC.weighty = 0.0;
    }

    /**
     * The buttons are built first so their width is known, and the state gets this dialog before
     * configureWizPanel, which hands it to the panel whose setState calls updateButtons.
     */
    private void init() 
    {
	gWizQueue = new WizQueue();

	createButtonPanel();

	GridBagLayout layout = new GridBagLayout();

	getContentPane().setLayout(layout);

	WizPanel wizPanel = gWizState.getWizPanel();

	gPortraitPanel = new PortraitPanel(wizPanel, gButtonsWidth);

	/////////////////////////////////////////////////////
	// You must set the WizDialog in the WizState
	// because, when using the clone,
	// base wiz state classes need to reference it.
	// this is a coupling between state and dialog;
	// since the dialog is the main thru mechanism that takes care
	// of clone-queue considerations.
	//
	gWizState.setWizDialog(this);
	//
	/////////////////////////////////////////////////////

	gWizState.configureWizPanel();

	// Pushes the first clone into the empty queue at position 0, so Previous starts disabled.
	insertNewPanel(wizPanel);

	gNextButton.addActionListener  (new NextListener  ());
	gFinishButton.addActionListener(new FinishListener());
	gCancelButton.addActionListener(new exitAppListener());
	gPreviousButton.addActionListener(new PreviousListener());

	// Overrides the Finish setting that updateButtons made during configureWizPanel with the
	// panel's own finish flag.
	gFinishButton.setEnabled(wizPanel.isFinish());

	setPrevious(false);
    }

    @Override
    public InputContext getInputContext()
    {
        InputContext ic = super.getInputContext();
        if ( ApplicationMediator.getInstance().getParentForDialog() != null )
        {
        ic = ApplicationMediator.getInstance().getParentForDialog().getInputContext();
        }
        
        return ic;
    }
    
    private void insertPanel(WizPanel newPanel) 
    {
	// A fresh PortraitPanel wraps each new page, so the pane is cleared and the shared button
	// panel is added again beneath it.
	getContentPane().removeAll();

	GridBagLayout layout = new GridBagLayout();
	getContentPane().setLayout(layout);

	gPortraitPanel = new PortraitPanel(newPanel, gButtonsWidth);
	layout.setConstraints(gPortraitPanel, gPanelGBC);
	getContentPane().add(gPortraitPanel);

	layout.setConstraints(gButtonPanel, gButtonGBC);
	getContentPane().add(gButtonPanel);

	doLayout();

	autoSize();

	// At queue position 0 Previous is disabled; from the second page on it is enabled.
	setPrevious(gWizQueue.canMovePrevious());

	invalidate();
	gPortraitPanel.revalidate();
	repaint();
    }

    /**
     * The queued entry is a clone, a separate object from the live state that goes on to build
     * later pages.
     */
    public void insertNewPanel(WizPanel newPanel) 
    {
	/////////////////////////////////////////////////////////////////
	// Clone the wizState before adding it to the queue.
	//
	gWizQueue.pushNext(new WizQueuePair((WizState)gWizState.clone(), newPanel));
	//
	/////////////////////////////////////////////////////////////////

	insertPanel(newPanel);
    }

    private void setPrevious(boolean previous) 
    {
	gPreviousButton.setEnabled(previous);
    }

    private void createButtonPanel() 
    {
	gCancelButton   = new JButton(CaffeineStrings.BUTTON_CANCEL);
	gPreviousButton = new JButton(CaffeineStrings.BUTTON_PREVIOUS);
	gNextButton     = new JButton(CaffeineStrings.NEXT_LABEL);
	gFinishButton   = new JButton(CaffeineStrings.BUTTON_FINISH);
	gHelpButton     = new JButton(CaffeineStrings.BUTTON_HELP);

	gButtonPanel = new JPanel();
	FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT, 5, 5);
	gButtonPanel.setLayout(flowLayout);

	gButtonPanel.add(gCancelButton);
	gButtonPanel.add(gPreviousButton);
	gButtonPanel.add(gNextButton);
	gButtonPanel.add(gFinishButton);
	gButtonPanel.add(gHelpButton);

	// The row's preferred width becomes the minimum width of every PortraitPanel, so a page is
	// never narrower than its buttons.
	Dimension buttonDims = flowLayout.preferredLayoutSize(gButtonPanel);

	gButtonsWidth = buttonDims.width;
    }

    private void autoSize() 
    {
	autoSize(getContentPane());
    }

    public void updateButtons(boolean advance, boolean finish, boolean lastPanel) 
    {
	// With no advance both buttons are disabled. A page that is neither finish nor last allows
	// only Next, a last page allows only Finish even when finish is false, and a finish page that
	// is not last allows both.
	if (!advance) 
	{
		gNextButton.setEnabled(false);
		gFinishButton.setEnabled(false);
	} 
	else if (!finish && !lastPanel) 
	{
		gNextButton.setEnabled(true);
		gFinishButton.setEnabled(false);
	} 
	else if (lastPanel) 
	{
		gNextButton.setEnabled(false);
		gFinishButton.setEnabled(true);
	}
	else 
	{
		gNextButton.setEnabled(true);
		gFinishButton.setEnabled(true);
	}
    }

    private void autoSize(Container pane) 
    {
	Dimension dims = pane.getPreferredSize();
	// Adds a margin, so content with a preferred size of 400 by 300 gives a 440 by 360 dialog.
	dims.width += 40;
	dims.height += 60;

	setSize(dims);
    }

    protected static class PortraitPanel extends JPanel
    {
	private PortraitPanel(WizPanel innerPanel, int buttonsWidth) 
	{
	    super();

	    setLayout(new FlowLayout(FlowLayout.CENTER, 20, 20));

	    // Each WizPanel must be a JPanel, as AbstractWizPanel is; any other implementation throws
	    // ClassCastException here.
	    add((JPanel)innerPanel);

	    Dimension dims = getPreferredSize();
	    setPreferredSize(new Dimension(Math.max(buttonsWidth, dims.width), dims.height));
	}

	@Override
	public void paint(Graphics g)
	{
	    super.paint(g);

	    int width  = getWidth();
	    int height = getHeight();

	    g.drawRect(0, 0, getWidth()-1, getHeight()-1);
	    g.drawRect(1, 1, getWidth()-3, getHeight()-3);
	}
    }

    private class exitAppListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e)
	{
	    exitApplication();
	}
    }

    void exitApplication() 
    {
	setVisible(false);
	dispose();
    }

    private class NextListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e) 
	{
		WizPanel wizPanel = gWizState.getWizPanel();

		// After Previous has marked a page, Next shows the queued following page with its state;
		// otherwise the live state processes the page's params.
		if (wizPanel.isDefinitelyNoChange() && gWizQueue.canMoveNext()) 
		{
			WizQueuePair wizQueuePair = gWizQueue.moveToNext();

			insertPanel(wizQueuePair.gWizPanel);
			// Don't clone the wizstate, just get a reference.
			//
			gWizState = wizQueuePair.gWizState;
			updateButtons(wizQueuePair.gWizPanel.isAdvance(), wizQueuePair.gWizPanel.isFinish(), wizQueuePair.gWizPanel.isLast());
	    	} 
		else 
		{
			gWizState.getWizPanelResults();
	    	}
	}
    }

    private class PreviousListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e) 
	{
		WizQueuePair wizQueuePair = gWizQueue.moveToPrevious();

	    	insertPanel(wizQueuePair.gWizPanel);
	    	// The mark lets a later Next replay the queued page after this one rather than rebuild
	    	// it.
	    	wizQueuePair.gWizPanel.setDefinitelyNoChange(true);

	    	// Don't clone the wizstate, just get a reference.
	    	//
		gWizState = wizQueuePair.gWizState;

	    	setPrevious(gWizQueue.canMovePrevious());
	    	updateButtons(wizQueuePair.gWizPanel.isAdvance(), wizQueuePair.gWizPanel.isFinish(), wizQueuePair.gWizPanel.isLast());
	}
    }

    private class FinishListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e)
	{
	    // Setting finished first makes getWizPanelResults post-process and close the dialog
	    // instead of showing another page.
	    gWizState.setFinished(true);
	    gWizState.getWizPanelResults();
	}
    }
}
