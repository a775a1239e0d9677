/*
 * Marks a tab when the mouse enters it by drawing a colored line along the tab's top edge. The
 * base listener decides when a new tab is entered and calls mouseOverActionPerformed; this class
 * grabs the tab's Graphics and the tab rectangle at that moment and queues the drawing for later.
 */
package com.talrero.caffeine.plaf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class TabbedPaneHighlighter extends TabbedPaneMouseOverListener
{
	public TabbedPaneHighlighter(CaffeineKunststoffTabbedPaneUI ui)
	{
		super(ui);
	} // ctor

	/*
	 *  (non-Javadoc)
	 * @see com.talrero.caffeine.plaf.TabbedPaneMouseOverListener#mouseOverActionPerformed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseOverActionPerformed(MouseEvent event)
	{
		// The Graphics and the rectangle are both taken now, when the event arrives, not when the
		// queued drawing runs.
		Graphics g = ((Component) event.getSource()).getGraphics();
		// invokeLater puts the drawing on the event dispatch thread after pending events.
		SwingUtilities.invokeLater(new TabHighlighter(g, getCurrentTabRect()));
	} // mouseOverActionPerformed

	private static class TabHighlighter implements Runnable
	{
		private final Graphics graphics;
		private final Rectangle tabRectangle;

		public TabHighlighter(Graphics graphics, Rectangle tabRectangle)
		{
			this.graphics = graphics;
			this.tabRectangle = tabRectangle;
		} // ctor

		/*
		 *  (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			graphics.setColor(Colors.TAB_HIGHLIGHT_TWO_LOWER_LINES_COLOR);
			// For a tab at x 10 with width 100, the line runs from x 12 to x 107 on the tab's top
			// row of pixels.
			graphics.drawLine(tabRectangle.x + 2, tabRectangle.y, tabRectangle.x + tabRectangle.width - 3, tabRectangle.y);
		} // run
	} // TabHighlighter
}
