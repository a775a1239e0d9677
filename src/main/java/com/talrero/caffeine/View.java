package com.talrero.caffeine;

import com.talrero.caffeine.model.CaffeineModel;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.utils.Modifiable;

/**
 * A view shows a CaffeineModel. setModel is followed by postSetModel, and releaseModel unregisters
 * the view from the model. save keeps the user's edits in memory only; saveToServer may fail with
 * FormattedException.
 */
public interface View extends LayoutParticipant, Modifiable {

	/**
	 * Method setModel.
	 * @param model
	 */
	void setModel(CaffeineModel model);
	
	/**
	 * To be invoked after the model is set.
	 * @param model the provided model.
	 */
	void postSetModel(CaffeineModel model);

	/**
	 * Method getModel.
	 * @return CaffeineModel
	 */
	CaffeineModel getModel();

	/**
	 * Method saveToModel.
	 */
	void saveToModel();

	/**
	 * Method saveToServer.
	 */
	void saveToServer() throws FormattedException;
	
	/**
	 * Method canView.
	 * @param model
	 * @return boolean
	 */
	boolean canView(CaffeineModel model);
	
	/**
	 * Unregister from the model.
	 */
	void releaseModel();
	
	/**
	 * Allow or disallow the view to be modified
	 * @param enabled the boolean flag 
	 */
	void setEnabled(boolean enabled);
	
	/**
	 * Get the enabled state of this view (default should be true)
	 * 
	 * @return the enabled state
	 */
	boolean isEnabled();
	
	/**
	 * @return Returns the bean containing the bound properties displayed in the views.
	 */
	Object getBeanContainingProperties();
	
	
	/**
	 * Saves in memory the user modifications. Will not commit changes (if applicable)
	 */
	void save() throws FormattedException;
}
