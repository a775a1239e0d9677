/*
 * Holds the application-wide preference values as one shared instance. create builds it once,
 * fills in platform-dependent browser and PDF reader commands plus tab-location defaults, and
 * registers it with the ApplicationMediator. Later callers reach it through getInstance, which
 * stays null until create has run. Typed helpers store booleans as strings, test the tab locations
 * against the top value, and reset every tip flag.
 */
package com.talrero.caffeine.pref;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.utils.CaffeineUtils;

import java.util.Enumeration;
import java.util.Properties;

/**
 *
 * <p>
 * A singleton object that represents the top level preferences for Caffeine.
 * This class is a container for the data. Client classes should
 * extend the functionality of this object, not modify it.
 */
public class CaffeinePreferences extends DefaultPreferenceModel {
	/**
	 * Value stored under the tab-location keys; isPrimaryTabsOnTop and isSecondaryTabsOnTop
	 * compare against it through CaffeineStrings.equals.
	 */
	public static String KEY_TOP = "top";
	public static String KEY_BOTTOM = "bottom";
	/**
	 * Prefix shared by the UI keys, so APPEARANCE_PRIMARY_TABS_LOC becomes
	 * "ui.appearance.primaryTabsOnTop".
	 */
	private static final String UI_PREFIX = "ui.";
	/**
	 * Keys beginning with this prefix are the tip flags that resetFYIs sets to FALSE.
	 */
	public static final String TIP_PREFIX = "tip.";
	public static final String APPEARANCE_PRIMARY_TABS_LOC =
		UI_PREFIX + "appearance.primaryTabsOnTop";
	public static final String APPEARANCE_SECONDARY_TABS_LOC =
		UI_PREFIX + "appearance.secondaryTabsOnTop";
	public static final String PRIMARY_BROWSER =
		UI_PREFIX + "browser.primaryCmd";
	public static final String READER_PDF =
		UI_PREFIX + "acrobatReaderPath";
	public static final String APPEARANCE_FIX_FONT =
		UI_PREFIX + "appearance.flowTabsOnTop";
	public static final String TRUE = Boolean.TRUE.toString();
	public static final String FALSE = Boolean.FALSE.toString();
	/**
	 * Token placed at the end of both browser command templates below, where the templates carry
	 * it as literal text.
	 */
	public static final String URL_PLACEHOLDER = "%url%";
	private static final String WIN_PRIMARY_BROWSER =
		"rundll32 url.dll,FileProtocolHandler " + URL_PLACEHOLDER;
	private static final String UNIX_PRIMARY_BROWSER =
		"netscape " + URL_PLACEHOLDER;
	public static final String WIN_READER_PDF =
		"cmd.exe /c start ";
	private static final String UNIX_READER_PDF =
		"/usr/bin/acroread ";
	/**
	 * Shared instance that create assigns; getInstance returns it as it is.
	 */
	protected static CaffeinePreferences gConfig = null;
	/////////////////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	/////////////////////////////////////////////////////////////////////////////
	public static CaffeinePreferences create() {
		// The first call builds the instance, and each later call returns that same one unchanged.
		if ( null == gConfig ) {
			gConfig = new CaffeinePreferences();
		}
		return gConfig;
	}
	protected CaffeinePreferences() {
		this(
			(String[][]) null
		);
	}
	protected CaffeinePreferences( String[][] props ) {
		super();
		// init runs before registration, so the mediator receives an instance that already holds
		// its defaults.
		init( props );
		ApplicationMediator.getInstance().registerSingleton(
			this
		);
	}
	private void init( String[][] props ) {
		// Caller-supplied pairs are applied first, so the platform commands and tab locations set
		// next overwrite any values that props gave for those four keys.
		setProperties( props );

		// On Windows PRIMARY_BROWSER becomes "rundll32 url.dll,FileProtocolHandler %url%"; on any
		// other platform it becomes "netscape %url%".
		if (ApplicationMediator.getInstance().isWindowsPlatform()) {
			setProperty( PRIMARY_BROWSER, WIN_PRIMARY_BROWSER );
			setProperty( READER_PDF, WIN_READER_PDF );			
		}
		else {
			setProperty( PRIMARY_BROWSER, UNIX_PRIMARY_BROWSER );
			setProperty( READER_PDF, UNIX_READER_PDF );
		}
		// DEFAULT SETTINGS
		setProperty( APPEARANCE_PRIMARY_TABS_LOC, KEY_TOP );
		setProperty( APPEARANCE_SECONDARY_TABS_LOC, KEY_TOP );
	}
	/////////////////////////////////////////////////////////////////////////////
	//
	// Static Accessors
	//
	/////////////////////////////////////////////////////////////////////////////
	public static final CaffeinePreferences getInstance() {
		// Returns null until create has assigned gConfig.
		return gConfig;
	}
	/////////////////////////////////////////////////////////////////////////////
	//
	// High-Level Public Accessors
	//
	/////////////////////////////////////////////////////////////////////////////
	public void setBoolean( String property, boolean booleanValue ) {
		// Conversion goes through CaffeineUtils so that getBoolean can read the same string form
		// back.
		String value = CaffeineUtils.booleanToString( booleanValue );
		setProperty( property, value );
	}
	public boolean getBoolean( String property ) {
		// Reads the Properties object directly, so an absent key passes null to stringToBoolean,
		// and that method decides the result.
		Properties p = getProperties();
		boolean booleanValue = CaffeineUtils.stringToBoolean(
			p.getProperty( property )
		);
		return booleanValue;
	}
	public boolean isPrimaryTabsOnTop() {
		// Reads through the shared instance rather than this object, so the answer reflects
		// gConfig whichever instance the method is called on.
		String primaryTabsLoc = getInstance().getProperty(
			APPEARANCE_PRIMARY_TABS_LOC
		);
		// Only KEY_TOP counts as on top; "bottom", any other string or a missing key gives false.
		if (
			CaffeineStrings.equals(
				primaryTabsLoc, KEY_TOP
			)
		) {
			return true;
		}
		return false;
	}
	public boolean isSecondaryTabsOnTop() {
		// Same check as isPrimaryTabsOnTop, applied to the secondary tab key.
		String secondaryTabsLoc = getInstance().getProperty(
			APPEARANCE_SECONDARY_TABS_LOC
		);
		if (
			CaffeineStrings.equals(
				secondaryTabsLoc, KEY_TOP
			)
		) {
			return true;
		}
		return false;
	}
	public void resetFYIs() {
		Properties p = getProperties();
		// Walks every key in the backing Properties and skips keys that are not Strings. Only keys
		// starting with "tip." are set to "false": "tip.welcome" becomes "false", while
		// "ui.browser.primaryCmd" is left alone.
		Enumeration keys = p.keys();
		Object element = null;
		String id = null;
		while( keys.hasMoreElements() ) {
			element = keys.nextElement();
			if ( null != element ) {
				if ( element instanceof String ) {
					id = (String)element;
					if ( id.startsWith( TIP_PREFIX ) ) {
						setProperty( id, FALSE );
					}
				}
			}
		}
	}
	/**
	 * Stores the string without checking it; isPrimaryTabsOnTop treats any value other than
	 * KEY_TOP as not on top.
	 */
	public void setPrimaryTabLocation(String primaryTabLocation) {
		setProperty(APPEARANCE_PRIMARY_TABS_LOC, primaryTabLocation);
	}
	public void setSecondaryTabLocation(String secondaryTabLocation) {
		setProperty(APPEARANCE_SECONDARY_TABS_LOC, secondaryTabLocation);
	}
}   /* END Class:CaffeinePreferences */
