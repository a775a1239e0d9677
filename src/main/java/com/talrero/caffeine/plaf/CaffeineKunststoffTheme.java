/*
 * Builds and holds the icons, fonts, colors, borders and text key bindings for a Kunststoff theme,
 * reading most fonts and colors through CaffeineDesktopProperty with a fallback value. initialize
 * stores the UIDefaults table first, because initializeColors reads its fallback colors from that
 * table, then runs the icon, font, color, border and key-binding steps in that order. The font,
 * color and border steps each return early once their flag is set, so repeated calls keep the
 * first values; the icon and key-binding steps rebuild on every call. Fonts and most borders are
 * UIDefaults.ProxyLazyValue objects, so the real font or border is created only when a defaults
 * table resolves it.
 */
package com.talrero.caffeine.plaf;

import com.incors.plaf.kunststoff.KunststoffTheme;
import com.sun.java.swing.plaf.windows.WindowsTreeUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.border.AbstractBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.DefaultEditorKit;

/**
 * Only reads from the UIDefaults table it is given and never puts values into it; callers fetch
 * each prepared value through its getter.
 */
public class CaffeineKunststoffTheme extends KunststoffTheme {
	
	/**
	 * Captured when the theme is constructed and passed to every
	 * CaffeineDesktopProperty.getInstance call, so setToolkit only has an effect if it is called
	 * before the font and color steps run.
	 */
	private Toolkit toolkit = Toolkit.getDefaultToolkit();
	/**
	 * Set by initialize before any step runs; initializeColors calls get on it, so calling
	 * initializeColors directly while this is null and the colors flag is unset throws a
	 * NullPointerException.
	 */
	private UIDefaults uiDefaultsTable;

	/**
	 * Boxed because ProxyLazyValue passes constructor arguments as an Object array, which
	 * reflection matches to FontUIResource(String, int, int).
	 */
	private static Integer INTEGER_TWELVE = new Integer( 12 );
	private static Integer INTEGER_FONT_PLAIN = new Integer( Font.PLAIN );
	private static Integer INTEGER_FONT_BOLD = new Integer( Font.BOLD );
	/**
	 * Each of these holds whatever CaffeineDesktopProperty.getInstance returns for a desktop key,
	 * typed as Object.
	 */
	private Object menuFont;
	private Object fixedControlFont;
	private Object controlFont;
	private Object messageFont;
	private Object windowFont;
	private Object toolTipFont;
	/**
	 * Desktop-backed colors whose fallbacks come from the UIDefaults table entries read in
	 * initializeColors.
	 */
	private Object controlTextColor;
	private Object selectionBackgroundColor;
	private Object selectionTextColor;
	private Object windowBackgroundColor;
	private Object controlHightlightColor;
	private Object controlShadowColor;
	private ColorUIResource darkGray;
	/**
	 * Lazy border values; the border object is built by reflection when the defaults table first
	 * resolves the entry.
	 */
	private UIDefaults.ProxyLazyValue menuBarBorder;
	private UIDefaults.ProxyLazyValue marginBorder;
	private UIDefaults.ProxyLazyValue internalFrameBorder;
	private UIDefaults.ProxyLazyValue popupMenuBorder;
	private UIDefaults.ProxyLazyValue progressBarBorder;
	private UIDefaults.ProxyLazyValue toolBarBorder;
	private UIDefaults.ProxyLazyValue etchedBorder;
	/**
	 * Built eagerly, unlike the lazy borders above.
	 */
	private BlankInsetBorder2 focusCellHighlightBorder;
	private BorderUIResource onePixelBlueBorder;
	private BorderUIResource onePixelGrayBorder;
	/**
	 * Holds the array returned by LookAndFeel.makeKeyBindings in initializeKeyBindings.
	 */
	private Object textComponentKeyBindings;


	/**
	 * initializeFonts, initializeColors and initializeBorders return early when their flag is
	 * true; the key-binding flag is set but only read through isKeyBindingsInitialized.
	 */
	private boolean fontsInitialized;
	private boolean colorsInitialized;
	private boolean bordersInitialized;
	private boolean keyBindingsInitialized;
	/**
	 * Lazy 12 point base fonts; they must be set before the desktop font properties are created,
	 * since those receive them as fallbacks.
	 */
	private UIDefaults.ProxyLazyValue dialogPlain12;
	private UIDefaults.ProxyLazyValue sansSerifPlain12;
	private UIDefaults.ProxyLazyValue monospacedPlain12;
	private UIDefaults.ProxyLazyValue dialogBold12;
	/**
	 * Null until initializeIcons runs.
	 */
	private Icon treeCollapsedIcon;
	private Icon treeExpandedIcon;

	/**
	 * Order matters: the table must be stored before initializeColors reads fallback colors from
	 * it, and each step depends only on values set by earlier lines or by itself.
	 */
	void initialize(UIDefaults someUIDefaults) {
		setUiDefaultsTable(someUIDefaults);
		initializeIcons();
		initializeFonts();
		initializeColors();
		initializeBorders();
		initializeKeyBindings();
	
	}
		
	/**
	 * Not guarded by a flag, so every initialize call replaces both icons with new ones from the
	 * Windows tree UI classes.
	 */
	protected void initializeIcons() {
		setTreeExpandedIcon(WindowsTreeUI.ExpandedIcon.createExpandedIcon());
		setTreeCollapsedIcon(WindowsTreeUI.CollapsedIcon.createCollapsedIcon());
	}
	
	protected void initializeFonts() {
		// Guards against rebuilding; a second initialize call keeps the first set of font
		// properties.
		if (this.fontsInitialized()) {
			return;
		}

		// create the base fonts
		setDialogPlain12(new UIDefaults.ProxyLazyValue(
				"javax.swing.plaf.FontUIResource", null, new Object[] {
						"Dialog", INTEGER_FONT_PLAIN, INTEGER_TWELVE }));
		setSansSerifPlain12(new UIDefaults.ProxyLazyValue(
				"javax.swing.plaf.FontUIResource", null, new Object[] {
						"SansSerif", INTEGER_FONT_PLAIN, INTEGER_TWELVE }));
		setMonospacedPlain12(new UIDefaults.ProxyLazyValue(
				"javax.swing.plaf.FontUIResource", null, new Object[] {
						"MonoSpaced", INTEGER_FONT_PLAIN, INTEGER_TWELVE }));
		setDialogBold12(new UIDefaults.ProxyLazyValue(
				"javax.swing.plaf.FontUIResource", null, new Object[] {
						"Dialog", INTEGER_FONT_BOLD, INTEGER_TWELVE }));

		// define desktop properties
		setMenuFont(CaffeineDesktopProperty.getInstance("win.menu.font",
				getDialogPlain12(), getToolkit()));
		// Each desktop font pairs a desktop property key with a base font as its second argument,
		// the same role the table colors play in initializeColors; the getters here read base
		// fonts set a few lines above.
		setFixedControlFont(CaffeineDesktopProperty.getInstance(
				"win.ansi.font", getMonospacedPlain12(), getToolkit()));
		setControlFont(CaffeineDesktopProperty.getInstance(
				"win.ansiVar.font", getDialogPlain12(), getToolkit()));
		setMessageFont(CaffeineDesktopProperty.getInstance(
				"win.messagebox.font", getDialogPlain12(), getToolkit()));
		setWindowFont(CaffeineDesktopProperty.getInstance(
				"win.frame.captionFont", getDialogBold12(), getToolkit()));
		setToolTipFont(CaffeineDesktopProperty.getInstance(
				"win.tooltip.font", getSansSerifPlain12(), getToolkit()));
		// Set only after every font is built, so an exception part-way leaves the flag false and
		// the next call starts over.
		setFontsInitialized(true);
	}
	
	protected void initializeColors() {
		// Returns early after the first successful run, even if the UIDefaults table has since
		// been replaced with setUiDefaultsTable.
		if (colorsInitialized()) {
			return;
		}

		// the raw values from the UI defaults table serve as fallbacks
		setControlTextColor(CaffeineDesktopProperty.getInstance(
				"win.button.textColor", getUiDefaultsTable().get(
						"controlText"), getToolkit()));

		// Falls back to the table's textHighlight entry when the desktop value is absent.
		setSelectionBackgroundColor(CaffeineDesktopProperty.getInstance(
				"win.item.highlightColor", getUiDefaultsTable().get(
						"textHighlight"), getToolkit()));

		setSelectionTextColor(CaffeineDesktopProperty.getInstance(
				"win.item.highlightTextColor", getUiDefaultsTable().get(
						"textHighlightText"), getToolkit()));

		setWindowBackgroundColor(CaffeineDesktopProperty.getInstance(
				"win.frame.backgroundColor", getUiDefaultsTable().get(
						"window"), getToolkit()));

		setControlHightlightColor(CaffeineDesktopProperty.getInstance(
				"win.3d.highlightColor", getUiDefaultsTable().get(
						"controlLtHighlight"), getToolkit()));

		setControlShadowColor(CaffeineDesktopProperty.getInstance(
				"win.3d.shadowColor", getUiDefaultsTable().get(
						"controlShadow"), getToolkit()));
		
		
		// A ColorUIResource rather than a plain Color, so Swing treats it as a look-and-feel value
		// that may be replaced when the look and feel changes.
		setDarkGray(new ColorUIResource(Color.darkGray));

		setColorsInitialized(true);
	}
	
	/**
	 * A ProxyLazyValue given a class and a method name calls that static method when resolved; one
	 * given only a class name, as for the margin border, calls its no-argument constructor.
	 */
	protected void initializeBorders() {
		if (bordersInitialized()) {
			return;
		}

		// JMenuBar border
		setMenuBarBorder(new UIDefaults.ProxyLazyValue(
				"javax.swing.plaf.basic.BasicBorders", "getMenuBarBorder"));

		// AbstractButton border
		setMarginBorder(new UIDefaults.ProxyLazyValue(
				"javax.swing.plaf.basic.BasicBorders$MarginBorder"));

		// JInternalFrame border
		setInternalFrameBorder(new UIDefaults.ProxyLazyValue(
				"com.sun.java.swing.plaf.windows.WindowsBorders",
				"getInternalFrameBorder"));

		// JPopupMenu border
		setPopupMenuBorder(new UIDefaults.ProxyLazyValue(
				"javax.swing.plaf.basic.BasicBorders",
				"getInternalFrameBorder"));

		// JProgressBar border
		setProgressBarBorder(new UIDefaults.ProxyLazyValue(
				"com.sun.java.swing.plaf.windows.WindowsBorders",
				"getProgressBarBorder"));

		// JToolBar border
		setToolBarBorder(new UIDefaults.ProxyLazyValue(
				"com.sun.java.swing.plaf.windows.WindowsBorders",
				"getToolBarBorder"));

		// EtchedBorder UIResource
		setEtchedBorder(new UIDefaults.ProxyLazyValue(
				"javax.swing.plaf.BorderUIResource",
				"getEtchedBorderUIResource"));

		// JTable, JTree focus border
		setFocusCellHighlightBorder(new BlankInsetBorder2());

		// The two one-pixel line borders are wrapped in BorderUIResource and built eagerly with
		// colors from Colors.
		setOnePixelBlueBorder(new BorderUIResource(new LineBorder(
				Colors.BORDER_BLUE, 1)));
		setOnePixelGrayBorder(new BorderUIResource(new LineBorder(
				Colors.NOT_SELECTED_TITLE_COLOR, 1)));

		// Set last, so a failure while building any border leaves the flag false and the next call
		// rebuilds them all.
		setBordersInitialized(true);
	}

	protected void setOnePixelGrayBorder(BorderUIResource borderUIResource) {
		this.onePixelGrayBorder = borderUIResource;
	}

	/**
	 * Not guarded by a flag, so each call builds a fresh binding array; makeKeyBindings reads the
	 * list as alternating keystroke and action-name entries, twelve pairs here, so the list must
	 * keep an even length.
	 */
	public void initializeKeyBindings() {
		setTextComponentKeyBindings((LookAndFeel.makeKeyBindings(new Object[] {
				"control C", DefaultEditorKit.copyAction, "control V",
				DefaultEditorKit.pasteAction, "control X",
				DefaultEditorKit.cutAction, "COPY",
				DefaultEditorKit.copyAction, "PASTE",
				DefaultEditorKit.pasteAction, "CUT", DefaultEditorKit.cutAction,
				"control A", DefaultEditorKit.selectAllAction, "HOME",
				DefaultEditorKit.beginLineAction, "END",
				DefaultEditorKit.endLineAction, "shift HOME",
				DefaultEditorKit.selectionBeginLineAction, "shift END",
				DefaultEditorKit.selectionEndLineAction, "ENTER",
				JTextField.notifyAction })));
		setKeyBindingsInitialized(true);
	}

	/**
	 * gets the color for ControlShadow
	 */
	public Object getControlShadowColor() {
		return this.controlShadowColor;
	}
	
	/**
	 * Sets the color for ControlShadow
	 */
	public void setControlShadowColor(Object controlShadowColor) {
		this.controlShadowColor = controlShadowColor;
	}

	/**
	 * gets the dark gray color
	 */
	public ColorUIResource getDarkGray() {
		return this.darkGray;
	}

	/**
	 * Sets the dark gray color
	 */
	public void setDarkGray(ColorUIResource darkGray) {
		this.darkGray = darkGray;
	}

	/**
	 * gets the MenuBar border
	 */
	public UIDefaults.ProxyLazyValue getMenuBarBorder() {
		return this.menuBarBorder;
	}

	/**
	 * sets the MenuBar border
	 */
	public void setMenuBarBorder(UIDefaults.ProxyLazyValue menuBarBorder) {
		this.menuBarBorder = menuBarBorder;
	}

	/**
	 * gets the margin border
	 */
	public UIDefaults.ProxyLazyValue getMarginBorder() {
		return this.marginBorder;
	}

	/**
	 * sets the margin border
	 */
	public void setMarginBorder(UIDefaults.ProxyLazyValue marginBorder) {
		this.marginBorder = marginBorder;
	}

	/**
	 * gets the internal frame border
	 */
	public UIDefaults.ProxyLazyValue getInternalFrameBorder() {
		return this.internalFrameBorder;
	}

	/**
	 * sets the internal frame border
	 */
	public void setInternalFrameBorder(
			UIDefaults.ProxyLazyValue internalFrameBorder) {
		this.internalFrameBorder = internalFrameBorder;
	}

	/**
	 * gets the popup menu border
	 */
	public UIDefaults.ProxyLazyValue getPopupMenuBorder() {
		return this.popupMenuBorder;
	}

	/**
	 * sets the popup menu border
	 */
	public void setPopupMenuBorder(UIDefaults.ProxyLazyValue popupMenuBorder) {
		this.popupMenuBorder = popupMenuBorder;
	}

	/**
	 * gets the progress bar border
	 */
	public UIDefaults.ProxyLazyValue getProgressBarBorder() {
		return this.progressBarBorder;
	}

	/**
	 * sets the progress bar border
	 */
	public void setProgressBarBorder(UIDefaults.ProxyLazyValue progressBarBorder) {
		this.progressBarBorder = progressBarBorder;
	}

	/**
	 * gets the toolbar border
	 */
	public UIDefaults.ProxyLazyValue getToolBarBorder() {
		return this.toolBarBorder;
	}

	/**
	 * sets the toolbar border
	 */
	public void setToolBarBorder(UIDefaults.ProxyLazyValue toolBarBorder) {
		this.toolBarBorder = toolBarBorder;
	}

	/**
	 * gets the etched border
	 */
	public UIDefaults.ProxyLazyValue getEtchedBorder() {
		return this.etchedBorder;
	}

	/**
	 * sets the etched border
	 */
	public void setEtchedBorder(UIDefaults.ProxyLazyValue etchedBorder) {
		this.etchedBorder = etchedBorder;
	}

	/**
	 * gets the focus cell highlight border
	 */
	public BlankInsetBorder2 getFocusCellHighlightBorder() {
		return this.focusCellHighlightBorder;
	}

	/**
	 * sets the focus cell highlight border
	 */
	public void setFocusCellHighlightBorder(BlankInsetBorder2 focusCellHighlightBorder) {
		this.focusCellHighlightBorder = focusCellHighlightBorder;
	}

	/**
	 * gets the one pixel blue border
	 */
	public BorderUIResource getOnePixelBlueBorder() {
		return this.onePixelBlueBorder;
	}
	
	/**
	 * gets the one pixel gray border
	 */
	public BorderUIResource getOnePixelGrayBorder() {
		return this.onePixelGrayBorder;
	}

	/**
	 * sets the one pixel blue border
	 */
	public void setOnePixelBlueBorder(BorderUIResource onePixelBlueBorder) {
		this.onePixelBlueBorder = onePixelBlueBorder;
	}

	/**
	 * gets the key bindings for text components
	 */
	public Object getTextComponentKeyBindings() {
		return this.textComponentKeyBindings;
	}

	/**
	 * sets the key bindings for text components
	 */
	public void setTextComponentKeyBindings(Object textComponentKeyBindings) {
		this.textComponentKeyBindings = textComponentKeyBindings;
	}

	/**
	 * gets the toolkit
	 */
	public Toolkit getToolkit() {
		return this.toolkit;
	}

	/**
	 * sets the toolkit
	 */
	public void setToolkit(Toolkit toolkit) {
		// Only affects desktop properties created afterwards; properties already built keep the
		// toolkit they were given.
		this.toolkit = toolkit;
	}

	/**
	 * gets uiDefaultsTable
	 */
	public UIDefaults getUiDefaultsTable() {
		return this.uiDefaultsTable;
	}

	/**
	 * sets uiDefaultsTable
	 */
	public void setUiDefaultsTable(UIDefaults uiDefaultsTable) {
		// Called by initialize as its first step; replacing the table later does not refresh
		// colors already built.
		this.uiDefaultsTable = uiDefaultsTable;
	}


	/**
	 * Gets the dialog plain 12 object
	 */
	public UIDefaults.ProxyLazyValue getDialogPlain12() {
		return this.dialogPlain12;
	}

	/**
	 * Sets the dialog plain 12 object
	 */
	public void setDialogPlain12(UIDefaults.ProxyLazyValue dialogPlain12) {
		this.dialogPlain12 = dialogPlain12;
	}

	/**
	 * Gets the sansSerifPlain12 font object
	 */
	public UIDefaults.ProxyLazyValue getSansSerifPlain12() {
		return this.sansSerifPlain12;
	}

	/**
	 * Sets the sansSerifPlain12 font object
	 */
	public void setSansSerifPlain12(UIDefaults.ProxyLazyValue sansSerifPlain12) {
		this.sansSerifPlain12 = sansSerifPlain12;
	}

	/**
	 * gets the monospacedPlain12 font
	 */
	public UIDefaults.ProxyLazyValue getMonospacedPlain12() {
		return this.monospacedPlain12;
	}

	/**
	 * sets the monospacedPlain12 font
	 */
	public void setMonospacedPlain12(UIDefaults.ProxyLazyValue monospacedPlain12) {
		this.monospacedPlain12 = monospacedPlain12;
	}

	/**
	 * gets the dialog bold font
	 */
	public UIDefaults.ProxyLazyValue getDialogBold12() {
		return this.dialogBold12;
	}

	/**
	 * sets the dialog bold font
	 */
	public void setDialogBold12(UIDefaults.ProxyLazyValue dialogBold12) {
		this.dialogBold12 = dialogBold12;
	}
	
	/**
	 * gets menuFont
	 */
	public Object getMenuFont() {
		return this.menuFont;
	}
	
	/**
	 * sets menuFont
	 */
	public void setMenuFont(Object menuFont) {
		this.menuFont = menuFont;
	}

	/**
	 * gets fixedControlFont
	 */
	public Object getFixedControlFont() {
		return this.fixedControlFont;
	}
	
	/**
	 * sets fixedControlFont
	 */
	public void setFixedControlFont(Object fixedControlFont) {
		this.fixedControlFont = fixedControlFont;
	}

	/**
	 * gets controlFont
	 */
	public Object getControlFont() {
		return this.controlFont;
	}
	
	/**
	 * sets controlFont
	 */
	public void setControlFont(Object controlFont) {
		this.controlFont = controlFont;
	}

	/**
	 * gets messageFont
	 */
	public Object getMessageFont() {
		return this.messageFont;
	}
	
	/**
	 * sets messageFont
	 */
	public void setMessageFont(Object messageFont) {
		this.messageFont = messageFont;
	}
	
	/**
	 * gets windowFont
	 */
	public Object getWindowFont() {
		return this.windowFont;
	}
	
	/**
	 * sets windowFont
	 */
	public void setWindowFont(Object windowFont) {
		this.windowFont = windowFont;
	}
	
	/**
	 * gets toolTipFont
	 */
	public Object getToolTipFont() {
		return this.toolTipFont;
	}
	
	/**
	 * sets toolTipFont
	 */
	public void setToolTipFont(Object toolTipFont) {
		this.toolTipFont = toolTipFont;
	}
	
	/**
	 * gets selectionBackgroundColor
	 */
	public Object getSelectionBackgroundColor() {
		return this.selectionBackgroundColor;
	}
	
	/**
	 * sets selectionBackgroundColor
	 */
	public void setSelectionBackgroundColor(Object selectionBackgroundColor) {
	  this.selectionBackgroundColor = selectionBackgroundColor;
	}
	
	/**
	 * gets selectionTextColor
	 */
	public Object getSelectionTextColor() {
		return this.selectionTextColor;
	}
	
	/**
	 * sets selectionTextColor
	 */
	public void setSelectionTextColor(Object selectionTextColor) {
		this.selectionTextColor = selectionTextColor;
	}
	
	/**
	 * gets windowBackgroundColor
	 */
	public Object getWindowBackgroundColor() {
		return this.windowBackgroundColor;
	}
	
	/**
	 * sets windowBackgroundColor
	 */
	public void setWindowBackgroundColor(Object windowBackgroundColor) {
		this.windowBackgroundColor = windowBackgroundColor;
	}

	/**
	 * Gets controlHightlightColor
	 */
	public Object getControlHightlightColor() {
		return this.controlHightlightColor;
	}
	
	/**
	 * sets controlHightlightColor
	 */
	public void setControlHightlightColor(Object controlHightlightColor) {
		this.controlHightlightColor = controlHightlightColor;
	}
	
	/**
	 * get controlTextColor
	 */
	public Object getControlTextColorProperty() {
		// Returns the value stored by setControlTextColor; the Property suffix means it does not
		// pair with that setter under bean naming.
		return this.controlTextColor;
	}

	/**
	 * set controlTextColor
	 */
	public void setControlTextColor(Object controlTextColor) {
		this.controlTextColor = controlTextColor;
	}

	/**
	 *@return Returns the fontsInitialized.
	 */
	public boolean fontsInitialized() {
		return fontsInitialized;
	}
	/**
	 * Sets fontsInitialized
	 */
	public void setFontsInitialized(boolean fontsInitialized) {
		this.fontsInitialized = fontsInitialized;
	}
	/**
	 *@return Returns the colorsInitialized.
	 */
	public boolean colorsInitialized() {
		return colorsInitialized;
	}
	/**
	 * Sets colorsInitialized
	 */
	public void setColorsInitialized(boolean colorsInitialized) {
		this.colorsInitialized = colorsInitialized;
	}
	/**
	 *@return Returns the bordersInitialized.
	 */
	public boolean bordersInitialized() {
		return bordersInitialized;
	}
	/**
	 * Sets bordersInitialized
	 */
	public void setBordersInitialized(boolean bordersInitialized) {
		this.bordersInitialized = bordersInitialized;
	}
	/**
	 *@return Returns the keyBindingsInitialized.
	 */
	public boolean isKeyBindingsInitialized() {
		return keyBindingsInitialized;
	}
	/**
	 * Sets keyBindingsInitialized
	 */
	public void setKeyBindingsInitialized(boolean keyBindingsInitialized) {
		this.keyBindingsInitialized = keyBindingsInitialized;
	}	
	
	/**
	 * Empty border with a fixed two pixel inset on every side.
	 */
	private static class BlankInsetBorder2 extends AbstractBorder {

		/**
		 * Ignores the insets argument and returns a new 2, 2, 2, 2 Insets on each call;
		 * AbstractBorder paints nothing, so the border only reserves space.
		 */
		public Insets getBorderInsets(Component c, Insets insets) {
			return new Insets(2, 2, 2, 2);
		}
	}

	public Icon getTreeCollapsedIcon() {
		return treeCollapsedIcon;
	}

	public Icon getTreeExpandedIcon() {
		return treeExpandedIcon;
	}

	/**
	 * Private, so only initializeIcons assigns the tree icons.
	 */
	private void setTreeCollapsedIcon(Icon treeCollapsedIcon) {
		this.treeCollapsedIcon = treeCollapsedIcon;
	}

	private void setTreeExpandedIcon(Icon treeExpandedIcon) {
		this.treeExpandedIcon = treeExpandedIcon;
	}

}
