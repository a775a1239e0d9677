/*
 * Keeps one shared list of PreferenceModel objects and loads or saves each one from its own config
 * file. Server extensions hand their models in through registererPreferenceModels, and
 * loadPreferences and savePreferences then walk the list in registration order. An IO failure on
 * one model is passed to FormattedException.handle inside the loop rather than ending the pass
 * directly.
 */
package com.talrero.caffeine.pref;

import com.talrero.caffeine.utils.FormattedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class PreferenceManager {

	private static PreferenceManager gPreferenceManager;
	/**
	 * Models are kept in registration order with duplicates, so a model registered twice is loaded
	 * and saved twice.
	 */
	private Vector gPreferenceModels;

	private PreferenceManager() {
		gPreferenceModels = new Vector();
	}

	/**
	 * The first call creates the manager with an empty list.
	 */
	public final static PreferenceManager getInstance() {
		if ( gPreferenceManager == null ) {
			gPreferenceManager = new PreferenceManager();
		}
		return gPreferenceManager;
	}

	public PreferenceModel getPreferenceModel( String className ){	
			
		// Returns null at once when no model is registered.
		if( gPreferenceModels == null || gPreferenceModels.size() == 0 )
			return null;
			
		Enumeration models = gPreferenceModels.elements();
			
		PreferenceModel currentModel = null;

		while ( models.hasMoreElements() ) {
			currentModel = (PreferenceModel)models.nextElement();
			// Matches the model's fully qualified runtime class name, ignoring case, so
			// "com.Example.MyModel" and "com.example.mymodel" find the same model; the first match
			// in registration order wins.
			if( className.equalsIgnoreCase(currentModel.getClass().getName()) ){
				return currentModel;
			}
		}

		return null;
	}

	private void registerPreferenceModel( PreferenceModel preferenceModel ){
		gPreferenceModels.add( preferenceModel );
	}

	public void registererPreferenceModels( Vector preferenceModels ){
		// An empty vector adds nothing, and each element must be a PreferenceModel or the cast
		// fails.
		int size = preferenceModels.size();
		if(  size > 0 ){
			Enumeration models = preferenceModels.elements();
			PreferenceModel preferenceModel = null;

			while(models.hasMoreElements()){
				preferenceModel = (PreferenceModel)models.nextElement();
				registerPreferenceModel(preferenceModel);
			}
		}
	}

	private void unregisterPreferenceModel( PreferenceModel preferenceModel ){
		gPreferenceModels.remove( preferenceModel );
	}

	public void loadPreferences() throws FormattedException{
		PreferenceModel preferenceModel = null;
		int modelSize = gPreferenceModels.size();
		Enumeration models = null;

		// With no registered models the method returns without touching the file system.
		if( modelSize > 0 ){
			models = gPreferenceModels.elements();
		}else{
			return;
		}

		while( models.hasMoreElements() ){
			// The try sits inside the loop, so if handle returns normally the next model is still
			// loaded.
			try{
				preferenceModel = (PreferenceModel)models.nextElement();
				loadPreference( preferenceModel );
			}catch( java.io.IOException iox ){
				FormattedException.handle( iox );	
			}
		}
	}

	private static void loadPreference( PreferenceModel preferenceModel ) throws java.io.IOException{

		// Read properties file
		File configFile = preferenceModel.getConfigFile();
		FileInputStream fis = null;

		// A missing config file leaves the model's current values untouched, so its defaults
		// remain.
		if( configFile.exists() ){
			fis = new FileInputStream( configFile );
			preferenceModel.loadProperties( fis );
		}
	}
		
	public void savePreferences() throws FormattedException{
		PreferenceModel preferenceModel = null;
		int modelSize = gPreferenceModels.size();
		Enumeration models = null;

		if( modelSize > 0 ){
			models = gPreferenceModels.elements();
		}else{
			return;
		}

		while( models.hasMoreElements() ){
			try{
				preferenceModel = (PreferenceModel)models.nextElement();
				savePreference( preferenceModel );
			}catch( java.io.IOException iox ){
				FormattedException.handle( iox );	
			}
		}
	}

	private static void savePreference( PreferenceModel preferenceModel ) throws java.io.IOException{
		// Save properties file
		File configFile = preferenceModel.getConfigFile();
		// Creates any missing parent directories before writing. The FileOutputStream replaces the
		// content of an existing file, and saveProperties receives a null header.
		configFile.getParentFile().mkdirs();
		preferenceModel.saveProperties(
			new FileOutputStream( configFile ),
			null
		);
	}

} /* END Class:PreferenceManager */
