package com.talrero.caffeine.i18n;

import com.talrero.caffeine.text.CaffeineTextField;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ValidatorFocusAdapter extends FocusAdapter
{
	private CaffeineTextField textField;
	
	/**
	 * Constructor
	 * @param aTextField The textfield which requires validation
	 */	
	public ValidatorFocusAdapter(CaffeineTextField aTextField)
	{
		textField = aTextField;
	}

	/**
	 * When text field loses focus,validate text.
	 * @param event An event fired when component loses focus.
	 */
	public void focusLost(FocusEvent event)
	{
		Component oppositeComponent = event.getOppositeComponent();
		Window oppositeWindow = (oppositeComponent!=null) ? SwingUtilities.getWindowAncestor(oppositeComponent) : null;
		// Validation is skipped when focus moves to a JFrame, or to a component that the label
		// check below exempts.
		if (losingFocusToASpecialWindow(oppositeWindow) || losingFocusToASpecialComponent(textField,oppositeComponent))
			return;
		
		textField.validateText();
	}

	/**
	 * Some windows (frames) do not need the field to
	 * be validated when focus moves to them.
	 * @param aWindow the window receiving focus
	 * @return true if the field should not be validated
	 */
   	private static boolean losingFocusToASpecialWindow(Window aWindow)
	{
		if (aWindow instanceof JFrame)
			return true;
		return false;
	}

	/**
	 * Some components (certain buttons) do not need the field to
	 * be validated when focus moves to them.
	 * @param aTextField the text field losing focus
	 * @param aComponent the component receiving focus
	 * @return true if the field should not be validated
	 */
	public static boolean losingFocusToASpecialComponent(CaffeineTextField aTextField, Component aComponent)
	{
		// A null opposite component means focus left the application or went to no known
		// component, and it is treated as exempt.
		if (aComponent==null)
			return true;
		
		if (aComponent==aTextField)
			return true;
		
		if (aComponent instanceof JButton)
		{
			JButton jButton = (JButton)aComponent;
			String buttonLabel = jButton.getText();
			// Buttons are matched by their label text, so a button with a different or translated
			// caption is not exempt.
			if (CaffeineStrings.equals(buttonLabel,CaffeineStrings.BUTTON_CANCEL))
				return true;
			if (CaffeineStrings.equals(buttonLabel,CaffeineStrings.BUTTON_HELP))
				return true;
			if (CaffeineStrings.equals(buttonLabel,CaffeineStrings.BUTTON_LOAD))
				return true;
			if (CaffeineStrings.equals(buttonLabel,CaffeineStrings.BUTTON_OK))
				return true;
			if (CaffeineStrings.equals(buttonLabel,CaffeineStrings.BUTTON_SAVE))
				return true;
			if (CaffeineStrings.equals(buttonLabel,CaffeineStrings.BUTTON_NEXT))
				return true;
		}
		return false;
	}

	
	
}
