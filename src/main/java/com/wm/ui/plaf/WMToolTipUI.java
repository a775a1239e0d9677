/*
 * One tooltip UI shared by all tooltips; when a tooltip is removed, the component it belongs to is
 * repainted.
 */
package com.wm.ui.plaf;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class WMToolTipUI extends BasicToolTipUI
{
	static WMToolTipUI sharedInstance = new WMToolTipUI();
	
	protected WMToolTipUI()
	{
	}
	
	public static ComponentUI createUI( JComponent c )
	{
		// The same instance goes to every tooltip, so it must keep no per-component state.
		return sharedInstance;
	}
	public void uninstallUI( JComponent c )
	{
		super.uninstallUI(c);
		if( c != null && c instanceof JToolTip )
		{
			JToolTip tip = (JToolTip) c;
			if( tip.getComponent() == null ) 
				return;
			
			tip.getComponent().repaint();
		}
	}
};
