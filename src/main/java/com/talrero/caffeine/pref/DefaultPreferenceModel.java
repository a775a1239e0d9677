package com.talrero.caffeine.pref;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A preference model that keeps its values in a Properties object, reads and writes them in the
 * properties file format, and tells its listeners of changes.
 */
public class DefaultPreferenceModel implements PreferenceModel {

	private Properties gProperties = new Properties();
	private File gConfigFile;
	private PropertyChangeSupport gChangeSupport = new PropertyChangeSupport(this);

	public DefaultPreferenceModel() {
	}

	/**
	 * Returns the held object itself; changes made through it fire no property change events.
	 */
	public Properties getProperties() {
		return gProperties;
	}

	/**
	 * A null key has no value.
	 */
	public String getProperty( String key ) {
		if ( key == null ) {
			return null;
		}
		return gProperties.getProperty( key );
	}

	/**
	 * A null key stores nothing; a null value removes the key.
	 */
	public void setProperty( String key, String value ) {
		if ( key == null ) {
			return;
		}
		// Read first so listeners get the old value. PropertyChangeSupport fires nothing when old
		// and new are equal and non-null, so storing the same value again notifies no one.
		String oldValue = gProperties.getProperty( key );
		if ( value == null ) {
			gProperties.remove( key );
			firePropertyChange( key, oldValue, null );
			return;
		}
		gProperties.setProperty( key, value );
		firePropertyChange( key, oldValue, value );
	}

	/**
	 * Each inner array is a key/value pair; a null array sets nothing.
	 */
	public void setProperties( String[][] props ) {
		if ( props == null ) {
			return;
		}
		for ( int i = 0; i < props.length; i++ ) {
			// Each inner array needs at least two elements; a shorter or null one throws partway,
			// leaving the pairs before it set.
			setProperty( props[i][0], props[i][1] );
		}
	}

	/**
	 * Adds the values read from the stream to those already held.
	 */
	public void loadProperties( InputStream fis ) throws IOException {
		// Read into a separate object so each value goes through setProperty and fires its change;
		// keys not in the stream keep their values.
		Properties loaded = new Properties();
		loaded.load( fis );
		for ( String name : loaded.stringPropertyNames() ) {
			setProperty( name, loaded.getProperty( name ) );
		}
	}

	public void saveProperties( OutputStream os, String header ) throws IOException {
		// The stream is flushed but not closed; the caller still owns it.
		gProperties.store( os, header );
		os.flush();
	}

	public File getConfigFile() {
		return gConfigFile;
	}

	public void setConfigFile( File configFile ) {
		gConfigFile = configFile;
	}

	public void addPropertyChangeListener( PropertyChangeListener listener ) {
		gChangeSupport.addPropertyChangeListener( listener );
	}

	public void removePropertyChangeListener( PropertyChangeListener listener ) {
		gChangeSupport.removePropertyChangeListener( listener );
	}

	protected void firePropertyChange( String propertyName, Object oldValue, Object newValue ) {
		gChangeSupport.firePropertyChange( propertyName, oldValue, newValue );
	}
}
