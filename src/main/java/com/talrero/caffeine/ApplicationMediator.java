package com.talrero.caffeine;

import COM.activesw.visual.util.VJUtil;

import com.incors.plaf.kunststoff.KunststoffLookAndFeel;
import com.talrero.caffeine.api.extension.ResourceManager;
import com.talrero.caffeine.dialog.Dialog;
import com.talrero.caffeine.dialog.SplashScreen;
import com.talrero.caffeine.extension.ExtensionPoint;
import com.talrero.caffeine.extension.ExtensionPointRegistrar;
import com.talrero.caffeine.extension.ExtensionRegistrar;
import com.talrero.caffeine.extension.PluginLoader;
import com.talrero.caffeine.form.Form;
import com.talrero.caffeine.form.FormFactory;
import com.talrero.caffeine.form.FormSchema;
import com.talrero.caffeine.help.HasHelp;
import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.pref.CaffeinePreferences;
import com.talrero.caffeine.pref.PreferenceManager;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.FileUtils;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.utils.NonLocalizableConstants;
import com.talrero.caffeine.utils.ThreadSleeper;
import com.wm.data.IData;
import com.wm.ite.api.Application;
import com.wm.ite.api.Command;
import com.wm.ite.api.CommandManager;
import com.wm.ite.api.Deck;
import com.wm.ite.api.DefaultSelectionManager;
import com.wm.ite.api.EditedObjectManager;
import com.wm.ite.api.Editor;
import com.wm.ite.api.ExitListener;
import com.wm.ite.api.IconManager;
import com.wm.ite.api.MenubarManager;
import com.wm.ite.api.PluginManager;
import com.wm.ite.api.SelectionManager;
import com.wm.ite.api.ToolPluginInterface;
import com.wm.ite.api.ToolbarManager;
import com.wm.ite.internal.CommandManagerImpl;
import com.wm.ite.internal.EditedObjectManagerImpl;
import com.wm.ite.internal.MenubarManagerImpl;
import com.wm.ite.internal.PluginManagerImpl;
import com.wm.ite.internal.ToolbarManagerImpl;
import com.wm.ite.resources.ITEUtil;
import com.wm.ite.util.BusyJHelper;
import com.wm.ite.util.Message;
import com.wm.ite.util.MessageDialog;
import com.wm.ite.util.MessageSet;
import com.wm.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class ApplicationMediator extends Application {
	/**
	 * Get the singleton resource manager.
	 */
	public static ResourceManager resourceManager = ResourceManager.getInstance();
	
	/**
	 * All application preference values
	 * should be retrieved through this Peference Service/Manager.
	 */
	public static PreferenceManager caffeinePreferenceManager;

	/**
	 * The default height of table/tree rows
	 */
	public static int DEFAULT_ROW_HEIGHT = NonLocalizableConstants.TREE_ROW_HEIGHT;
	
	/**
	 * The path to the plug-ins directory.
	 */
	public static final String PLUG_INS_DIR = NonLocalizableConstants.SP_USER_DIR + NonLocalizableConstants.SP_FILE_SEPARATOR + "plugins";

	/**
	 * The Reader thread name
	 */
	public static final String READER_THREAD_NAME = "Reader";
	
	/**
	 * The Caffeine application fixed width font.
	 */
	public static Font FONT_FIXEDWIDTH;
	public static Font FONT_FIXEDWIDTH_ITALIC;

	/**
	 * The Caffeine application dialog fonts.
	 */
	public static Font FONT_DIALOG_ITALIC_BOLD;
	public static Font FONT_DIALOG_ITALIC;
	public static Font FONT_DIALOG_BOLD;
	

	/**
	 * The Caffeine application border fonts.
	 */
	public static Font FONT_TITLE_BORDER;
	
	/**
	 * Singleton plug-ins loader.
	 */
	private static PluginLoader applicationPluginLoader;
	
	/**
	 * Singleton extension point registrar.
	 */
	private static ExtensionRegistrar extensionRegistrar; 
	
	/**
	 * Singleton UI application.
	 */
	private static ApplicationMediator applicationMediatorSingleton;

	/**
	 * Keep references to objects that should not be garbage collected. This
	 * defeats garbage collection for objects that are registered using method
	 * 'registerSingleton()'.
	 * 
	 * @see #registerSingleton(Object)
	 */
	private static Vector antiGarbageCollectionObjects = new Vector();

	/**
	 * Default locale for application resources.
	 */
	private static Locale applicationResourceLocale;

	/**
	 * Splash screen.
	 */
	private static SplashScreen splashScreen;

	/**
	 * Minimum delay for showing splash screen.
	 */
	private static ThreadSleeper splashDelayThread;
	
	// Application Level Properties
	private Clipboard applicationClipboard = new Clipboard(null);
	private boolean isProductionBuild = false;
	
	private Locale applicationLocale = Locale.getDefault();
	private boolean extensionPointsRegistered = false;
	
	/**
	 * This lets us know for whether or not to load JARs dependent on resources.
	 */
	private boolean isResourceFactoryInitialized = false;

	/**
	 * State of the last attempt to launch the reader.
	 */
	private boolean readerErr;
	private String localReader;
	
	
	/**
	 * This creates the singleton UI application object.
	 */
	public static ApplicationMediator create() {
		// Lazily creates the singleton; the constructor stores itself through init(), so create()
		// returns that stored instance rather than the new expression.
		if (getApplicationMediatorSingleton() == null) {
			new ApplicationMediator();
		}
		return getApplicationMediatorSingleton();
	}

	/**
	 * This is the constructor that is used,
	 * Typical use of this class is: ApplicationMediator.create().
	 * 
	 * @see com.talrero.caffeine.ApplicationMediator#create
	 */
	protected ApplicationMediator() {
		init();
	}
	
	public static boolean runningMacOS() {
		if (System.getProperty( "mrj.version") != null ) {
			return true;
		} else {
			return false;
		}
	}


	public static boolean runningWindows() {
		String os = System.getProperty("os.name");
		return (os != null && os.startsWith( "Win" )) ? true : false;
	}

	
	
	/**
	 * Application initialization.
	 */
	private void init() {
		try {
			// load the look and feel
			KunststoffLookAndFeel loadKunstoff = new KunststoffLookAndFeel();
			loadKunstoff.getDefaults();
			UIManager.getLookAndFeel();
			loadLookAndFeel();
			System.out.println("look and feel is > " + UIManager.getLookAndFeel().getClass());
			disableDefaultLookAndFeel();
			Icons.create();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			// The singleton is set even when the look and feel or icons fail to load.
			setApplicationMediatorSingleton(this); // set the singleton
			// Resource sets must be registered and registration of receptacles done before
			// plug-ins load, because canLoadPlugIns() checks both flags.
			initResourceFactory();
			registerDefaultPlugInReceptacles(); // PlugInPlugIns, etc.
			loadPreferences();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private void loadLookAndFeel() 
		throws ClassNotFoundException, UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException {
			
		// On Mac OS (detected through the mrj.version property) the platform look and feel is kept
		// and no class is loaded.
		if (runningMacOS()) {
			// Don't use any fancy L&Fs on Mac OS
		} else {
	 			Class lookAndFeelClass = this.getClass().getClassLoader().loadClass(getLookAndFeelClassName());
				UIManager.setLookAndFeel((LookAndFeel) lookAndFeelClass.newInstance());
		}
	}
	
	/**
	 * NOTE: in Caffeine, this can be overriden to provide a specific look and feel... a hook,
	 * unobstrusive as it is, to use the Caffeine L&F
	 * @return <code>String</code> The name of the LookAndFeel class to try loading. you can override this for custom L&Fs
	 */
	protected String getLookAndFeelClassName() {
		// The application.lookAndFeel system property overrides the default class name.
		return System.getProperty("application.lookAndFeel", "com.talrero.caffeine.plaf.CaffeineLookAndFeelII");
	}
	
	/**
	 * This is jsut the standard Caffeine receptacles that can be filled.
	 */
	public void registerDefaultPlugInReceptacles() {
		
		String[] receptacleClassNames = {
					"com.talrero.caffeine.server.ServerNodeExtensionPoint"		
		};
		registerExtenstionPoints( receptacleClassNames );
		setDefaultPlugInReceptaclesRegistered(true);
	}
	
	/**
	 * Only the ApplicationMediator should be able to set this state.
	 */
	private void setDefaultPlugInReceptaclesRegistered( boolean defaultReceptaclesAreRegistered ) {
		setExtensionPointsRegistered( defaultReceptaclesAreRegistered );
	}
	
	
	public void loadPlugins() {
		
		try {
			File pluginLoadingDirectory = new File(PLUG_INS_DIR);		
			setExtensionRegistrar( ExtensionRegistrar.getInstance() );
			setApplicationPluginLoader( PluginLoader.getInstance(this.getClass().getClassLoader()) );
			
			// Plug-ins load only after the default extension points are registered and the
			// resource factory is initialized; otherwise a stack trace is printed and nothing
			// loads.
			if (canLoadPlugIns()) {
				// The last argument is a 30000 ms value passed to the plug-in loader.
				getApplicationPluginLoader().startPluginLoading( getExtensionRegistrar(), resourceManager, pluginLoadingDirectory, 30000L );
			} else {
				new IllegalStateException().printStackTrace();
			}

		} catch (Exception e) {
			FormattedException uie = new FormattedException(e);
			showError(uie);
		}

	}
	
	
	/**
	  * Checks whether there is a state that allows the
	  * application to load plug-ins. 
	  * For example, if extension points are not registered then
	  * no plug-ins can be loaded.
	  */
	private boolean canLoadPlugIns() {
		return defaultReceptaclesAreRegistered() &&
			    resourceFactoryIsInitialized();
	}
	
	private boolean defaultReceptaclesAreRegistered() {
		return isExtensionPointsRegistered();
	}
	
	private boolean resourceFactoryIsInitialized() {
			return this.isResourceFactoryInitialized;
	}
	
	public void setLocale(Locale locale) {
		setApplicationLocale(locale);
	}
	
	public static Locale getApplicationResourceLocale() {
		return applicationResourceLocale;
	}
	
	public Locale getLocale() {
		return getApplicationLocale();
	}
	
	
	/**
	 * Loads the preferences, showing an error if they could not be loaded.
	 */
	private void loadPreferences() {
		try {
			caffeinePreferenceManager.loadPreferences();
					
		} catch (FormattedException x) {
			x.setProblem(CaffeineStrings.PROBLEM_LOADPROPERTY);
			showError(x);
		}
	}
	
	public void savePreferences() {
		try {
			caffeinePreferenceManager.savePreferences();
		} catch (FormattedException x) {
			x.setProblem(CaffeineStrings.PROBLEM_SAVEPROPERTY);
			showError(x);
		}
	}
	
	public static PreferenceManager getInternalPreferenceManager() {
		return caffeinePreferenceManager;
	}

	
	protected void initResourceFactory() {
		// register the common Icons resource set
		resourceManager.registerResourceSet(Icons.getInstance());
		// register the common UI I18N
		resourceManager.registerResourceSet(new CaffeineStrings());
		// prepared to loading plug-ins.
		setResourceFactoryInitialized( true );
	}
	
	
	private void setResourceFactoryInitialized( boolean resourceFactoryIsInitialized ) {
		isResourceFactoryInitialized = resourceFactoryIsInitialized;
	}
	

	/**
	 * Get the application object.
	 * Important - only one instance per application exists!
	 * 
	 * @see #create()
	 */
	public static final ApplicationMediator getInstance() {
		return getApplicationMediatorSingleton();
	}

	
	/**
	 * Registers a new singleton object in the anti-GC vector so that it does not
	 * get garbage collected.
	 * 
	 * @param singletonObject
	 *            Singleton object to be anti-GC'ed.
	 */
	public static void registerSingleton(Object singletonObject)
	{
		// Objects added here stay strongly reachable through a static vector for the life of the
		// class.
		getAntiGarbageCollectionObjects().addElement(singletonObject);
	}

	public void run() {
	}

	/**
	 * Calls System.exit. Override to actually do some stuff here.
	 * 
	 * @param exitCode
	 *            Exit code to be used upon exit.
	 */
	public void quit(int exitCode)
	{
		System.exit(exitCode);
	}
	
	
	/**
	 * Creates a Caffeine compliant Form View (aka Property Table).
	 */
	public Form createFormView(FormSchema form, IData data, boolean scrollable, boolean emptyValue) {
		return FormFactory.createFormView(form, data, scrollable, emptyValue);
	}

	public PluginLoader getApplicationPlugInLoader() {
		return getApplicationPluginLoader();
	}


	public Clipboard getClipboard() {
		return getApplicationClipboard();
	}
	
	
	public Transferable getClipboardContents()   {
	    Transferable contents =
		getApplicationClipboard().getContents(null);
	    return contents;
	}
	
	public boolean isProductionBuild() {
		return isProductionBuild;
	}
	
	public void setProductionBuild( boolean productionBuild ) {
		isProductionBuild = productionBuild;
	}
	
	
	public static void copyToClipboard(String text) {	    
	    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
	}
	
	public void showURLInBrowser(String aURL) {
		try {
			showURLInBrowserWithoutHandlingException(aURL);
		} catch (FormattedException e) {
			showErrorLater(e);
		}
	}

	public void showURLInBrowserWithoutHandlingException(String aURL) throws FormattedException {
		try {
			String commandToLaunchBrowser = CaffeinePreferences.getInstance().getProperty("ui.browser.primaryCmd");
			
			// A missing or empty browser command raises a formatted error before anything is
			// executed.
			if (commandToLaunchBrowser == null || CaffeineStrings.equals(commandToLaunchBrowser, "")) {
				String errorMessage = CaffeineStrings.formatError(CaffeineErrors.UNSPECIFIED_BROWSER_COMMAND_ERROR);
				FormattedException.throwNew(errorMessage);
			}
			// Every %url% token in the configured command is replaced by the URL before the
			// command is run.
			commandToLaunchBrowser = CaffeineStrings.replace(commandToLaunchBrowser, "%url%", aURL);
			Runtime.getRuntime().exec(commandToLaunchBrowser);
		} catch (IOException e) {
			FormattedException.throwNew(CaffeineStrings.formatError(CaffeineErrors.UIAPPLICATION_BROWSER_ERROR));
		}
	}
	
	/**
	 * Opens a file in the given reader. If the reader cannot be started, the user
	 * is asked for the reader's location and the launch is retried.
	 * @param reader The reader needed to open this type
	 * @param file The file to open in the target reader
	 */
	public void showFileInReader(String reader, String file) {
		
		setLocalReader(reader);
		String localFile = file;

		// Loops until a launch is not judged failed or the user cancels the file dialog; each pass
		// starts a new reader thread, so a wrong path picked again just asks again.
		while (true) {
			try {
				Thread launchReader = new Thread("Reader") {
						
						public void run() {
							try {
								ApplicationMediator.getInstance();
								String command;
								// The "cmd.exe /c start " reader gets the directory through /D and
								// only the bare file name, instead of the quoted full path used
								// for other readers.
								if (isWindowsPlatform() && "cmd.exe /c start ".equals(getLocalReader())) {
									String path = new File(localFile).getParent();
									String fileName = new File(localFile).getName();
									command = getLocalReader() + "/D\"" + path + "\" " + fileName;
								} else {
									String properFileName;
									boolean fileNameContainsSpaces = CaffeineUtils.doesContainASpace(localFile);
									// On Windows, file names containing a space are wrapped in
									// double quotes so the reader command sees them as one
									// argument; elsewhere the file is passed as its own argument.
									if (!fileNameContainsSpaces) {
										properFileName = localFile;
									} else {
										properFileName = surroundWithQuotes(localFile);
									}
									command = getLocalReader() + " " + properFileName;
								}
								Process p;
								if (isWindowsPlatform()) {
									p = Runtime.getRuntime().exec(command);
								} else {
									StringTokenizer readerTokens = new StringTokenizer(String.valueOf(getLocalReader()));
									String[] cmdArray = new String[readerTokens.countTokens() + 1];
									for (int i = 0; readerTokens.hasMoreTokens(); i++) {
										cmdArray[i] = readerTokens.nextToken();
									}
									cmdArray[cmdArray.length - 1] = localFile;
									p = Runtime.getRuntime().exec(cmdArray);
								}
								int result = p.waitFor();
								if (result == 0) { setReaderErr(false); }
								else { setReaderErr(true); }
							} catch (IOException x) {
								setReaderErr(true);
							} catch (InterruptedException e) {
								// An interrupted wait is not counted as a failure, so the caller
								// does not prompt for a new reader path.
								setReaderErr(false);
							}
						}
					};
				// readerErr is preset to true before the thread starts, so a thread that ends
				// within the one-second wait without clearing it counts as a failure.
				setReaderErr(true);
				launchReader.start();
				try {
					Thread.currentThread().sleep(1000);
					// Only a reader that has already exited with an error within one second
					// triggers the retry; a reader still running after one second is treated as
					// success even if it fails later.
					if (!launchReader.isAlive() && isReaderErr()) {
						throw new FormattedException(new Exception(), CaffeineStrings.PROBLEM_RUNBROWSER);
					}
				} catch (InterruptedException e) {
				}
			} catch (FormattedException e) {
				FileDialog fileDialog = new FileDialog(getParentForDialog(),
																							 CaffeineStrings.READER_PDF);
				fileDialog.show();
				// When the dialog is cancelled getFile() is null, so the local reader becomes a
				// string ending in "null"; it is only saved and retried when a file was chosen.
				setLocalReader(fileDialog.getDirectory() + fileDialog.getFile());
				if (fileDialog.getFile() != null) {
					
					// save the path to the PDF reader now that the user has re-entered the location
					CaffeinePreferences.getInstance().setProperty("ui.acrobatReaderPath",getLocalReader());
					
					continue;
				}
			}
			break;
		}
	}              
	
	private String surroundWithQuotes(String localFile) {
		StringBuffer quotedFileName = new StringBuffer();
		quotedFileName.append("\"");
		quotedFileName.append(localFile);
		quotedFileName.append("\"");
		String properFileName = quotedFileName.toString();
		return properFileName;
	}
	
	public static void showHelpForComponent( HasHelp aHelpComponent ) { 
		if (aHelpComponent == null) { return; }
		String filePath = aHelpComponent.getHelpURLString();  
		if (filePath == null) { return; }
		
		String urlFileName = null;
		if (filePath.startsWith("file://") || filePath.startsWith("http://")) {
			urlFileName = filePath;
		} else {
			urlFileName = FileUtils.fileNameToFileURLName( filePath );
		}

		if (urlFileName.startsWith("file://")) {
			int beginIndex = ("file://").length();
			File file = new File(urlFileName.substring(beginIndex));
			if (!file.exists()) {
				StringBuffer msg = new StringBuffer("Cannot show help file \"");
				msg.append(filePath);
				msg.append("\"; ");
				msg.append("file does not exist");
				CaffeineUtils.record( msg.toString() );
				return;
			}
		}

		// Display the correct file types based on read-in filetype (e.g. .pdf or .html)
		if (urlFileName.trim().endsWith( ".htm" ) || urlFileName.trim().endsWith( ".html" ) ||
			(urlFileName.startsWith( "http://" ))) {
			getInstance().showURLInBrowser(urlFileName);
			return;
		} 
		else if (urlFileName.trim().endsWith(".pdf")) {
			String reader = CaffeinePreferences.getInstance().getProperty("ui.acrobatReaderPath");
			getInstance().showFileInReader(reader, urlFileName);
			return;
		} 
		else {		
			StringBuffer msg = new StringBuffer("Cannot show help file \"");
			msg.append(filePath);
			msg.append("\"; ");
			msg.append("not a supported help file type");
			CaffeineUtils.record( msg.toString() );
		}                                     
	}                                       

	/**
	 * Return true if you are currently running on a Windows Platform.
	 */
	public static boolean isWindowsPlatform() {
		 String os = NonLocalizableConstants.SP_OS_NAME;
		 if (os != null && os.startsWith("Windows")) { return true; }
			else { return false; }
	}

	/**
	 * Return a JFrame to be used as the parent frame for a Dialog..
	 * Default implementation returns null.
	 */
	public JFrame getParentForDialog() {
		return null;
	}

	public static void showError(JFrame frame, String title, FormattedException x, String icon) {
		Dialog.showMessage
			(frame, title, x.getMessage(), x.getDetails(),
			 icon, Dialog.ERROR_WIDTH, null);
	}

	/**
	 * Shows an error dialog with title, reason, and explanation.
	 */
	public static void showError(JFrame frame, String title, FormattedException x) {
		Dialog.showMessage
			(frame, title, x.getMessage(), x.getDetails(),
			 "OptionPane.errorIcon", Dialog.ERROR_WIDTH, null);
	}
	
	/**
	 * Overloaded error method to handle a regular Exception
	 */
	public static void showError(JFrame dialogFrame, String title, Exception x) {
		showError(dialogFrame, title, new FormattedException(x));
	}
	
	

	public void showError(FormattedException aUiException) {
		showError(null, getProductName(), aUiException);
	}

	public void showErrorLater(FormattedException aUiException) {
		showErrorLater(null,getProductName(), aUiException);
	}

	public void showErrorLater(final String message, FormattedException aUIException) {
		final String localMessage = message;
		final FormattedException localEx = aUIException;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The dialog is queued twice on the event thread, so it appears after events
				// queued by the first pass as well.
				SwingUtilities.invokeLater(new Runnable()  { 
					public void run() {
						Dialog.showMessage(null, getTitle(), localMessage, localEx.getDetails(),
															 "OptionPane.errorIcon", Dialog.ERROR_WIDTH, null);
					}
				});
			}
		});
	}


	public String getProductName() {
		return null;
	}

	public static void showErrorLater(JFrame frame, String title, final FormattedException x) {
		final FormattedException localX = x;
		final JFrame localFrame = frame;
		final String localTitle = title;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showError(localFrame, localTitle, localX);
			}
		});
	}

	public static void showWarningLater(JFrame frame, String title, final FormattedException x) {
		final FormattedException localX = x;
		final JFrame localFrame = frame;
		final String localTitle = title;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showError(localFrame, localTitle, localX, "OptionPane.warningIcon");
			}
		});
	}
	
	public void showScrollableErrorLater(FormattedException x) {
		showScrollableErrorLater(null, getProductName(), x);
	}

	private static void showScrollableErrorLater(JFrame frame, String title, final FormattedException x) {
		final FormattedException localX = x;
		final JFrame localFrame = frame;
		final String localTitle = title;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Dialog.showMessageWithScrollbar(localFrame,
																				localTitle, localX.getMessage(),
																				Dialog.ERROR_WIDTH, Dialog.ERROR_WIDTH/3 * 2,
																				"OptionPane.errorIcon", true);
			}
		});
	}

	public int showScrollableError(FormattedException x) {
		return showScrollableError( null, getProductName(), x);
	}

	private static int showScrollableError(JFrame frame, String title, FormattedException x) {
		Dialog.showMessageWithScrollbar(frame,
										 title, x.getMessage(),
										 Dialog.ERROR_WIDTH, Dialog.ERROR_WIDTH/3 * 2, "OptionPane.errorIcon", true);
		return 0;
	}
	
	
	public static void showSplashScreen(ImageIcon splashImageIcon, int minDelay) {
		setSplashDelayThread( new ThreadSleeper (minDelay));
		setSplashScreen(new com.talrero.caffeine.dialog.SplashScreen(splashImageIcon));
		getSplashScreen().setVisible(true);
	}
	
	public static void hideSplashScreen() {
		if (getSplashDelayThread() != null) {			
			setSplashDelayThread( (ThreadSleeper) null );
		}
		if (getSplashScreen() != null) {
			getSplashScreen().setVisible(false);
			setSplashScreen( null );
		}
	}

	
	public void extractReason(FormattedException e, Exception sourceException) {
		String reason=null;
		// A null source or a NullPointerException maps to the internal error reason; an unmatched
		// type falls back to the exception's toString().
		if (sourceException == null || (sourceException instanceof NullPointerException)) {
			reason = CaffeineStrings.formatError(CaffeineErrors.UIAPPLICATION_INTERNAL_ERROR);
		} else if (sourceException instanceof UnknownHostException) {
			reason = CaffeineStrings.formatError(CaffeineErrors.UIAPPLICATION_UNKNOWNHOST_ERROR);
		} else if (sourceException instanceof FileNotFoundException) {
			reason = CaffeineStrings.formatError(CaffeineErrors.UIAPPLICATION_FILENOTFOUND_ERROR);
		}
		
		// If we couldn't come up with a reason based on the exception type, just use
		// the exception's toString() method to get a reason
		if (reason != null) {
			e.setReason(reason);
		} else {
			e.setReason(sourceException.toString());
		}
	}

	
	public void processArgs(String[] args) {
		if (args == null) { return; }
		for (int i = 0; i < args.length; i++) {
			// "-debug" only takes effect when a following argument exists, which is used as the
			// debug level; the match ignores case.
			if (CaffeineStrings.equalsIgnoreCase(args[i], "-debug") && args.length > i+1) {
				Debug.setLevel(args[i+1]);
			}
		}
		
	}
	
	
	public static ExtensionPointRegistrar getExtensionPointRegistrar() {		
		return ExtensionPointRegistrar.getInstance();
	}
	
	public static ExtensionRegistrar getPlugInRegistrar() {
		return ExtensionRegistrar.getInstance();
	}
	
		
	/**
	 * Each class name is instantiated with its no-arg constructor and registered; a class that
	 * cannot be loaded or created is printed and skipped so the others still register.
	 */
	public void registerExtenstionPoints(String[] extensionPointClassNames) {
		if (extensionPointClassNames == null) { return; }
		for (int i = 0; i < extensionPointClassNames.length; i++) {
				String receptacleClassName = extensionPointClassNames[i];
  			try {
          Class receptacleClass = Class.forName(receptacleClassName);
		      ExtensionPoint receptacle = (ExtensionPoint)receptacleClass.newInstance();
		      getExtensionPointRegistrar().register(receptacle);
          
			  } catch(ClassNotFoundException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        }
			
		}
		
	}
	
	/**
	 * The titles for the main application frame.
	 */
	private String title = ITEUtil.msg("application.defaultTitle");
	private String subTitle = ITEUtil.msg("application.defaultSubTitle");

	/**
	 * All the services that this ispa delegate on.
	 * These will be attached to the application when it starts up.
	 */
	private CommandManagerImpl commandManager;
	private MenubarManagerImpl menubarManager;
	private ToolbarManagerImpl toolbarManager;
	private PluginManagerImpl pluginManager;
	private SelectionManager selectionManager;
	private EditedObjectManagerImpl editedObjectManager;
	private com.wm.ite.api.PreferenceManager preferenceManager;

	private Hashtable editors;

	private Vector exitListeners;

	private Hashtable zones;

	/**
	 * Loads the application resource locale and fonts, then the preference manager.
	 */
	static {
		try {
			ResourceBundle nonStringResourceBundle = ResourceBundle.getBundle("com.talrero.caffeine.i18n.NonStringResourceBundle");
			if (nonStringResourceBundle != null) {
				applicationResourceLocale = nonStringResourceBundle.getLocale();
				FONT_FIXEDWIDTH = (Font) nonStringResourceBundle.getObject("FontFixedWidth");
				FONT_FIXEDWIDTH_ITALIC = (Font) nonStringResourceBundle.getObject("FontFixedWidthItalic");
				FONT_DIALOG_ITALIC_BOLD = (Font) nonStringResourceBundle.getObject("FontDialogItalicBold");
				FONT_DIALOG_ITALIC = (Font) nonStringResourceBundle.getObject("FontDialogItalic");
				FONT_DIALOG_BOLD = (Font) nonStringResourceBundle.getObject("FontDialogBold");
				FONT_TITLE_BORDER = (Font) nonStringResourceBundle.getObject("TitleBorderFont");
			}
		} catch (MissingResourceException e) {
			CaffeineUtils.handleMissingResourceException(e);
		}
		caffeinePreferenceManager = PreferenceManager.getInstance();
	}


	/**
	 * Initialize the Application.
	 */
	public void initApplication() {
		// Command.theApplication is set before the managers are built so that anything they create
		// can reach the application.
		super.initApplication();
		// set the command's application before anything happens.
		Command.theApplication = this;
		commandManager = new CommandManagerImpl();
		menubarManager = new MenubarManagerImpl();
		toolbarManager = new ToolbarManagerImpl();
		pluginManager = new PluginManagerImpl();
		selectionManager = new DefaultSelectionManager();

		editedObjectManager = new EditedObjectManagerImpl();
		preferenceManager = new com.wm.ite.api.PreferenceManager();
		editors = new Hashtable();

		setExitListeners( new Vector() );

		setZones( new Hashtable() );

		// now set the defaults for the managers
		commandManager.setApplication(this);
		toolbarManager.setApplication(this);
		editedObjectManager.setApplication(this);
		ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
		// Tooltips show and reshow after 250 ms.
		toolTipManager.setInitialDelay(250); // show tooltip after 250 ms

		toolTipManager.setReshowDelay(250);  // reshow tooltip after 250 ms

	}
	
	public JFrame getTopFrame() {
		return getParentForDialog();
	}

	public void destroy() {
		// getTopFrame() returns getParentForDialog(), which is null here, so destroy, the title
		// setters and the icon methods need a subclass that supplies a frame.
		getTopFrame().setVisible(false);

		pluginManager.unloadPlugins();
		System.exit(0);
	}
	
	public void setTitle(String newTitle) {
		title = newTitle;
		// A null title or subtitle is stored as an empty string before the full title is
		// formatted.
		if (title == null) {
			title = "";
		}
		String fullTitle = ITEUtil.msg("application.fullTitle",title,subTitle);
		getTopFrame().setTitle(fullTitle);
	}

	public String getTitle() {
		return  title;
	}

	public void setSubTitle(String newSubTitle) {
		subTitle = newSubTitle;
		if (subTitle == null) {
			subTitle = "";
		}
		String fullTitle = ITEUtil.msg("application.fullTitle",title,subTitle);
		getTopFrame().setTitle(fullTitle);
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setStatus(String msg) {
	}

	public JComponent getStatusZone(String zone) {
		return (JComponent)getZones().get(zone);
	}

	public void addStatusZone(String zone, JComponent comp) {
	}

	private void setIconImage(Image image) {
		getTopFrame().setIconImage(image);
	}
	public void setIconImage(Object resource) {
		setIconImage(IconManager.getImage(resource));
	}
	public Image getIconImage() {
		return  getTopFrame().getIconImage();
	}

	public void setStatus(String msg, boolean doTimeout) {
	}

	public void showError(String message) {
		new MessageDialog(getTopFrame(), getTitle(), message, 1);
	}

	public void showError(String message, boolean modal) {
		new MessageDialog(getTopFrame(), getTitle(), message, 1, modal);
	}

	public void showError(String message, Exception exception) {
		new MessageDialog(getTopFrame(), getTitle(), message, exception);
	}

	public void showError(String message, Exception exception, boolean modal) {
		new MessageDialog(getTopFrame(), getTitle(), message, exception, modal);
	}

	public void showWarning(String message) {
		new MessageDialog(getTopFrame(), getTitle(), message, 0);
	}

	public void showWarning(String message, boolean modal) {
		new MessageDialog(getTopFrame(), getTitle(), message, 0, modal);
	}

	public void showInfo(String message) {
		new MessageDialog(getTopFrame(), getTitle(), message, 2);
	}

	public void showInfo(String message, boolean modal) {
		new MessageDialog(getTopFrame(), getTitle(), message, 2, modal);
	}

	public void showMessage(Message message) {
		new MessageDialog(getTopFrame(), getTitle(), message);
	}

	public void showMessage(MessageSet messageSet) {
		new MessageDialog(getTopFrame(), getTitle(), messageSet);
	}

	public void showMessage(Message message, boolean modal) {
		new MessageDialog(getTopFrame(), getTitle(), message, modal);
	}

	public void showMessage(MessageSet messageSet, boolean modal) {
		new MessageDialog(getTopFrame(), getTitle(), messageSet, modal);
	}

	/**
	 * Marks the application as busy or no longer busy.
	 */
	public void makeBusy(boolean busy) {
		BusyJHelper.makeAllBusyByCount(busy);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public SelectionManager getSelectionManager() {
		return selectionManager;
	}

	public EditedObjectManager getEditedObjectManager() {
		return editedObjectManager;
	}

	public CommandManager getCommandManager() {
		return commandManager;
	}

	public MenubarManager getMenubarManager() {
		return menubarManager;
	}

	public ToolbarManager getToolbarManager() {
		return toolbarManager;
	}

	public com.wm.ite.api.PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	public Deck getNavigationDeck() {
		throw new UnsupportedOperationException("not implemented in ApplicationMediator");
	}

	public Deck getAnalysisDeck() {
		throw new UnsupportedOperationException("not implemented in ApplicationMediator"); 
	}

	public JPanel getToolbarPanel() {
		throw new UnsupportedOperationException("not implemented in ApplicationMediator"); 
	}

	public void showApp() {
		showApp(null,null);
	}
	
	/**
	 *
	 * @param location A point describing the preferred location for this
	 * frame as it was when it was last shown. A null value will result in
	 * the application being centered on the screen.
	 *
	 * @param size A dimension item describing the preferred size for this
	 * frame as it was when it was last shown. A null value will result in
	 * a preferred width and height of 800x600 being used.
	 *
	 */
	public void showApp(Point location, Dimension size) {
		setBounds(location, size);
		getTopFrame().setVisible(true);
	}

	private void setBounds(Point location, Dimension size) {
		Dimension screenSize = VJUtil.getScreenSize(this.getToolkit());
		Dimension prefSize;
		// With no saved size the frame is 800x600; either size is cut to fit the screen, e.g.
		// 1024x900 on a 1280x800 screen becomes 1024x800.
		if (size == null) {
			prefSize = new Dimension(800,600);
		} else {
			prefSize = new Dimension(size.width, size.height);
		}
		prefSize.width = Math.min(prefSize.width, screenSize.width);
		prefSize.height = Math.min(prefSize.height, screenSize.height);
		// With no saved location the frame is centered: a 800x600 frame on a 1280x800 screen sits
		// at (240,100).
		if (location == null) {
			location = new Point((screenSize.width - prefSize.width)/2,(screenSize.height - prefSize.height)/2);
		}
		// The location is then clamped so the frame lies fully on screen and never starts at a
		// negative coordinate.
		location.x = Math.min(location.x, screenSize.width - prefSize.width);
		location.y = Math.min(location.y, screenSize.height - prefSize.height);
		location.x = Math.max(location.x, 0);
		location.y = Math.max(location.y, 0);
		getTopFrame().setBounds(location.x, location.y, prefSize.width, prefSize.height);
	}

	public void showEditor(Object document, String editType) {
		showEditor(document, editType, null);
	}
	public void showEditor(Object document, String editType, Object editView) {
		Editor editor = (Editor)editors.get(editType);
		if (editor == null) {
			showError(ITEUtil.msg("application.noEditorForType", editType));
			return;
		}
		editor.edit(document, editView);
	}

	public Editor getShownEditor() {
		return null;
	}
	/**
	 * Editor lookup by name or type is not supported here; always returns null.
	 */
	public Editor getEditor(String nameOrType) {
		if (nameOrType == null) return null;
		return null;
	}

	public Enumeration getEditors() {
		return editors.elements();
	}

	/**
	 * Registers the given Editor with the application. This will make
	 * the editor available for opening Documents. If the name or one of
	 * the types is already registered, an error is shown for it and the
	 * existing registration is kept.
	 */
	public void registerEditor(Editor editor) {
		// A null editor, a non-Component editor, a null name or an empty type list throws before
		// anything is stored.
		if (editor == null)
			throw new NullPointerException(ITEUtil.msg("application.editorIsNull"));
		if (! ( editor instanceof Component) )
			throw new IllegalArgumentException
				(ITEUtil.msg("application.editorIsNotComponent",editor.getClass().getName()));
		String name = editor.getName();
		if (name == null)
			throw new IllegalArgumentException
				(ITEUtil.msg("application.editorIsNotNamed", editor.getClass().getName()));
		String[] types = editor.getEditableTypes();
		if ( (types == null) || (types.length == 0) )
			throw new IllegalArgumentException
				(ITEUtil.msg("application.editorHasNoTypes", name));
		// things are ok to store the editor now.
		if (editors.get(name) != null) {
			showError(ITEUtil.msg("application.editorAlreadyRegistered", name));
		} else {
			editors.put(name,editor);
		}
		for (int i = 0; i < types.length; i++) {
			// A null type is reported with its index and skipped; the other types are still
			// registered.
			if (types[i] == null) {
				showError(ITEUtil.msg("application.nullEditorType",
															ITEUtil.formatNumber(i),name));
			}
			else if (editors.get(types[i]) != null) {
				showError(ITEUtil.msg("application.editorTypeAlreadyRegistered",types[i]));
			}
			else {
				editors.put(types[i],editor);
			}
		}
	}

	public void showAnalyzer(String analyzerName) {
	}

	public ToolPluginInterface getToolPluginInterface(String name) {
		if (pluginManager == null) return null;
		return pluginManager.getToolPluginInterface(name);
	}

	public void addExitListener(ExitListener el) {
		getExitListeners().addElement(el);
	}

	public void removeExitListener(ExitListener el) {
		getExitListeners().removeElement(el);
	}

	public void setMenuOrderingHints(ResourceBundle hints) {
		menubarManager.setHints(hints);
	}

	public ResourceBundle getMenuOrderingHints() {
		return menubarManager.getHints();
	}

	public void setToolbarOrderingHints(ResourceBundle hints) {
		toolbarManager.setHints(hints);
	}

	public ResourceBundle getToolbarOrderingHints() {
		return toolbarManager.getHints();
	}

	public void setAcceleratorHints(ResourceBundle hints) {
		commandManager.setAcceleratorHints(hints);
	}

	public ResourceBundle getAcceleratorHints() {
		return commandManager.getAcceleratorHints();
	}


	/**
	  * This is just an example of how to run this class as a throwaway window...
	  */   
	public static void main(String[] args) {
		ApplicationMediator app = create();
		DefaultFrame	window	= new DefaultFrame();

		window.setTitle("ApplicationMediator");
		window.setSize(400, 400);
		window.addAppCloser();
		window.show();       
		app.run();
	}
	                            

	public static PluginLoader getApplicationPluginLoader() {
		return applicationPluginLoader;
	}
	
	public static void setApplicationPluginLoader(PluginLoader applicationPluginLoader) {
		ApplicationMediator.applicationPluginLoader = applicationPluginLoader;
	}

	public static ExtensionRegistrar getExtensionRegistrar() {
		return extensionRegistrar;
	}

	public static void setExtensionRegistrar( ExtensionRegistrar reg) {
		extensionRegistrar = reg;
	}


	public static ApplicationMediator getApplicationMediatorSingleton() {
		return applicationMediatorSingleton;
	}
	
	public static void setApplicationMediatorSingleton(ApplicationMediator applicationMediatorSingleton) {
		ApplicationMediator.applicationMediatorSingleton = applicationMediatorSingleton;
	}
	

	/**
	 * Return the anti-GC vector.
	 */
	public static Vector getAntiGarbageCollectionObjects() {
		return antiGarbageCollectionObjects;
	}
	         
	public static void setAntiGarbageCollectionObjects(Vector antiGarbageCollectionObjects) {
		ApplicationMediator.antiGarbageCollectionObjects = antiGarbageCollectionObjects;
	}

	
	public static SplashScreen getSplashScreen() {
		return splashScreen;
	}
	
	public static void setSplashScreen(SplashScreen splashScreen) {
		ApplicationMediator.splashScreen = splashScreen;
	}
	
	
	public static ThreadSleeper getSplashDelayThread() {
		return splashDelayThread;
	}
	
	public static void setSplashDelayThread(ThreadSleeper splashDelayThread) {
		ApplicationMediator.splashDelayThread = splashDelayThread;
	}

	public Clipboard getApplicationClipboard() {
		return applicationClipboard;
	}
	
	public void setApplicationClipboard(Clipboard applicationClipboard) {
		this.applicationClipboard = applicationClipboard;
	}
	
	public Locale getApplicationLocale() {
		return applicationLocale;
	}
	
	public void setApplicationLocale(Locale applicationLocale) {
		this.applicationLocale = applicationLocale;
	}
	
	/**
	 * Return true if the preliminary default receptacles are already registered.
	 */
	public boolean isExtensionPointsRegistered() {
	  return extensionPointsRegistered;
	}
	
	/**
	 * Sets whether the default receptacles are registered.
	 */
	public void setExtensionPointsRegistered(boolean extensionPointsRegistered) {
	  this.extensionPointsRegistered = extensionPointsRegistered;
	}
	
	public boolean isReaderErr() {
		return readerErr;
	}
	
	public void setReaderErr(boolean readerErr) {
		this.readerErr = readerErr;
	}
	
	public String getLocalReader() {
		return localReader;
	}
	
	public void setLocalReader(String localReader) {
		this.localReader = localReader;
	}

	public Vector getExitListeners() {
		return exitListeners;
	}
	
	public void setExitListeners(Vector exitListeners) {                     
	  this.exitListeners = exitListeners;
	}
	
	public Hashtable getZones() {
		return zones;
	}
	           
	public void setZones(Hashtable zones) {            
	  this.zones = zones;
	}

}
