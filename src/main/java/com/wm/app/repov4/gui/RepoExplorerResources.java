package com.wm.app.repov4.gui;

import java.util.ListResourceBundle;

/**
 * Repository Explorer resources for internationalization
 */
public class RepoExplorerResources extends ListResourceBundle {
	/**
	 * Returns the shared static table itself, so every bundle instance for this base name serves
	 * the same keys and values.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Keys are looked up by the explorer GUI; renaming a key here without the caller yields
	 * MissingResourceException at lookup. Entries ending in ": " are prefixes meant to have a name
	 * appended after them.
	 */
	static final Object[][] contents = {
		{ "title", "Repository Explorer" },                    // Main window title
        { "hdrName", "name" },                                 // Name column header
        { "hdrType", "type" },                                 // Type column header
        { "hdrValue", "toString()" },                          // Value column header
        { "sFile", "File" },                                   // File menu root
        { "sExit", "Exit" },                                   // File exit menu
        { "sDelete", "Delete" },                               // Delete directory
        { "sImport", "Import" },                               // Load menu entry
        { "sExport", "Export" },                               // Save menu entry
        { "sImportT", "Import from a file to a directory" },   // Load status bar text
        { "sExportT", "Export from a directory to a file" },   // Save status bar text
        { "sCancel", "Cancel" },                               // Cancel dialog label
        { "sImportD", "Import..." },                           // Import dialog root label
        { "sExportD", "Export..." },                           // Export dialog root label
        { "sBrowseD", "Browse..." },                             // Select dialog root label
        { "sFilename", "File name" },                          // File name edit field label
        { "sDirname", "New subdirectory" },                    // New directory name edit field label
        { "sView", "View" },                                   // View menu root label
        { "sValue", "Show toString()" },                       // View toString data item
        { "sChooseExport", "Export to file" },                 // Save file dialog title
        { "sChooseImport", "Import from file" },                 // Load file dialog title
        { "sOverlay", "Overwrite existing file?" },            // "File exists" dialog
        { "sDirOverlay", "Completely replace the contents of repo directory: " },
        { "sNofile", "Selected file does not exist" },         // "No such file" dialog
        { "sKeyExists", "Repository key already exists: " },   // Key already exists dialog
        { "sNotLocal", "Available only if the repository is standalone" },
        { "sDeleteQ", "Permanently delete directory: " },      // Delete directory: "foo" ?
        { "sImportNote", "\nNote: If no new subdirectory is specified, then the currently selected directory's contents will be deleted and replaced with the imported data. " +
        		"If a new subdirectory is selected it will be created in the selected directory, and the imported data will be placed in the new directory." }      // Import file into new key?

	};
}
