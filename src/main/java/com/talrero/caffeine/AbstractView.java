package com.talrero.caffeine;

import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.model.CaffeineModel;
import com.talrero.caffeine.panel.DefaultPanel;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.FormattedException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Implements the View interface to provide default implementations of most of the methods. New views should extend this class.
 * 
 * 
 */
public abstract class AbstractView extends DefaultPanel implements PropertyChangeListener, View {
	/**
	 * abstract methods to be defined by descendants.
	 * 
	 */
	public abstract void postSetModel( CaffeineModel model );
	public abstract void saveToModel();
	public abstract void saveToServer() throws FormattedException;
	public abstract boolean canView( CaffeineModel model );
	private CaffeineModel model;
	public AbstractView() {
		super();
	}
	public AbstractView( java.awt.LayoutManager layout ) {
		super( layout );
	}
	/**
	 * Save changes.
	 * 
	 */
	public void save() throws FormattedException {
		// Does nothing when the view is unmodified.
		if( !isModified() ) return;
		//	the save process is:
		// 	1. save to the model.
		//	2. save to the server.
		// 	3. give the view the model's modified state.
		saveToModel();
		saveToServer();
		// With no model the view is marked unmodified after the save.
		boolean modified = model != null ? model.isModified() : false;
		setModified( modified );
		
	}
	/**
	 * Set this view up to display a different model.
	 * 
	 * 
	 * @param model
	 *            the model whose fields are to be edited
	 */
	public void setModel( CaffeineModel model ) {
		// Detaches from the previous model first so the view never listens to two models.
		removePropertyChangeListener();
		this.model = model;
		if( this.model != null )
			this.model.addPropertyChangeListener( this );
		
	}

	/**
	 * Returns the model that this view is displaying.
	 * 
	 * 
	 */
	public CaffeineModel getModel() {
		return model;
	}

	/**
	 * Stops listening to the model. A model in an invalid state is left alone, since it may already have dropped its listeners.
	 * 
	 */
	private void removePropertyChangeListener() {
		if( model != null ) {
			if( !model.isInInvalidState() ) {
				model.removePropertyChangeListener( this );
			}
		}
	}

	/**
	 * Implementation of the PropertyChangeListener interface. Drops the model when it is deleted and updates the modified state when it is saved.
	 * 
	 * 
	 * @param evt
	 *            PropertyChangeEvent
	 */
	public void propertyChange( PropertyChangeEvent evt ) {
		String propertyName = evt.getPropertyName();
		Object newVal = evt.getNewValue();
		// A deleted model clears the modified flag before the model is dropped.
		if( CaffeineStrings.equals( propertyName, "model_deleted" ) ) {
			setModified( false );
			setModel( null );
		}
		else if( CaffeineStrings.equals( propertyName, "model_saved" ) ) {
			boolean modified = false;
			// A missing or non-Boolean new value counts as not modified.
			if( newVal != null && newVal instanceof Boolean )
				modified = ( ( Boolean ) newVal ).booleanValue();
			setModified( modified );
		}
	}
	/**
	 * Returns the IData describing the view's state; empty by default.
	 * 
	 * 
	 * @return IData
	 */
	public IData getViewSpec() {
		return IDataFactory.create();
	}

	/**
	 * Stops listening to the model and drops the reference to it. Views should override this method if they need to do anything more than set their model reference to null.
	 * 
	 */
	public void releaseModel() {
		removePropertyChangeListener();
		// The model reference is cleared after the listener is removed, which needs the reference.
		if( model != null )
			model = null;
	}

	/**
	 * Enables/disables all children of this view.
	 * 
	 * 
	 * @param enabled
	 *            if true, set all components within this view to be enabled. otherwise disable.
	 */
	public void setEnabled( boolean enabled ) {
		super.setEnabled( enabled );
		CaffeineUtils.deepEnable( this, enabled );
	}

	/**
	 * Returns a Java object holding the properties of this view.
	 * 
	 * 
	 * @return null by default
	 */
	public Object getBeanContainingProperties() {
		return null;
	}

	public void showSaveError( FormattedException x ) {
		// Requires a model; with none set this throws a NullPointerException.
		showSaveError( x, getModel().getName() ); 
	}

	/**
	 * Logs the exception, sets its problem text from the item name, and reports it through the
	 * shared ApplicationMediator.
	 */
	public void showSaveError( FormattedException x, String failedSaveItemName ) {
		CaffeineUtils.logException( x );
		
		String problem = CaffeineStrings.get( CaffeineStrings.PROBLEM_SAVE, failedSaveItemName );
		x.setProblem( problem );
		ApplicationMediator.getInstance().showError( x );
	}
}
