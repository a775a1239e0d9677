package com.talrero.caffeine.plaf;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class CaffeineToolTipUI extends BasicToolTipUI {
	/**
	 * A single UI instance is shared by every tooltip, so this class must keep no state for each
	 * tooltip.
	 */
	private static CaffeineToolTipUI sharedInstance = new CaffeineToolTipUI();
	
	private CaffeineToolTipUI() {
		super();
	}// CaffeineToolTipUI
	
	/**
	 * createUI
	 * 
	 * @return the shared instance
	 */
	public static ComponentUI createUI()
	{
		return sharedInstance;
	}// createUI
	
	/**
	 * createUI
	 * 
	 * @param c
	 *            the component the UI is created for
	 * @return the shared instance
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return sharedInstance;
	}// createUI
	
	/**
	 * uninstallUI
	 * 
	 * @param c
	 *            the component the UI is removed from
	 */
	public void uninstallUI(JComponent c) {
		// Super runs first so the tooltip is fully removed before its owner repaints over the area
		// it covered.
		super.uninstallUI(c);
		
		if (c != null) {
			if(c instanceof JToolTip){
				// Repaint the component the tooltip belongs to
				// so the area under the tooltip is redrawn
				JToolTip toolTip = (JToolTip) c;
				// A tooltip that has no owner component is skipped, because there is nothing to
				// repaint.
				if(toolTip.getComponent() == null)
					return;					
				toolTip.getComponent().repaint();
				
			} // if JToolTip
			
		} // if componenet
		
		
	}// uninstallUI
	
}
