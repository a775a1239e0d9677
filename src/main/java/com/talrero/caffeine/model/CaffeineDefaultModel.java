package com.talrero.caffeine.model;

import com.talrero.caffeine.View;
import com.talrero.caffeine.server.ServerProxy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A generic implementation of {@link CaffeineModel}.
 */
public class CaffeineDefaultModel implements CaffeineModel 
{
    private PropertyChangeSupport gPropertyChanger;
    private boolean gModified;

    public CaffeineDefaultModel(Object inModelSourceRef) 
    {
        // The reference passed here is reported as the source of every event, so listeners see the
        // wrapping object rather than this model.
        gPropertyChanger = new PropertyChangeSupport(inModelSourceRef);
    }

    /**
     * @return Always returns <code>null</code>, since this default model creates no view.
     */
    @Override
	public View createView() 
    {
        return null;
    }

	@Override
	public Class getViewClass() {
		return null;
	}

	/**
     * Placeholder to meet interface definition.  Sub-classes implement meaningful code.
     */
    @Override
	public void save()
    {
        // Only clears the modified flag; nothing is written anywhere.
        setModified(false);
    }

    /**
     * Placeholder to meet interface definition.  Sub-classes implement meaningful code.
     */
    @Override
	public void load()
    {
    }

    /* (non-Javadoc)
     * @see com.talrero.caffeine.model.CaffeineModel#getName()
     */
    @Override
	public String getName() 
    {
        // Falls back to Object.toString, so the name is the class name plus hash unless a subclass
        // overrides it.
        return this.toString();
    }

    /* (non-Javadoc)
     * @see com.talrero.caffeine.model.CaffeineModel#getFullName()
     */
    @Override
	public String getFullName() 
    {
        return this.toString();
    }


    /**
     * Add a PropertyChangeListener to this model.<br>
     *
     * @param l this listener will be added.
     */
    @Override
	public void addPropertyChangeListener (PropertyChangeListener l) {
        gPropertyChanger.addPropertyChangeListener (l);
    } // addPropertyChangeListener


    /**
     * Remove a PropertyChangeListener from this model.<br>
     *
     * @param l this listener will be removed.
     */
    @Override
	public void removePropertyChangeListener (PropertyChangeListener l) {
        gPropertyChanger.removePropertyChangeListener (l);
    } // removePropertyChangeListener


    /**
     * Fire a named changed event to all registered listeners.
     * Only fires the event when the oldVal is not equal to the newVal.
     *
     * @param name the property name that has changed.
     * @param oldVal the original value.
     * @param newVal the new value.
     */
   @Override
public void firePropertyChange (String name, Object oldVal, Object newVal) {
       
       // PropertyChangeSupport skips the event when both values are non-null and equal, so firing
       // with identical values notifies nobody.
       gPropertyChanger.firePropertyChange(name, oldVal, newVal);
   }


    /**
     * Default is <code>false</code>.
     *
     * @return <code>true</code> if the model has changed.
     */
   @Override
public boolean isModified() {
       return gModified;
   }


    /**
     * Sets the model state (<code>false</code> == not changed, <code>true</code> == changed).
     *
     * @param modified the state.
     */
   @Override
   public void setModified (boolean modified) {
       // Stores the flag only; no property change event is fired for it.
       gModified = modified;
   }


    /* (non-Javadoc)
     * @see com.talrero.caffeine.model.CaffeineModel#getServFacade()
     */
    @Override
	public ServerProxy getServFacade() 
    {
       return null;
    }
    

    /**
     * The default model never reports an invalid state.
     */
    @Override
	public boolean isInInvalidState()
    {
        return false;
    }
}
