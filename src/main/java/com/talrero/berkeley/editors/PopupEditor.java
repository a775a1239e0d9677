/*
 * Cell editor whose editing component is a button: clicking it calls the subclass's popupEditor
 * with the owner recorded by the latest getEditorComponent call. A second button with the same
 * text does the rendering, and on each render it copies the font, background and icon of the
 * editing button so both look alike. setButtonText relabels both buttons together.
 */
package com.talrero.berkeley.editors;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

public abstract class PopupEditor extends GenericEditor
{
	JButton _button;
	JButton _renderButton;
	JComponent _owner;
	
	public PopupEditor(String editButtonText)
	{
		_button = new JButton(editButtonText);
		_button.setBorder(BorderFactory.createEtchedBorder());
		_button.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// _owner is still null if the button is clicked before getEditorComponent has run.
				popupEditor(_owner);
			}
		});

		// Because this separate button does the rendering, painting other cells never changes the
		// editing button.
		_renderButton = new JButton(editButtonText);
		_renderButton.setBorder(BorderFactory.createEtchedBorder());
	}

	// descendants may use but not modify the returned value
	public JButton getEditButton() {
		return _button;
	}
	
	public Component getEditorComponent(
		JComponent owner, Object value, boolean isSelected,
		int row, int column, boolean isExpanded, boolean isLeaf)
	{
		// The value goes to the subclass through setInitialValue, and the owner is kept for the
		// next click.
		setInitialValue(value);
		_owner = owner;
		return getEditButton();
	}
	
	public Component getRendererComponent(
		JComponent container, Object value,
		boolean isSelected, int row, int column)
	{
		_renderButton.setFont(_button.getFont());
    	_renderButton.setBackground(_button.getBackground());
    	_renderButton.setIcon(_button.getIcon());
		return _renderButton;
	}
	
	protected void setButtonText(String buttonText) {
		_button.setText(buttonText);
		_renderButton.setText(buttonText);
	}
	
	/**
	 * Also disables the _renderButton when read-only.
	 */
	public void setReadOnly(boolean shouldBeReadOnly) {
		super.setReadOnly(shouldBeReadOnly);
		_renderButton.setEnabled(!shouldBeReadOnly);
	}
	
	public abstract void popupEditor(JComponent owner);
}
