package com.wm.ite.api;

/**
 * An editor of documents. It is registered with the application under its name and under each
 * type of document it can edit.
 */
public interface Editor
{
	public String getName();

	public String[] getEditableTypes();

	/**
	 * Opens the document, in the given view of the editor if it has several.
	 */
	public void edit(Object document, Object editView);
}
