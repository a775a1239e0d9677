package com.talrero.caffeine.table;

import com.talrero.caffeine.text.CaffeineTextField;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

public class TextCellEditor extends DefaultCellEditor
{

	/**
	 * <p>Instantiates a new <code>TextCellEditor</code>.</p>
	 * <p><code>allowLargerEditor</code> determines if the
	 * editor supports a larger view of the text via a
	 * pop-up window.</p>
	 * @param allowLargerEditor whether a larger editor may be shown
	 * @return a new <code>TextCellEditor</code> instance
	 */
	public static TextCellEditor getInstance (boolean allowLargerEditor)
	{
		// enableKeyMapsForCellEditors runs before the field is wrapped, so the key bindings are
		// already in place when the table starts using the editor.
		CaffeineTextField textField = new CaffeineTextField(allowLargerEditor);
		textField.enableKeyMapsForCellEditors();
		return new TextCellEditor(textField);
	}

	/**
	 * <p>Instantiates a new <code>TextCellEditor</code>.</p>
	 * <p>A convenience method for <code>getInstance(false)</code></p>
	 * @return a new <code>TextCellEditor</code> instance
	 * @see TextCellEditor#getInstance(boolean)
	 */
	public static TextCellEditor getInstance ()
	{
		return getInstance(false);
	}

	/**
	 * <p>Associates a new <code>TextCellEditor</code> instance
	 * with the <code>Object.class</code> key</p>
	 * <p>A convenience method for <code>JTable.setDefaultEditor()</code></p>
	 * @see TextCellEditor#getInstance(boolean)
	 * @param aTable used as a reference and destination for the new <code>TextCellEditor</code>
	 * @return the text field used by the installed editor
	 */
	public static CaffeineTextField installTextCellEditor (JTable aTable)
	{
		TextCellEditor textCellEditor = getInstance();
		// Registered under Object.class, so it serves as the fallback editor for every column
		// class that has no more specific editor.
		aTable.setDefaultEditor(Object.class, textCellEditor);
		return textCellEditor.getTextField();
	}

	private TextCellEditor (JTextField textField)
	{
		super(textField);
	}
	
	private CaffeineTextField getTextField()
	{
		// The cast holds because the only constructor is private and is called only by
		// getInstance, which always passes a CaffeineTextField.
		return (CaffeineTextField) editorComponent;
	}
}
