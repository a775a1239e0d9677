/*
 * A Windows-based Swing look and feel with its own ID and name, installed through the static
 * install method. It maps five component UI keys to this package's UI delegate classes and adds
 * key bindings, colors, borders and a divider size to the component defaults. Swing calls
 * initClassDefaults and initComponentDefaults while it builds the defaults table. Each method
 * calls the superclass first, so its own entries replace the inherited Windows values.
 */
package com.wm.ui.plaf;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/**
 * The webMethods Look and Feel class.
 */
public class WMLookAndFeel extends WindowsLookAndFeel
{

    /**
     * Installs the webMethods Look and Feel.
     */
    public static void install()
    {
        try
       	{
			// The instanceof check skips replacing the look and feel when this class is already
			// active, so repeated calls do nothing. The checked exception is rethrown as an
			// unchecked Error, so callers need no handler.
			if ( ! (UIManager.getLookAndFeel() instanceof WMLookAndFeel) )
           		UIManager.setLookAndFeel( new WMLookAndFeel() );
        }
        catch( UnsupportedLookAndFeelException ex )
        {
            throw new Error( ex.getMessage() );
        }
	}

	/**
	 * Returns <CODE>true</CODE> as this look and feel is for all systems.
	 */
	public boolean isSupportedLookAndFeel()
	{
		// UIManager.setLookAndFeel rejects a look and feel that reports itself unsupported, so
		// returning true keeps install from failing on non-Windows systems.
		return true;
	}

	/**
	 * Returns the recommended ID for this Look and Feel.
	 */
	public String getID()
	{
		return "webMethods";
	}

	/**
	 * Returns a short identifying name for this Look and Feel.
	 */
	public String getName()
	{
		return getID();
	}

	/**
	 * Returns a one-line description of this Look and Feel.
	 */
	public String getDescription()
	{
		return "webMethods Look and Feel";
	}

	protected void initClassDefaults( UIDefaults table )
	{
		final String webMethodsPackageName = "com.wm.ui.plaf.";
		
		// Super runs first so that the five puts below override the inherited Windows delegates
		// rather than being overwritten by them.
		super.initClassDefaults( table );
		
		// Values are fully qualified class names, which UIDefaults resolves and instantiates
		// through each class's static createUI method.
		table.put( "TreeUI", webMethodsPackageName + "WMTreeUI" );
		table.put( "SplitPaneUI", webMethodsPackageName + "WMSplitPaneUI" );
		table.put( "ToolTipUI", webMethodsPackageName + "WMToolTipUI" );
		table.put( "ComboBoxUI", webMethodsPackageName + "WMComboBoxUI" );
		table.put( "TreeTableUI", webMethodsPackageName + "WMTreeTableUI");
	}

	protected void initComponentDefaults( UIDefaults table )
	{
		// Super fills the table first; the table.get lookups below read color entries already
		// present, such as textText and control.
		super.initComponentDefaults( table );
		
		ColorUIResource lightGray = new ColorUIResource( Color.darkGray );
		
		// editors
		JTextComponent.KeyBinding[] editorBindings = makeKeyBindings( new Object[] {
				"control C", DefaultEditorKit.copyAction,
				"control V", DefaultEditorKit.pasteAction,
				"control X", DefaultEditorKit.cutAction,
				"COPY", DefaultEditorKit.copyAction,
				"PASTE", DefaultEditorKit.pasteAction,
				"CUT", DefaultEditorKit.cutAction,
				"control A", DefaultEditorKit.selectAllAction,
				"HOME", DefaultEditorKit.beginLineAction,
				"END", DefaultEditorKit.endLineAction,
				"shift HOME", DefaultEditorKit.selectionBeginLineAction,
				"shift END", DefaultEditorKit.selectionEndLineAction,
				"ENTER", JTextField.notifyAction
		} );
		
		// One border instance is shared by the list and table focus-cell entries.
		Border fcBorder = new BlankBorder();
		
		// Alternating key and value pairs for putDefaults; the same editor bindings array serves
		// both text and password fields, and ENTER maps to notifyAction so Enter fires the field's
		// action event.
		Object v[] = {
				"TextField.keyBindings", editorBindings,
				"PasswordField.keyBindings", editorBindings,
				"TitledEditor.titleColor", table.get( "textInactiveText" ),
				"Tree.selectionBorderColor", table.get( "textHighlight" ),
				"List.focusCellHighlightBorder", fcBorder,
				"Table.focusCellHighlightBorder", fcBorder,
				"SplitPane.dividerSize", new Integer(8),
				"ComboBox.disabledForeground", table.get( "textText" ),
				"TextField.inactiveForeground", table.get( "textText" ),
				"TextArea.inactiveForeground", table.get( "textText" ),
				"PasswordField.inactiveForeground", table.get( "textText" ),
				"TextPane.inactiveForeground", table.get( "textText" ),
				"TextField.inactiveBackground", table.get( "control" ),
				"TextArea.inactiveBackground", table.get( "control" ),
				"PasswordField.inactiveBackground", table.get( "control" ),
				"TextPane.inactiveBackground", table.get( "control" ),
				"Table.inactiveBackground", table.get( "control" ),
				"List.inactiveBackground", table.get( "control" ),
				"List.inactiveForeground", lightGray,
				"ClassLoader", WMLookAndFeel.class.getClassLoader()
		};
		
		// The ClassLoader entry tells UIDefaults which loader to use for the delegate class names
		// set in initClassDefaults.
		table.putDefaults( v );
	}

	/**
	 * Reports a two-pixel inset on every side but draws nothing, leaving a blank gap where a focus
	 * outline would be.
	 */
	public static class BlankBorder extends AbstractBorder 
	{
		public Insets getBorderInsets( Component c, Insets i )
		{
			return new Insets(2,2,2,2);
		}
	};
}
