package com.talrero.caffeine;

import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.action.DefaultActionList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * A type of top-level frame that implements the ActionCoordinator.ActionHandler interface.
 *
 */
public class DefaultFrame extends JFrame 
	implements ActionCoordinator.ActionHandler {

	/**
	 * A list of Actions associated with this view.
	 */
    private DefaultActionList defaultActionList = new DefaultActionList();
	/** 
	 * ActionCoordinator is responsible for arbitrating the Actions associated with the menus and toolbars of this frame.
	 */
	private ActionCoordinator actionCoordinator;

	/**
	 * Default constructor.
	 */
	public DefaultFrame() {
		// Both constructors share init so every frame gets the close handling and busy glass pane.
		init();
	}
	/**
	 * Parameterized constructor.
	 *
	 * @param name the frame's title
	 */
	public DefaultFrame( String name ) {
		super( name );
		init();
	}
	/**
	 * Initialize the frame.
	 *
	 */
	private void init() {
		actionCoordinator = new ActionCoordinator();
		// Closing is routed through attemptClose, so a subclass returning false keeps the window
		// open.
		setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				if( attemptClose() )
					dispose();
			}
			public void windowDeactivated( WindowEvent e ) {
				// Repainting on deactivation refreshes the window contents when focus leaves.
				e.getWindow().repaint();
			}
		} );

		initBusy();

	}
	/**
	 * Set the icon on this DefaultFrame.
	 *
	 * @param iconFileName the name of the image file.
	 */
	protected void setIcon( String iconFileName ) {
		try {
			// A missing icon file leaves the default icon; any load failure is ignored.
			if( new File( iconFileName ).exists() ) {
				Image image = this.getToolkit().getImage( iconFileName );
				if( image != null ) setIconImage( image );
			}
		}
		catch( Exception e ) { // do nothing, since we just don't have an icon
		}
	}
	protected boolean attemptClose() {
		return true;
	}
	/**
	 * Add code to quit the ApplicationMediator to the WindowClosing event.
	 *
	 */
	public void addAppCloser() {
		// Adds a second closing listener, so an accepted close both disposes the frame and quits
		// the mediator.
		addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				if( attemptClose() )
					ApplicationMediator.getInstance().quit( 0 );
			}
		} );
	}
	/**
	 * Sets the menu for this DefaultFrame.
	 *
	 * @param menuBar the menu for this DefaultFrame.
	 */
	public void setMenuBar( JMenuBar menuBar ) {
		this.setJMenuBar( menuBar );
	}

	/**
	 * Sets the content for this DefaultFrame that the view wants displayed.
	 *
	 * @param content the content for this DefaultFrame.
	 */
	public void setContent( Component content ) {
		// Each call adds to the center region, replacing what was shown there.
		getContentPane().add( content, BorderLayout.CENTER );
	}
	/**
	 * Return the instance of ActionCoordinator used to coordinate Menu and Toolbar actions.
	 *
	 * @return ActionCoordinator the instance of ActionCoordinator used to coordinate Menu and Toolbar actions.
	 */
	public ActionCoordinator getActionCoordinator() { return actionCoordinator; }

	//	ActionCoordinator.ActionHandler interface methods.
	/* (non-Javadoc)
	 * @see com.talrero.caffeine.action.ActionCoordinator$ActionHandler#registerActions(com.talrero.caffeine.action.ActionCoordinator)
	 */
	public void registerActions( ActionCoordinator coordinator ) {
		coordinator.register( getDefaultActionList() );
	}
	/* (non-Javadoc)
	 * @see com.talrero.caffeine.action.ActionCoordinator$ActionHandler#unregisterActions(com.talrero.caffeine.action.ActionCoordinator)
	 */
	public void unregisterActions( ActionCoordinator coordinator) {
		coordinator.unregister( getDefaultActionList() );
	}
	/* (non-Javadoc)
	 * @see com.talrero.caffeine.action.ActionCoordinator$ActionHandler#updateActionList()
	 */
	public void updateActionList() { }
	/**
	 * Tell the ActionCoordinator to update all ActionLists.
	 *
	 */
	public void updateAllActionLists() {
		ActionCoordinator.updateAllActionLists( this );
	}
	/**
	 * Center the DefaultFrame on the screen.
	 *
	 */
	public void center() {
		Dimension screenDimensions = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle myDimensions = this.getBounds();
		// A frame larger than the screen gets a negative origin.
		setLocation( ( screenDimensions.width - myDimensions.width ) / 2, ( screenDimensions.height - myDimensions.height ) / 2 );
	}
	/**
	 * Utility method to return the DefaultFrame that owns the indicated component or null if none.
	 *
	 * @param component the target Component.
	 * @return DefaultFrame the DefaultFrame that owns the indicated component or null if none.
	 */
	public static DefaultFrame getFrame( java.awt.Component component ) {
		// The search starts at the parent, so a DefaultFrame passed in is not returned itself.
		java.awt.Component parent = component.getParent();
		while( ( parent != null ) && !( parent instanceof DefaultFrame ) )
			parent = parent.getParent();
		return ( DefaultFrame ) parent;
	}
	/**
	 * Utility method to return the JFrame that owns the indicated component or null if none.
	 *
	 * @param component the target Component.
	 * @return JFrame the JFrame that owns the indicated component or null if none.
	 */
	public static JFrame getJFrame( java.awt.Component component ) {
		java.awt.Component parent = component.getParent();
		while( ( parent != null ) && !( parent instanceof JFrame ) )
			parent = parent.getParent();
		return ( JFrame ) parent;
	}
	public static void main( String [] args ) {
		ApplicationMediator app = ApplicationMediator.create();
		try {
			final DefaultFrame window = new DefaultFrame();
			JButton busyButton = new JButton( "Make Me Look Busy" );
			busyButton.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					// Demo task that keeps the frame busy for one second.
					window.runAndSetBusy( new Runnable() {
						public final void run() {
							try {
								Thread.sleep( 1000 );
							}
							catch( java.lang.InterruptedException excp ) {
							}
						}
					} );
				}
			} );
			window.getContentPane().add( busyButton );
			window.setTitle( "DefaultFrame" );
			window.setSize( 400, 400 );
			window.addAppCloser();
			window.show();
			app.run();
		}
		catch( Exception e ) {
			e.printStackTrace();
			app.quit( 0 );
		}
	}

	private int busyTimerCount = 0;
	private void initBusy() {
		Component glassPane = this.getGlassPane();
		// The visible glass pane shows the wait cursor and blocks input while busy.
		glassPane.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
		glassPane.addMouseListener( new java.awt.event.MouseAdapter() {
			public void mousePressed( MouseEvent e ) {
				// a mouse listener on the glass pane keeps clicks from reaching the components underneath
			}
		} );
	}
	/**
	 * Busy calls nest as a counter: the wait cursor is set on the first and cleared only when the
	 * count returns to zero, and extra false calls never drive it below zero.
	 */
	public synchronized void setBusy( boolean busy ) {
		if( busy ) {
			setBusyTimerCount( busyTimerCount + 1 );
			if( getBusyTimerCount() == 1 ) {
				setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			}
		}
		else {
			if( getBusyTimerCount() > 0 )
				setBusyTimerCount( busyTimerCount - 1 );
			if( getBusyTimerCount() == 0 ) {
				setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
			}
		}
		// The counter and glass pane are changed from whichever thread calls this, including the
		// worker thread of runAndSetBusy.
		getGlassPane().setVisible( isBusy() );
	}
	public final boolean isBusy() {
		return getBusyTimerCount() > 0;
	}
	public void runAndSetBusy( Runnable task ) {
		// The task runs on a new thread; finally ensures the busy count drops even if the task
		// throws.
		Thread thread = new Thread( task ) {
			public void run() {
				try {
					setBusy( true );
					super.run();
				}
				finally {
					setBusy( false );
				}
			}
		};
		thread.start();
	}
	/**
	 * Return the DefaultActionList.
	 */
	public DefaultActionList getDefaultActionList() { return defaultActionList; }

	protected int getBusyTimerCount() {
		return busyTimerCount;
	}
	protected void setBusyTimerCount( int busyTimerCount ) {
		this.busyTimerCount = busyTimerCount;
	}
}
