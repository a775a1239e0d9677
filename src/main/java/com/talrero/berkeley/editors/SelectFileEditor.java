/*
 * Cell editor for a file path: a panel holds a read-only text field with the path and a button
 * that opens a file chooser. Approving the dialog writes the chosen path into the field and stops
 * editing, so getEditorValue returns that text, while any other outcome cancels editing. The same
 * panel and field also serve as the renderer, so each render rewrites the field text.
 */
package com.talrero.berkeley.editors;

import com.talrero.berkeley.util.BerkeleyUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class SelectFileEditor extends GenericEditor
{
	JPanel _editorPanel = new JPanel(new BorderLayout());
	JTextField _textField;
	JFileChooser _chooser;
	String _chosenValue;

	static EmptyBorder _emptyBorder = new EmptyBorder(new Insets(1,1,1,1));

	public SelectFileEditor()
	{
		_editorPanel.setBorder(_emptyBorder);
		_textField = new JTextField();
		// The field is disabled, so the path changes only through the chooser dialog.
		_textField.setEnabled(false);
		_editorPanel.add(_textField, BorderLayout.CENTER);
		// Being overridable and called from this constructor, setChooser runs in subclasses before
		// their own fields are initialised.
		setChooser(new JFileChooser());

		JButton openButton = new JButton(BerkeleyUtil.msg("editors.SelectFileEditor.ellipses"));
		_editorPanel.add(openButton, BorderLayout.EAST);

		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				int choice = _chooser.showDialog(_editorPanel, _chooser.getApproveButtonText());
				if (choice == JFileChooser.APPROVE_OPTION)
				{
					File f = _chooser.getSelectedFile();
					String txt = f.getPath();
					// _chosenValue is set only while stopCellEditing runs, so a repaint during the
					// stop shows the new path instead of the cell's old value.
					_chosenValue = txt;
					_textField.setText(txt);
					stopCellEditing(); // finalise value
					_chosenValue = null;
				}
				else
				{
					cancelCellEditing();
				}
			}
		});
	}

	protected void setChooser( JFileChooser chooser)
	{
		_chooser = chooser;
		_chooser.setApproveButtonText(BerkeleyUtil.msg("editors.selectFile"));

	}

	public void setInitialValue(Object value)
	{
		_textField.setText(value != null ? value.toString() : "");
		if ( value != null)
		{
			File f = new File(value.toString());
			// A path that is not an existing directory opens the chooser in its parent:
			// "/tmp/a.txt" opens in "/tmp".
			if (!f.isDirectory())
				f = f.getParentFile();
			_chooser.setCurrentDirectory(f);
		}
	}

	public Object getEditorValue()
	{
		return _textField.getText();
	}
	
	public Component getEditorComponent(JComponent table, Object value, boolean isSelected, int row, int column, boolean expanded, boolean leaf)
	{
		return _editorPanel;
	}

	public Component getRendererComponent( JComponent container,
				Object value, boolean isSelected, int row, int column)
	{
		// While a chosen value is pending, rendered cells show it instead of the value
		// passed in.
		if (_chosenValue != null)
			_textField.setText(_chosenValue);
		else
			_textField.setText(value != null ? value.toString() : "");
		return _editorPanel;
	}
}
