/*
 * A multi-line text area that tracks whether its content was modified and enables its cut, copy,
 * paste and select-all actions to match the selection, the clipboard and whether it is editable.
 * Every constructor runs init, which makes the area its own document listener, adds a caret
 * listener, wraps the area in the scroll pane that callers lay out, and attaches the popup gesture
 * recognizer. Each document change sets the modified flag, passes it to enclosing panels and
 * refreshes all coordinated action lists. setText detaches both listeners while it replaces the
 * text.
 */
package com.talrero.caffeine.text;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.action.ActionKeys;
import com.talrero.caffeine.action.DefaultActionList;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.menu.PopupMenuGestureRecognizer;
import com.talrero.caffeine.menu.PopupMenuInvoker;
import com.talrero.caffeine.menu.PopupMenuSpec;
import com.talrero.caffeine.panel.DefaultPanel;
import com.talrero.caffeine.utils.Modifiable;
import com.talrero.caffeine.utils.NonLocalizableConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class CaffeineTextArea
extends JTextArea
implements DocumentListener, Modifiable, PopupMenuInvoker, ActionCoordinator.ActionHandler
{
	/**
	 * The width getMinimumSize always reports, whatever the superclass minimum width is.
	 */
	private static final int MINIMUM_WIDTH = 400;
	/**
	 * Created once in init; getComponentForLayout returns it so containers add the pane rather
	 * than the bare area.
	 */
	private JScrollPane gScrollPane;
	private boolean gModified;
	/**
	 * Must be initialized before gEditSelectAllAction further down, which passes this list to its
	 * constructor.
	 */
	private DefaultActionList gActions = new DefaultActionList();
	private CaretListener caretListener;

	public CaffeineTextArea()
	{
		super();
		init();
	}

	public CaffeineTextArea(Document doc)
	{
		super(doc);
		init();
	}

	public CaffeineTextArea(int rows, int columns)
	{
		super(rows, columns);
		init();
	}

	public CaffeineTextArea(String text)
	{
		super(text);
		init();
	}

	/** The init method initializes the JPanel. */
	private void init()
	{
		getDocument().addDocumentListener(this);
		JPanel aPanel = new JPanel();

		setBorder(NonLocalizableConstants.TEXTAREA_BORDER);
		aPanel.setBorder(UIManager.getBorder("TextArea.border"));
		aPanel.setLayout(new BorderLayout());
		aPanel.add(BorderLayout.CENTER, this);

		gScrollPane = new JScrollPane(this);

		addCaretListener(getCaretListener());

		PopupMenuGestureRecognizer.addListenerTo(this);
	}

	private CaretListener getCaretListener()
	{
		// Created once and cached, so setText removes the same listener object that init and
		// earlier calls added.
		if (caretListener == null)
		{
			caretListener = new CaretListener(){
				public void caretUpdate(CaretEvent e)
				{
					updateActionList();
				}
			};
		}

		return caretListener;
	}

	public void updateAllActionLists()
	{
		ActionCoordinator.updateAllActionLists(this);
	}

	public void updateActionList()
	{
		Action [] actions = getActions();
		// A selection from 3 to 7 gives true; a bare caret has start equal to end and gives false.
		boolean textIsSelected = getSelectionStart() != getSelectionEnd();
		// Any non-null clipboard contents count, whatever their data flavor.
		boolean clipboardHasText = 
			Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this) != null;
		boolean editingIsAllowed = isEditable();

		// Only the three clipboard actions are matched by name; every other editor kit action
		// keeps its current enabled state.
		for(int i = 0; i < actions.length; i++)
		{
			String actionName = (String)actions[i].getValue(Action.NAME);
			Action action = actions[i];

			if ("copy-to-clipboard".equals(actionName))
			{
				action.setEnabled(textIsSelected);
			}
			else if ("cut-to-clipboard".equals(actionName))				
			{
				action.setEnabled(textIsSelected && editingIsAllowed);
			}
			else if ("paste-from-clipboard".equals(actionName))				
			{
				action.setEnabled(clipboardHasText && editingIsAllowed);				
			}
		}

		// Select-all is enabled only when the text has at least one character.
		if (getDocument() != null)
		{
			gEditSelectAllAction.setEnabled(getText() != null && getText().length() > 0);
		}
		else
		{
			gEditSelectAllAction.setEnabled(false);			
		}
	}

	public void setText(String text)
	{
		// With the listeners detached, loading text does not fire insertUpdate or removeUpdate, so
		// the area is not marked modified and no caret updates refresh the actions.
		getDocument().removeDocumentListener(this);
      	removeCaretListener(getCaretListener());

		super.setText(text);

		//  Caret position needs to be reset to top after updating text.
		setCaretPosition(0);

		addCaretListener(getCaretListener());
		getDocument().addDocumentListener(this);
		// The new text may change the preferred size, so the layout is marked invalid.
		invalidate();
	}

	public boolean isShowing()
	{
		// Any JTabbedPane ancestor is enough, even when the tab holding the area is not the
		// selected one.
		JTabbedPane tabbedPaneParent =
			(JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, this);
		boolean tabbedPaneParentFound = tabbedPaneParent != null;
		if (tabbedPaneParentFound)
		{
			//  CaffeineTextArea may not have an actual parent yet,
			//  but is showing enough to our purposes.
			//  This is a kludge.
			return true;
		}
		return super.isShowing();
	}

	/** This is called with the layout is done to get the correct object for layout. */
	public JScrollPane getComponentForLayout()
	{
		return gScrollPane;
	}

	/**
	 * Insert, remove and attribute changes all mark the area modified.
	 */
	public void insertUpdate(DocumentEvent e)
	{
		setModified(true);
	}

	public void removeUpdate(DocumentEvent e)
	{
		setModified(true);
	}

	public void changedUpdate(DocumentEvent e)
	{
		setModified(true);
	}

	/**
	 * Also called with true from every document callback, so each edit triggers a refresh of all
	 * action lists.
	 */
	public void setModified(boolean isModified)
	{
		gModified = isModified;
		DefaultPanel.deepSetModified(this, isModified);
		updateAllActionLists();
	}
	public boolean isModified()
	{
		return gModified;
	}

	public void preShowPopup(Point clickLoc)
	{
		requestFocus();
	}

	public void postShowPopup()
	{
	}

	public PopupMenuSpec getPopupMenuSpec()
	{
		// The command names match those updateActionList enables and disables.
		PopupMenuSpec specReturn = PopupMenuGestureRecognizer.createMenuSpec();

		specReturn.add(CaffeineStrings.EDIT_CUT, "cut-to-clipboard", Icons.ICON_CUT);
		specReturn.add(CaffeineStrings.EDIT_COPY, "copy-to-clipboard", Icons.ICON_COPY);
		specReturn.add(CaffeineStrings.EDIT_PASTE, "paste-from-clipboard", Icons.ICON_PASTE);

		return specReturn;
	}

	/**
	 * Patch for minimum size of CaffeineTextArea
	 */
	public Dimension getMinimumSize()
	{
		// Keeps the superclass minimum height but fixes the width, so a minimum of 40 by 120
		// becomes 400 by 120.
		Dimension d = super.getMinimumSize();
		int width = MINIMUM_WIDTH;
		int height = d.height;

		return new Dimension(width, height);
	}

	/*
	 * From ActionCoordinator.ActionHandler
	 * @see com.talrero.caffeine.action.ActionCoordinator#registerActions
	 */
	public void registerActions (ActionCoordinator someActions)
	{
		// unregisterActions passes the same list, handler and 0 to undo this registration.
		someActions.register(gActions, this, 0);
	}
	
	/*
	 * From ActionCoordinator.ActionHandler
	 * @see com.talrero.caffeine.action.ActionCoordinator#unregisterActions
	 */
	public void unregisterActions (ActionCoordinator someActions)
	{
		someActions.unregister(gActions, this, 0);
	}

	private ActionKeys gEditSelectAllAction
			= new ActionKeys(gActions, "select-all")
		{
			public void actionPerformed(ActionEvent evt)
			{
				selectAll();
			}
	};

	/*****/
	/*
	 * START TEST METHODS
	 */
	/*****/

	public static void main(String[] args)
	{
	    // The mediator is created before any component is built. The area's scroll pane goes on
	    // the second tab, so isShowing takes its tabbed-pane branch.
	    ApplicationMediator.create();
		ApplicationMediator.getInstance().setProductionBuild(false);

		String longString =
			"Text area that is very very very very very very very very " +
			"very very very very very very very very long.";

		JFrame f = new JFrame("Test CaffeineTextArea");
		CaffeineTextArea textArea = new CaffeineTextArea();
		textArea.setFont(new Font("Monospaced", Font.BOLD, 20));

		JTabbedPane b = new JTabbedPane();
		b.add("First", new JPanel());
		b.add("Second", textArea.getComponentForLayout());
		f.getContentPane().add(BorderLayout.CENTER, b);
		f.pack();
		f.setSize(400, 500);

		f.show();
		textArea.setText(longString);
	}

	/*****/
	/*
	 * END TEST METHODS
	 */
	/*****/
}
