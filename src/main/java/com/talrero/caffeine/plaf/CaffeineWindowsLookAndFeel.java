/*
 * Installs a Windows look and feel variant that swaps several UI delegates for classes in this
 * package and overrides a set of component defaults. install() makes it the current look and feel
 * unless it already is. initialize() may change a system property before handing over to the
 * parent. Both init methods call the parent first and then overwrite its entries, so the values
 * set here take priority.
 */
package com.talrero.caffeine.plaf;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.JTextComponent;

public class CaffeineWindowsLookAndFeel extends WindowsLookAndFeel
{
	/**
	 * Runs once when the class loads, before any instance exists, and sets the button mnemonic
	 * flag straight in UIManager's defaults.
	 */
	static
	{
		/* Display mnemonic for buttons */
		UIManager.put("Button.showMnemonics", Boolean.TRUE);
	}

	public static void install()
	{
		try
		{
			// The instanceof check makes repeated install() calls do nothing once this look and
			// feel is active.
			if (!(UIManager.getLookAndFeel() instanceof CaffeineWindowsLookAndFeel))
				UIManager.setLookAndFeel(new CaffeineWindowsLookAndFeel());
		}
		catch (UnsupportedLookAndFeelException ex)
		{
			// The checked exception becomes an Error that keeps only its message text.
			throw new Error(ex.getMessage());
		}
	}

	@Override
	public void initialize()
	{
		// Report an older Windows version when not running natively.
		if (!isNativeLookAndFeel())
		{
			// This changes a JVM-wide property, so every later reader of "os.version" in the
			// process sees "4.0". It is set before super.initialize() so the value is already in
			// place while that runs.
			System.setProperty("os.version", "4.0"); 
		}
		super.initialize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.plaf.basic.BasicLookAndFeel#isSupportedLookAndFeel()
	 */
	@Override
	public boolean isSupportedLookAndFeel()
	{
		// Returning true lets UIManager.setLookAndFeel accept this class on any platform.
		return true;
	}

	@Override
	public String getID()
	{
		return "webMethods";
	}

	@Override
	public String getName()
	{
		// Name and ID are the same string.
		return getID();
	}

	@Override
	public String getDescription()
	{
		return "webMethods Windows Look and Feel";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sun.java.swing.plaf.windows.WindowsLookAndFeel#initClassDefaults(javax.swing.UIDefaults)
	 */
	@Override
	protected void initClassDefaults(UIDefaults table)
	{
		final String webMethodsPackageName = "com.talrero.caffeine.plaf.";

		// The parent table is filled first so the puts below replace its delegate class names for
		// these keys.
		super.initClassDefaults(table);
		table.put("TreeUI", webMethodsPackageName + "CaffeineTreeUI");
		table.put("SplitPaneUI", webMethodsPackageName + "CaffeineSplitPaneUI");
		table.put("ToolTipUI", webMethodsPackageName + "CaffeineToolTipUI");
		table.put("ComboBoxUI", webMethodsPackageName + "CaffeineComboBoxUI");
		table.put("TreeTableUI", webMethodsPackageName + "CaffeineTreeTableUI");
		
		// This delegate lives in the hack subpackage, so its full name is written out instead of
		// using the package prefix.
		table.put("TabbedPaneUI", "com.talrero.caffeine.plaf.hack.CaffeineBasicTabbedPaneUI");
		
	} // initClassDefaults

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sun.java.swing.plaf.windows.WindowsLookAndFeel#initComponentDefaults(javax.swing.UIDefaults)
	 */
	@Override
	protected void initComponentDefaults(UIDefaults table)
	{
		super.initComponentDefaults(table);
		ColorUIResource greyNotSelectedForegroundColor = new ColorUIResource(Color.darkGray);
		// makeKeyBindings reads alternating key-stroke/action-name pairs, so the array must have
		// an even length. The one resulting array is shared by text and password fields.
		JTextComponent.KeyBinding copyClipboard[] = makeKeyBindings(new Object[]
		{ "control C", "copy-to-clipboard", "control V", "paste-from-clipboard", "control X", "cut-to-clipboard",
				"COPY", "copy-to-clipboard", "PASTE", "paste-from-clipboard", "CUT", "cut-to-clipboard", "control A",
				"select-all", "HOME", "caret-begin-line", "END", "caret-end-line", "shift HOME",
				"selection-begin-line", "shift END", "selection-end-line", "ENTER", "notify-field-accept" });
		// Shared by lists and tables, so focused cells there get 2 px of padding on each side.
		Border focusCellHighlightBorder = new BlankBorder();
		// The negative left inset moves menu and menu item content 15 px to the left.
		BorderUIResource listCellBorder = new BorderUIResource(new EmptyBorder(2, -15, 2, 0));
		// Keys and values alternate. The table.get calls run after super filled the table, so they
		// copy the parent's colors.
		Object dock[] =
		{ "TextField.keyBindings", copyClipboard, "PasswordField.keyBindings", copyClipboard,
				"TitledEditor.titleColor", table.get("textInactiveText"), "Tree.selectionBorderColor",
				table.get("textHighlight"), "List.focusCellHighlightBorder", focusCellHighlightBorder,
				"Table.focusCellHighlightBorder", focusCellHighlightBorder, "SplitPane.dividerSize", new Integer(8),
				"ComboBox.disabledForeground", table.get("textText"), "TextField.inactiveForeground",
				table.get("textText"), "TextArea.inactiveForeground", table.get("textText"),
				"PasswordField.inactiveForeground", table.get("textText"), "TextPane.inactiveForeground",
				table.get("textText"), "TextField.inactiveBackground", table.get("control"),
				"TextArea.inactiveBackground", table.get("control"), "PasswordField.inactiveBackground",
				table.get("control"), "TextPane.inactiveBackground", table.get("control"), "Table.inactiveBackground",
				table.get("control"), "MenuItem.border", listCellBorder, "Menu.border", listCellBorder,
				"List.inactiveBackground", table.get("control"), "List.inactiveForeground",
				greyNotSelectedForegroundColor, "ClassLoader", CaffeineWindowsLookAndFeel.class.getClassLoader() };
		// Entries with keys that already exist are replaced by these values.
		table.putDefaults(dock);
	} // initComponentDefaults

	// ============================================================
	// Inner class BlankBorder
	// ============================================================
	private static class BlankBorder extends AbstractBorder
	{
		@Override
		public Insets getBorderInsets(Component c, Insets insets)
		{
			// Builds fresh 2 px insets on each call and does not fill the insets argument passed
			// in.
			return new Insets(2, 2, 2, 2);
		}
	} // inner class BlankBorder
}
