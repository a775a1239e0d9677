package com.talrero.caffeine.dialog;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.NonStringResourceBundle;
import com.talrero.caffeine.pref.CaffeinePreferences;
import com.talrero.caffeine.utils.CaffeineUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Implements a modal dialog box that displays a Tip message.
 * This dialog remembers a "Do not show again" preference and will not show
 * a message box that users specify they do not want to see.
 */
public class TipDialog extends Dialog {
	
	/**
	 * Stays 0 if the width entry is missing from the UI locale resources, since the handler below
	 * does not assign it.
	 */
	public static int DEFAULT_WIDTH;
	static {
		// Preferences must exist before any static call below reads them through getInstance().
		CaffeinePreferences.create(); //create the caffeine preferences so that there are no nulls
		
		try {
			ResourceBundle uiLocaleElements = I18NUtil.getUiLocaleElements();
			DEFAULT_WIDTH = ((Integer) uiLocaleElements.getObject(NonStringResourceBundle.KEY_TURNOFF_DIALOG_WIDTH)).intValue();
      }
      catch (MissingResourceException mre)
      {
         CaffeineUtils.handleMissingResourceException(mre);
      }
	}

	
	/**
	 * Two-button variant using the locale default width; returns 0 without showing anything if the
	 * preference is already TRUE.
	 */
	public static int showWarningTipDialog(String message, String property){
		String[] buttonNames = {STRING_OK, STRING_CANCEL};
		return showWarningTipDialog(message,property,DEFAULT_WIDTH, buttonNames);
	}
	
	/**
	 * Shows a warning tip dialog to the user, unless the user has turned it off
	 * 
	 * @param message the message to be displayed
	 * @param property the preference key that remembers whether the dialog is turned off
	 * @param width the width of the dialog
	 * @param buttonNames the names of the buttons
	 * @return int representing what the user clicked, 0 if the dialog was not shown
	 */
	public static int showWarningTipDialog(String message, String property, int width, String[] buttonNames) {
		// The comparison ignores case, so a stored "true" in any case suppresses the dialog; a
		// null or missing preference shows it.
		if (CaffeineStrings.equalsIgnoreCase(CaffeinePreferences.TRUE, CaffeinePreferences.getInstance().getProperty(property))) {  
			return JOptionPane.OK_OPTION;
		}
		

		TipDialog dialog = new TipDialog(ApplicationMediator.getInstance().getParentForDialog(),
				CaffeineStrings.INFORMATION_TITLE, buttonNames, message, property);
		// Blocks until the modal dialog closes; a height of 0 is passed through to showDialog
		// unchanged.
		int result = dialog.showDialog(width, 0);
	
		// The check box state is saved whichever button was clicked, so Cancel with the box ticked
		// still turns the dialog off.
		CaffeinePreferences.getInstance().setProperty(property, dialog.getState());
		
		return result;
	}
	

	private JCheckBox gTurnOffCB;
	private String message;
		
	/**
	 * The super constructor may call createButtonPanel, which assigns gTurnOffCB; the null check
	 * below covers the case where it was not called.
	 */
	TipDialog(JFrame parent, String title, String buttonNames[], String message, String pre) {
		super(parent, title, true, buttonNames, null);
		this.message = message;
		// setBody runs after the super constructor, so the message field is already set when the
		// body is built.
		setBody(createMessageBody(message,"OptionPane.informationIcon"));
		
		if (gTurnOffCB != null)
			setStateForProperty(pre);
	}
	
	private static TipDialog create(JFrame parent, String title, String buttonNames[], String message, String pre) {
		return new TipDialog(parent, title, buttonNames, message, pre);
	}
	
	/**
	 * Single OK button; the dialog is built but not shown.
	 */
	public static TipDialog create(String message, String pre) {
		String[] buttonNames = {STRING_OK};
		return create(ApplicationMediator.getInstance().getParentForDialog(),CaffeineStrings.INFORMATION_TITLE, buttonNames, message, pre);
	}
	

	/**
	 * Creates a new button panel that is consists of two columns; the left
	 * panel has the "Do not show again" check box, the right panel contains
	 * the regular buttons
	 *
	 * @param buttonNames The array of button names
	 */
	/*
	 * (non-Javadoc)
	 * @see com.talrero.caffeine.dialog.Dialog#createButtonPanel(java.lang.String[])
	 */
	@Override
	JComponent createButtonPanel(String buttonNames[]) {
		// The inherited buttons go into the right column; the check box takes the left column.
		JPanel buttonSubPanel = (JPanel)super.createButtonPanel(buttonNames);
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
		gTurnOffCB = new JCheckBox(CaffeineStrings.BUTTON_TURNOFF, false);
		// The check box gets first focus, so Enter or Space acts on it before the buttons.
		setFirstFocus(gTurnOffCB);
		
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5, 10, 5, 5);
		// Both columns share the spare width equally, pushing the check box to the left edge and
		// the buttons to the right.
		gbc.weightx = 1.0;
		((GridBagLayout)buttonPanel.getLayout()).setConstraints(gTurnOffCB, gbc);
		buttonPanel.add(gTurnOffCB);
		
		gbc.gridx = 1; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		((GridBagLayout)buttonPanel.getLayout()).setConstraints(buttonSubPanel, gbc);
		buttonPanel.add(buttonSubPanel);
		
		return buttonPanel;
	}
	
	
	/**
	 * Reads the stored value of the property and sets the selected state of
	 * the "Do not show again" check box accordingly
	 *
	 * @param pre the preference key
	 */
	private void setStateForProperty(String pre) {
		// A missing preference leaves the box unticked; only an exact match with TRUE ticks it,
		// unlike the case-insensitive check that suppresses the dialog.
		String pref = CaffeinePreferences.getInstance().getProperty(pre);
		
		if (pref != null) {
			gTurnOffCB.setSelected(CaffeineStrings.equals(pref, CaffeinePreferences.TRUE));
		}
	}

	
	/**
	 * Returns "TRUE" if the turn-off check box is checked, "FALSE" otherwise
	 *
	 * @return "TRUE"/"FALSE"
	 */
	public String getState() {
		if (gTurnOffCB != null) {
			return (gTurnOffCB.isSelected()) ? CaffeinePreferences.TRUE : CaffeinePreferences.FALSE;
		}
		
		// With no check box, TRUE is returned, so saving this state turns the tip off permanently.
		return CaffeinePreferences.TRUE;
	}
	
	/**
	 * @return the message shown by this dialog
	 */
	public String getMessage() {
		return message;
	}
	
	
	/**
	 * Manual test entry point; a null key is passed as the preference name.
	 */
	public static void main(String[] args) {
	   ApplicationMediator.create();
		CaffeinePreferences.create();
		try {

			TipDialogFactory.showTurnOffDialog("Testing", null);

		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
	}
	
}
