package com.talrero.caffeine.model;

import com.talrero.caffeine.ViewCreator;
import com.talrero.caffeine.server.ServerProxy;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.utils.Modifiable;

/**
 * The entry point for tree-based model components in the admin console application.<br>
 *
 * The admin console is designed using the Model/View pattern.
 *
 * The {@link com.talrero.caffeine.View} classes are the visible components that
 * appear in the admin console application user interface.  They are implemented as JPanel
 * objects that are displayed in the right pane of the application.
 *
 * The model objects support the data access needs of the views by
 * retrieving data from an originating source (like the server) or
 * they may represent data in memory that does not persist (nodes
 * on the navigation tree that are limited to the application).</br>
 *
 * Model instances can create visual representations of themselves.  This behaviour
 * is provided by the {@link ViewCreator} interface.
 *
 */
public interface CaffeineModel extends Modifiable, ViewCreator, Persistable, PropertyChanger {

	/**
	 * Property names used with firePropertyChange so listeners can react to deletion and saving of
	 * a model.
	 */
	public static final String PROPERTY_MODEL_DELETED = "model_deleted";
	public static final String PROPERTY_MODEL_SAVED = "model_saved";

    /**
     * Initiate an update of a persistent resource (like a server) associated with the tree node.
     *
     * @throws FormattedException.
     */
	@Override
	public void save() throws FormattedException;

    /**
     * Initiate a retrieval of a persistent resource (like data from a server) associated with the tree node.
     *
     */
	public void load ();


    /**
     * @return the name associated with this object.
     */
    public String getName();
    /**
     * Unlike getName, meant to return a qualified name; the default model returns the same value
     * for both.
     */
    public String getFullName();


    /**
     * Return the ServFacade associated with the node
     */
    public ServerProxy getServFacade();
    
    /**
     * Lets callers skip models whose state is invalid; the default implementation always answers
     * false.
     */
    public boolean isInInvalidState();

}
