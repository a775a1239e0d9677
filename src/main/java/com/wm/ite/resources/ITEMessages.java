/*
 * English message texts of the tool environment as a list bundle. ResourceBundle finds them by key
 * under this class's name, and ITEUtil fills the numbered places with MessageFormat.
 */
package com.wm.ite.resources;

import java.util.ListResourceBundle;

/**
 * The messages of the integrated tool environment.
 */
public class ITEMessages extends ListResourceBundle
{
	/**
	 * Each row is a key and pattern pair. {0} and {1} are argument places filled by MessageFormat,
	 * so a literal single quote in a pattern would have to be doubled.
	 */
	static final Object[][] contents = {
		{"application.defaultTitle", "Application"},
		{"application.defaultSubTitle", ""},
		{"application.fullTitle", "{0} {1}"},
		{"application.noEditorForType", "There is no editor for documents of type \"{0}\"."},
		{"application.editorIsNull", "The editor to register is null."},
		{"application.editorIsNotComponent", "The editor {0} is not a component."},
		{"application.editorIsNotNamed", "The editor {0} has no name."},
		{"application.editorHasNoTypes", "The editor \"{0}\" edits no document types."},
		{"application.editorAlreadyRegistered", "An editor named \"{0}\" is already registered."},
		{"application.nullEditorType", "Document type {0} of the editor \"{1}\" is null."},
		{"application.editorTypeAlreadyRegistered", "An editor for documents of type \"{0}\" is already registered."},
		{"messageDialog.details", "Details"},
	};

	protected Object[][] getContents()
	{
		return contents;
	}
}
