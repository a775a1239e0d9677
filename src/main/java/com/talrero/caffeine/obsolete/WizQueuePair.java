/*
 * Pairs a cloned WizState with the panel shown for it as one entry in WizDialog's history queue.
 */
package com.talrero.caffeine.obsolete;

public class WizQueuePair
{
    public WizState gWizState;
    public WizPanel gWizPanel;

    public WizQueuePair(WizState wizState, WizPanel wizPanel)
    {
        gWizState = wizState;
        gWizPanel = wizPanel;

    } // WizQueuePair

} // WizQueuePair
