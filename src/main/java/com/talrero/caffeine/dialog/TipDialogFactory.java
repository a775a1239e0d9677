package com.talrero.caffeine.dialog;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.pref.CaffeinePreferences;

import javax.swing.SwingUtilities;

/**
 * implements a factory that always creates a TipDialog that runs on the Swing thread 
 */
public class TipDialogFactory {

	/**
	 * shows a dialog box with a tip message and if the user checks the "Don't show again" the dialog will no longer appear for
	 * that context.
	 * 
	 * @param msg the message to be displayed in the dialog box.
	 * @param prefFlag the key that will be used to store preferences
	 */
	public static void showTurnOffDialog(final String msg, final String prefFlag) {
		// A new factory is created on every call; it holds no state.
		TipDialogFactory instance = getInstance();
		instance.createAndShowTipDialog(msg, prefFlag);
	}
	
	/**
	 * creates and shows a tip dialog 
	 * @param msg - the tip message to display
	 * @param prefFlag - the preference key to use when remembering if the dialog should appear
	 * @return TipDialog or null if the dialog is not to be displayed
	 */
	public TipDialog  createAndShowTipDialog(final String msg, final String prefFlag) {
		// Returns null without building a dialog when the key is already TRUE, ignoring case.
		if (CaffeineStrings.equalsIgnoreCase(CaffeinePreferences.TRUE, CaffeinePreferences.getInstance().getProperty(prefFlag))){
			return null;
		}
			
		final String[] button = {Dialog.STRING_OK};
		
		// The dialog is built on the calling thread, while showing and saving are deferred to the
		// event dispatch thread.
		final TipDialog dialog = new TipDialog(
				ApplicationMediator.getInstance().getParentForDialog(),
				CaffeineStrings.INFORMATION_TITLE, button,
				msg, prefFlag);
		
		
		// Returns at once; the caller gets the dialog before it is shown, so its state is not
		// final yet.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showTipDialog(dialog);
				// Runs after showDialog returns, which for a modal dialog means after it has
				// closed.
				saveTipPreference(prefFlag, dialog);
			}
		});
		
		return dialog;
	}

	/**
	 * Stores the state of the dialog's turn-off check box under the given key
	 */
	private void saveTipPreference(final String prefFlag, TipDialog dialog) {
		CaffeinePreferences.getInstance().setProperty(prefFlag, dialog.getState());
	}


	/**
	 * @return a new factory instance
	 */
	private static TipDialogFactory getInstance() {
		return new TipDialogFactory();
	}
	
	/**
	 * Protected so that subclasses can change how the dialog is shown, for example in tests.
	 */
	protected  void showTipDialog(final TipDialog dialog) {
		dialog.showDialog(TipDialog.DEFAULT_WIDTH,0);
	}
}
