/*
 * Holds the message texts of the repository migration utility as a ListResourceBundle that maps
 * string keys to display strings: progress lines for dumping, exporting and importing contexts,
 * directories and entries, the per-version help screens, the command prompt and two coded error
 * messages. Placeholders such as {0} and {1} are left in the text for whoever formats it; this
 * class only stores and returns the strings. ResourceBundle lookups by key call getContents to
 * build the key-to-text table.
 */
package com.wm.app.repov4.migrate.resources;

import java.util.ListResourceBundle;

/**
 * Base bundle with no locale suffix, so ResourceBundle falls back to it when no locale-specific
 * bundle of the same base name is found; every value here is a String, so lookups can go through
 * getString.
 */
public class RepoMigrateMsgs extends ListResourceBundle
{
	/**
	 * Returns the shared static table itself rather than a fresh array, so a caller that modified
	 * the returned rows would change the texts seen by every later lookup of this bundle.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Each row is a two-element pair of key then text; ListResourceBundle requires both to be
	 * non-null, and a key that is missing here makes ResourceBundle throw MissingResourceException
	 * at lookup. In ImportEntError the placeholders are used out of order, {1} printed before {0},
	 * so callers must pass the arguments in that index order. The three Help entries are keyed by
	 * repository version, Help41 describing import and Help30 and Help20 describing export, and
	 * the two BAR keys repeat their own key inside the text so the code appears in the printed
	 * message.
	 */
	static final Object[][] contents = {
		//{messageId, messageText}
	 {"RepoMigrateUtilId", "Repository {0} Migration Utility"}
,{"DumpCtx", "Context [{0}]"}
,{"DumpDir", "Directory [{0}]"}
,{"DumpEnt", "    Entry [{0}]"}
,{"DumpClass", "        Class [{0}]"}
,{"ImportDir", "Importing Directory [{0}] into [{1}]"}
,{"ExportCtx", "Exporting Context [{0}] named [{1}]"}
,{"ExportEnt", "          Entry [{0}] as [{1}]"}
,{"ImportEnt", "Importing Entry [{0}] as [{1}]"}
,{"ImportEntError", "    {1}\n    Error Importing [{0}]\n"}
,{"ImportComplete", "Import Completed"}
,{"ImportErrors", "\n\n********************************************************\n********************************************************\n*             Import Completed with Errors             *\n********************************************************\n********************************************************"}

,{"Help41", ">Repository V4.1 Migration Utility commands:\n"+
            ">\n"+
            ">   display [context]\n"+
            ">     - Display contents of a V4.1 Repository context\n"+
            ">\n"+
            ">   import [directory] [Y/N] [importFilename]\n"+
            ">     - Import previously exported contexts into a V4.1 Repository\n"+
            ">       [directory] - Names the insertion point to begin the import\n"+
            ">           Defaults to rootDirectory if not specified or specified as *\n"+
            ">           If specified, it names the fully qualified directory into which\n"+
            ">           the contexts will be imported\n"+
            ">       [Y/N] - Specifies whether to use the IDataBincoder or RPCBincoder to Export\n"+
            ">           The default is Y - to use the IDataBinCoder\n"+
            ">           Specify N to force the RPCBinCoder to be used\n"+
            ">\n"+
            ">           NOTE: You must run the RepoMigrate import utiltiy using the same Coder\n"+
            ">           format used to create the export file\n"+
            ">       [importFilename] - Names a file that is used as input to the utility\n"+
            ">           Default importFilename is RepositoryExport.dat\n"+
            ">\n"+
            ">   end\n"+
            ">     - Terminate the utility\n"+
            ">\n"+
            ">   help\n"+
            ">     - displays this message"}
,{"Help30", ">Repository V3.0 Migration Utility commands:\n"+
            ">\n"+
            ">   display [context]\n"+
            ">     - Display contents of a V3.0 Repository Context\n"+
            ">\n"+
            ">   export [context] [Y/N] [exportFilename] [renameProperties]\n"+
            ">     - Export V3 Repository contexts optionally renaming them during the export\n"+
            ">       [context] -  Names the context to be exported\n"+
            ">           Default context is * which exports the entire Repository\n"+
            ">       [Y/N] - Specifies whether to use the IDataBincoder or RPCBincoder for the Export\n"+
            ">           The default is Y - to use the IDataBinCoder\n"+
            ">           Specify N to force the RPCBinCoder to be used\n"+
            ">           NOTE: You must run the RepoMigrate import utiltiy using the same Coder format\n"+
            ">       [exportFilename] - Names the output file created by the export\n"+
            ">           Default exportFilename is RepositoryExport.dat\n"+
            ">       [renameProperties] - Names a properties file used to control context renaming during export\n"+
            ">           If Specified, renameProperties must name a properties file to control the renaming of contexts\n"+
            ">           The format of the properties file is oldname=newname, with an entry for every context that is to be renamed\n"+
            ">           An oldname that ends in an * will rename all contexts that begin with the specified name\n"+
            ">           For example, WmQueue=Queuing will cause the only WmQueue Context to be renamed\n"+
            ">           While WmQueue*=Queuing, will cause all contexts beginnign with WmQueue to be renamed\n"+
            ">\n"+
            ">   end\n"+
            ">     - Terminate the utility\n"+
            ">\n"+
            ">   help\n"+
            ">     - displays this message"}
,{"Help20", ">Repository V2.0 Migration Utility commands:\n"+
            ">\n"+
            ">   display [context]\n"+
            ">     - Display contents of a V2.0 Repository context\n"+
            ">\n"+
            ">   export [context] [Y/N] [exportFilename] [renameProperties]\n"+
            ">     - Export V2 Repository contexts optionally renaming them during the export\n"+
            ">       [context] -  Names the context to be exported\n"+
            ">           Default context is * which exports the entire Repository\n"+
            ">           A context name ending in *, will export all contexts beginning the specified name\n"+
            ">           For example, specifying WmQueue will cause only the WmQueue context to be export\n"+
            ">           while specifying WmQueue* will cause all contexts beginning with WmQueue to be exported\n"+
            ">       [Y/N] - Specifies whether to use the IDataBincoder or RPCBincoder for the Export\n"+
            ">           The default is Y - to use the IDataBinCoder\n"+
            ">           Specify N to force the RPCBinCoder to be used\n"+
            ">           NOTE: You must run the RepoMigrate import utiltiy using the same Coder format\n"+
            ">       [exportFilename] - Names the output file created by the export\n"+
            ">           Default exportFilename is RepositoryExport.dat\n"+
            ">       [renameProperties] - Names a properties file used to control context renaming during export\n"+
            ">           If Specified, renameProperties must name a properties file to control the renaming of contexts\n"+
            ">           The format of the properties file is oldname=newname, with an entry for every context that is to be renamed\n"+
            ">           An oldname that ends in an * will rename all contexts that begin with the specified name\n"+
            ">           For example, WmQueue=Queuing will cause the only WmQueue Context to be renamed\n"+
            ">           While WmQueue*=Queuing, will cause all contexts beginnign with WmQueue to be renamed\n"+
            ">\n"+
            ">   end\n"+
            ">     - Terminate the utility\n"+
            ">\n"+
            ">   help\n"+
            ">     - displays this message"}
,{"CmdPrompt", "Enter Command => "}

, {"BAR.0023.1501", "[BAR.0023.1501] Migration: exception:{0}"}

, {"BAR.0023.1503", "[BAR.0023.1503] Migration: import not implemented in {0}, use RepoMigrate to import"}

	};
}
