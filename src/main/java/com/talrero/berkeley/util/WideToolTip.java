/*
 * Shows the full text of a table cell in a small window when the text is wider than the cell.
 * setupWideTableTips attaches a TableTipHandler to a table. Each time the mouse moves into a new
 * cell, the handler asks getTableToolTip for a Tip, which holds the text and a table-relative
 * location. It converts that location to screen coordinates and shows the window until the
 * ToolTipManager dismiss delay runs out. The tip window is built lazily on the first mouse event
 * and is hidden again on drags, frame deactivation, cell changes, timer expiry or mouse presses on
 * the tip itself.
 */
package com.talrero.berkeley.util;

import com.talrero.berkeley.beans.JTreeTable;
import com.talrero.berkeley.beans.TreeTableDispatchRenderer;
import com.talrero.berkeley.editors.TimeoutChooserPanel;
import com.wm.data.IData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableCellRenderer;

/**
 * WideToolTip - if the table cell contains an object that is too large for display, wide tooltip function produces the box that shows the cell's contents.
 */

public class WideToolTip {
	static Set _typesWithToStringMethod = new HashSet();
	static Integer _existFlag = new Integer( 0 );
	// simple structure for tip text and location
	public static class Tip {
		public String text;
		/**
		 * Relative to the table, not the screen; mouseMoved converts it before placing the window.
		 */
		public Point location;
	}

	/**
	 * Static and reset to 0 on every getTableToolTip call, so it subtracts nothing from the room
	 * available for the text.
	 */
	private static int firstIndent;
	/**
	 * Pixels of indent per tree level; with a depth of 2, raised to 3 below, the text is taken to
	 * start 18 pixels into the cell.
	 */
	private static final int rowIndent = 6;
	private static final int yOffset = 1;

	/**
	 * Returns null unless the cell under the mouse holds a value whose text is wider than the room
	 * left in the cell.
	 */
	public static WideToolTip.Tip getTableToolTip( JTable table, MouseEvent event ) {
		int row = table.rowAtPoint( event.getPoint() );
		int col = table.columnAtPoint( event.getPoint() );

		Object val = null;
		// A point outside the rows or columns gives -1, which makes getValueAt throw, so the
		// exception means no tip.
		try {
			val = table.getValueAt( row, col );
		} catch( Exception e ) { return null; }

		// no tip for IData values
		if( val instanceof IData )
			return null;

		TableCellRenderer renderer = table.getCellRenderer( row, col );

		int depth = 0; // indent for TreeTables with extra space.

		// For dispatch renderers the text shown comes from the rendered combo box or timeout
		// panel, not from the raw cell value.
		if( renderer instanceof TreeTableDispatchRenderer ) {
			Component tableCellRendererComponent = renderer.getTableCellRendererComponent( table, val, false, false, row, col );
			if( tableCellRendererComponent instanceof JComboBox ) {
				val = ( ( JComboBox ) tableCellRendererComponent ).getSelectedItem();
			}
			else if( tableCellRendererComponent instanceof TimeoutChooserPanel ) {
				val = ( ( TimeoutChooserPanel ) tableCellRendererComponent ).getDisplayString();
			}
		}
		else if( renderer instanceof JTreeTable.TreeTableCellRenderer ) {
			depth = ( ( JTreeTable.TreeTableCellRenderer ) renderer ).getDepthAtRow( row );
		}

		if( val != null ) {
			// skip objects whose toString() is only the one inherited
			// from Object or Component, as it shows no useful text.

			try {
				// getMethod finds toString on every class; its declaring class tells whether
				// anything below Object or Component overrides it.
				Method meth = val.getClass().getMethod( "toString", ( Class[] ) null );
				if( meth.getDeclaringClass() == java.lang.Object.class
						|| meth.getDeclaringClass() == java.awt.Component.class ) {
					return null;
				}
			}
			catch( Exception e ) {
				e.printStackTrace();
			} // just proceed

			String text = val.toString();
			FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics( table.getFont() );
			int cellValWidth = SwingUtilities.computeStringWidth( fm, text ); // width of the text
			Rectangle cellRect = table.getCellRect( row, col, false ); // full cell width.
			if( depth > 0 ) {
				depth += 1;
			}

			firstIndent = 0;

			// Example: cell width 100 and depth 2 raised to 3 leave 100 - 0 - 18 = 82 pixels of
			// room, so text 90 pixels wide gets a tip and text 80 wide does not.
			if( cellValWidth > ( cellRect.width - firstIndent - rowIndent * depth ) ) {
				WideToolTip.Tip tip = new WideToolTip.Tip();
				tip.text = text;

				// The screen position of the text's right end decides whether the tip must move
				// left to stay on screen.
				Point endPoint = new Point( cellRect.x + cellValWidth, cellRect.y + yOffset ); // right end of the text
				SwingUtilities.convertPointToScreen( endPoint, table );
				Toolkit t = Toolkit.getDefaultToolkit();
				Dimension d = t.getScreenSize(); // max value for x coordinate
				int leftAdjustment = 0;
				// Example: an end at x 1300 on a screen 1280 wide gives leftAdjustment 20, moving
				// the tip 20 pixels left.
				if( endPoint.x > d.width ) { // in case the tip would go off the right side of the screen
					leftAdjustment = endPoint.x - d.width;
				}

				// The tip starts where the indented text starts, so it lies over the cut-off cell
				// text.
				tip.location = new Point( cellRect.x + rowIndent * depth - leftAdjustment, cellRect.y + yOffset );
				return tip;
			}
			else return null;
		}
		else return null;
	}

	public static void setupWideTableTips( JTable table ) {
		new TableTipHandler( table );
	}

	static class TableTipHandler extends WindowAdapter implements MouseMotionListener {
		Window _tipWindow;
		JLabel _tip;
		int _lastRow, _lastCol;
		Timer _shutoffTimer;
		boolean _active;
		JTable _table;

		/**
		 * The frame listener is added here only if the table is already inside a Frame; init
		 * registers it again once the tip window is built.
		 */
		public TableTipHandler( JTable table ) {
			_table = table;
			// figure out how long we should leave the tip up
			int delay = ToolTipManager.sharedInstance().getDismissDelay();

			// One-shot timer that hides the tip after the dismiss delay; mouseMoved stops it on
			// each cell change and restarts it for each new tip.
			_shutoffTimer = new Timer( delay, new ActionListener() {
				public void actionPerformed( ActionEvent event ) {
					_tipWindow.setVisible( false );
				}
			} );
			_shutoffTimer.setRepeats( false );

			_table.addMouseMotionListener( this );

			Frame f = ( Frame ) SwingUtilities.getAncestorOfClass( Frame.class, _table );
			if( f != null )
				f.addWindowListener( this );
		}

		/**
		 * Builds the tip window on the first mouse event, using the table's Frame as owner; later
		 * calls do nothing because _tipWindow is then set.
		 */
		void init() {
			if( _tipWindow == null ) {
				Frame f = ( Frame ) SwingUtilities.getAncestorOfClass( Frame.class, _table );
				f.removeWindowListener( this ); // don't accumulate multiple listeners
				f.addWindowListener( this );

				_active = true;
				_tipWindow = new Window( f );

				_tip = new JLabel();
				_tip.setBorder( BorderFactory.createLineBorder( Color.black ) );

				// Any click, press, release or drag on the tip hides it.
				MouseInputAdapter mouseEventDispatch = new MouseInputAdapter() {
					void dispatchMouseEvent( MouseEvent e ) {
						_tipWindow.setVisible( false );
					}

					public void mouseClicked( MouseEvent e ) {
						dispatchMouseEvent( e );
					}

					public void mouseDragged( MouseEvent e ) {
						dispatchMouseEvent( e );
					}

					public void mousePressed( MouseEvent e ) {
						dispatchMouseEvent( e );
					}

					public void mouseReleased( MouseEvent e ) {
						dispatchMouseEvent( e );
					}
				};

				_tip.addMouseListener( mouseEventDispatch );
				_tip.addMouseMotionListener( mouseEventDispatch );

				_tip.setForeground( UIManager.getColor( "ToolTip.foreground" ) );
				_tipWindow.setBackground( UIManager.getColor( "ToolTip.background" ) );
				_tip.setFont( _table.getFont() );
				_tipWindow.add( _tip, BorderLayout.CENTER );
				_tipWindow.pack();
			}
		}

		public void windowActivated( WindowEvent event ) {
			_active = true;
		}

		/**
		 * While the frame is inactive, mouseMoved hides the tip instead of showing one.
		 */
		public void windowDeactivated( WindowEvent event ) {
			_active = false;
			if( _tipWindow != null )
				_tipWindow.setVisible( false );
		}

		public void mouseDragged( MouseEvent event ) {
			init();
			_tipWindow.setVisible( false );
		}

		/**
		 * Work is done only when the pointer enters a different cell; moves within one cell leave
		 * the tip and its timer as they are.
		 */
		public void mouseMoved( MouseEvent event ) {
			init();

			if( !_active ) {
				_tipWindow.setVisible( false );
				return;
			}

			int row = _table.rowAtPoint( event.getPoint() );
			int col = _table.columnAtPoint( event.getPoint() );

			if( row != _lastRow || col != _lastCol ) {
				_tipWindow.setVisible( false );
				_shutoffTimer.stop();
				WideToolTip.Tip wideTip = getTableToolTip( _table, event );
				if( wideTip != null ) {
					// set tip location relative to the table (and thus screen)
					_tip.setText( wideTip.text );
					// Packing after setText sizes the window to the new text.
					_tipWindow.pack();
					Point p = wideTip.location;
					SwingUtilities.convertPointToScreen( p, _table );
					_tipWindow.setLocation( p );

					_tipWindow.setVisible( true );
					_shutoffTimer.start();
				}

				// Recorded even when no tip was shown, so further moves inside that cell do not
				// recompute it.
				_lastRow = row;
				_lastCol = col;
			}
		}
	}
}
