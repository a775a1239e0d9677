package com.talrero.caffeine.menu;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A mouse listener that recognizes popup triggers on components and shows the
 * popup menu built from the spec of the corresponding
 * <code>PopupMenuInvoker</code>.
 */
public class PopupMenuGestureRecognizer implements MouseListener
{
	/**
	 * Static map keyed by the listened component; entries are never removed, so registered
	 * components stay referenced.
	 */
	private static Map componentsToInvokersMap = new HashMap();
	
	/**
	 * Adds this PopupMenuGestureRecognizer to <code>aMenuPopupInvoker
	 * 
	 * @param aMenuPopupInvoker
	 *            : The aMenuPopupInvoker to add the gesture recognizer to
	 */
	public static final void addListenerTo(PopupMenuInvoker aMenuPopupInvoker)
	{
		((JComponent) aMenuPopupInvoker).addMouseListener(getInstance());
	}

	/**
	 * Same as above, but handles the situation where invoker (aMenuPopupInvoker)
	 * and recognizer (componentToListenTo both, are not the same.
	 */
	public static final void addListenerTo(JComponent componentToListenTo, PopupMenuInvoker aMenuPopupInvoker)
	{
		// The shared singleton listens to every component, so one recognizer serves all of them.
		componentToListenTo.addMouseListener(getInstance());
		componentsToInvokersMap.put(componentToListenTo, aMenuPopupInvoker);
	}

	/**
	 * Removes this PopupMenuGestureRecognizer from <code>aMenuPopupInvoker
	 * 
	 * @param aMenuPopupInvoker
	 *            : The aMenuPopupInvoker to remove the gesture recognizer from
	 */
	public static final void removeListenerFrom(PopupMenuInvoker aMenuPopupInvoker)
	{
		((JComponent) aMenuPopupInvoker).removeMouseListener(getInstance());
	}

	public static PopupMenuSpec createMenuSpec()
	{
		return new DefaultPopupMenuSpec();
	}

	private static PopupMenuGestureRecognizer singleton = new PopupMenuGestureRecognizer();

	private static PopupMenuGestureRecognizer getInstance()
	{
		return singleton;
	}

	/**
	 * Singleton class.
	 */
	private PopupMenuGestureRecognizer()
	{
		/*
		 * Uses lightweight popups by default.
		 */
		JPopupMenu.setDefaultLightWeightPopupEnabled(true);
	}

	/**
	 * Determines what type of popupmenu is appropriate for the
	 * <code>MenuPopupInvoker</code>, reifies a <code>JPopupMenu</code> from a
	 * <code>PopupMenuSpec</code>, as havest from the
	 * <code>PopupMenuInvoker</code> and finally causes it to be shown.
	 */
	private static void popupTriggeredOn(Object source, Point location)
	{
		/*
		 * TODO: rework this stuff, there's too much hair here, it must be clean
		 * up because it's doing two things, first, finding out the invoker and
		 * secondly, actually doing all the work that it shouldn't really be
		 * doing. It should just be finding the invoker and the invokers popup
		 * spec and then handing all that stuff off to someone else who can spit
		 * out a popup dialog. I guess this is all part and parcel of the
		 * awkardness of the fact that a PopupMenuInvoker is not
		 * interchagable/syntactically equivalent w/ a JComponent
		 */
		final PopupMenuInvoker menuPopupInvoker;
		JComponent invoker;
		// A source that is not itself an invoker must have been registered with an invoker, or the
		// trigger is ignored.
		if(!(source instanceof PopupMenuInvoker))
		{
			PopupMenuInvoker realInvoker = (PopupMenuInvoker)componentsToInvokersMap.get(source);
			
			if(realInvoker == null)
				return;
			
			invoker = (JComponent)realInvoker;
			location = SwingUtilities.convertPoint((JComponent)source, location, invoker);
		}
		else 
			invoker = (JComponent)source;
		
		menuPopupInvoker = (PopupMenuInvoker) invoker;
		
		// Called before the spec is fetched, so the invoker can change its spec according to the
		// click location.
		menuPopupInvoker.preShowPopup(location);
		PopupMenuSpec popupSpec = menuPopupInvoker.getPopupMenuSpec();

		JPopupMenu popupMenu = createPopupMenuFrom(popupSpec, invoker);

		// With no spec, nothing is shown and postShowPopup is never called.
		if(popupMenu == null)
			return;
		// else, continue to prepare the popup

		popupMenu.setInvoker(invoker);

		// Converts to screen coordinates for setLocation, while show below takes invoker-relative
		// coordinates again.
		Point correctLocation = getCorrectLocationFor(invoker, location);
		popupMenu.setLocation(correctLocation);

		popupMenu.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				// Pairs with preShowPopup; fires once per hide of this popup instance.
				menuPopupInvoker.postShowPopup();
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
			}

			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});

		// let the invoker shift the popup horizontally; a point already converted from a
		// registered child needs no shift
		Point finalLocation = location;
		
		if (invoker instanceof AdjustsLocation && source == invoker)
		{
			AdjustsLocation locationAdjuster = (AdjustsLocation) invoker;
			finalLocation.x += locationAdjuster.getXAdjustment();
		}

		popupMenu.show(invoker, finalLocation.x, finalLocation.y);
	}

	private static Point getCorrectLocationFor(JComponent invoker, Point location)
	{
		if(invoker != null)
		{
			Point finalLocation = new Point();

			Point invokerOrigin = invoker.getLocationOnScreen();

			// Example: invoker at screen (100,200), click at (5,10) gives (105,210).
			finalLocation.x = invokerOrigin.x + location.x;
			finalLocation.y = invokerOrigin.y + location.y;
			
			return finalLocation;
		}
		else
			return location;
	}

	/**
	 * Creates a <code>JPopupMenu</code> from the menu spec retrieved form the
	 * <code>PopupMenuInvoker</code>
	 * 
	 * @returns The <code>JPopupMenu</code> reified, or null if the spec was not
	 *          retrievable
	 */
	private static JPopupMenu createPopupMenuFrom(PopupMenuSpec menuSpec, JComponent invoker)
	{
		if(menuSpec == null)
			return null;

		return (JPopupMenu) menuSpec.createPopupMenuFor(invoker);
	}

	/**
	 * @see MouseListener#mouseClicked(MouseEvent)
	 */
	public void mouseClicked(MouseEvent e)
	{
		// Popup triggers differ by platform (press on some, release on others), so all three
		// events are checked.
		checkForPopup(e);
	}

	public void mousePressed(MouseEvent e)
	{
		checkForPopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		checkForPopup(e);
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	private static void checkForPopup(MouseEvent aMouseEvent)
	{
		if(aMouseEvent.isPopupTrigger())
		{
			Object source = aMouseEvent.getSource();

			Point location = aMouseEvent.getPoint();

			// Only a source that is itself Scalable is scaled, not a registered invoker behind it.
			if(source instanceof PopupMenuInvoker.Scalable)
			{
				PopupMenuInvoker.Scalable scalableSource = (PopupMenuInvoker.Scalable) source;

				double scaleFactor = scalableSource.getScaleFactor();

				// The compound assignment truncates the scaled value back to an int, e.g. 7 times
				// 1.5 gives 10.
				location.x *= scaleFactor;
				location.y *= scaleFactor;
			}
			
			popupTriggeredOn(source, location);
		}
	}
}
