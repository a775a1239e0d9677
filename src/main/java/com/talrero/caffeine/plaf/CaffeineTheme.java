/*
 * Builds and holds the fonts, colors, borders, frame width, tree icons and text key bindings this
 * theme exposes through its getters. initialize stores the given defaults table and then fills
 * each group in a fixed order. Desktop-backed values are CaffeineDesktopProperty instances, each
 * made from a property key, a fallback value and the shared toolkit. Fixed fonts and most borders
 * are ProxyLazyValues, so the real Swing resource is only built when the value is resolved. Fonts,
 * colors and borders each set a flag when done and return early on later calls, so calling
 * initialize again keeps their first values.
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

/*
 * Kunststoff theme whose fonts, colors and widths are taken from the Windows
 * desktop properties, falling back to the given UIDefaults values.
 */
public class CaffeineTheme extends KunststoffTheme {

	/**
	 * Passed to every CaffeineDesktopProperty built here; replacing it later does not change
	 * values that were already created with the old one.
	 */
	private Toolkit toolkit= Toolkit.getDefaultToolkit();
	/**
	 * Null until initialize stores it, and initializeColors reads its fallback colors from it.
	 */
	private UIDefaults uiDefaultsTable;
	/**
	 * Boxed size and style arguments, shared by every FontUIResource ProxyLazyValue.
	 */
	private static Integer INTEGER_TWELVE = new Integer(12);
	private static Integer INTEGER_FONT_PLAIN = new Integer(Font.PLAIN);
	private static Integer INTEGER_FONT_BOLD = new Integer(Font.BOLD);
	
	/**
	 * Lazy 12-point fonts used as fallbacks for the desktop fonts; dialogPlain12 is the fallback
	 * for three of them: menu, control and message.
	 */
	private UIDefaults.ProxyLazyValue dialogPlain12;
	private UIDefaults.ProxyLazyValue sansSerifPlain12;
	private UIDefaults.ProxyLazyValue monospacedPlain12;
	private UIDefaults.ProxyLazyValue dialogBold12;
	/**
	 * Typed as Object because each holds whatever CaffeineDesktopProperty.getInstance returns, not
	 * a resolved Font or Color.
	 */
	private Object menuFont;
	private Object fixedControlFont;
	private Object controlFont;
	private Object messageFont;
	private Object windowFont;
	private Object toolTipFont;
	private Object controlTextColor;
	private Object selectionBackgroundColor;
	private Object selectionTextColor;
	private Object windowBackgroundColor;
	private Object controlHighlightColor;
	private Object controlShadowColor;
	private Object activeBorderColor;
	private Object inactiveBorderColor;
	private Object threeDBackgroundColor;
	private ColorUIResource darkGray;
	/**
	 * A ProxyLazyValue given a class and a method name calls that static method when resolved; one
	 * given only a class name calls its no-argument constructor.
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
	 * Result of LookAndFeel.makeKeyBindings, held as Object.
	 */
	private Object textComponentKeyBindings;
	/**
	 * Once one of the first three flags is true, its initialize method returns without doing
	 * anything.
	 */
	private boolean fontsInitialized;
	private boolean colorsInitialized;
	private boolean bordersInitialized;
	private boolean keyBindingsInitialized;
	private Icon treeCollapsedIcon;
	private Icon treeExpandedIcon;
	/**
	 * Desktop sizing-border width, with Integer 1 as the fallback.
	 */
	private Object frameBorderWidth;


	  /**
	   * The table has to be stored first: initializeColors calls get on it for every color except
	   * the selection colors and dark gray, and a null table makes that call throw
	   * NullPointerException. Icons, widths and key bindings are rebuilt on every call, while the
	   * guarded groups keep their first values.
	   */
	  void initialize(UIDefaults someUIDefaults) {
	    setUiDefaultsTable(someUIDefaults);
	    initializeIcons();
		initializeFonts();
		initializeColors();
		initializeBorders();
		initializeWidths();
		initializeKeyBindings();
	}
	  /**
	   * If the desktop property yields nothing, the fallback Integer 1 gives a one-pixel frame
	   * sizing border.
	   */
	  private void initializeWidths(){
	    setFrameBorderWidth(
	      CaffeineDesktopProperty.getInstance("win.frame.sizingBorderWidth",
	          new Integer(1), getToolkit()));
	  }

	private void setFrameBorderWidth(Object width){
			
		frameBorderWidth = width;	
	}

	/**
	 * Has no guard, so each call replaces both icons with the ones WindowsTreeUI creates.
	 */
	protected void initializeIcons() {
		setTreeExpandedIcon(WindowsTreeUI.ExpandedIcon.createExpandedIcon());
	    setTreeCollapsedIcon(WindowsTreeUI.CollapsedIcon.createCollapsedIcon());
	  }

	protected void initializeFonts(){
		// Setting this flag before the first run skips font creation entirely and leaves every
		// font field null.
		if(fontsInitialized())
			return;
		
	    // No method name is given, so resolving this calls the FontUIResource constructor with
	    // (name, style, size), for example ("Dialog", Font.PLAIN, 12).
	    setDialogPlain12(new UIDefaults.ProxyLazyValue("javax.swing.plaf.FontUIResource", null,
			  new Object[] {"Dialog", INTEGER_FONT_PLAIN, INTEGER_TWELVE}));
	    setSansSerifPlain12(new UIDefaults.ProxyLazyValue("javax.swing.plaf.FontUIResource", null,
			  new Object[] {"SansSerif", INTEGER_FONT_PLAIN, INTEGER_TWELVE}));
	    setMonospacedPlain12(new UIDefaults.ProxyLazyValue("javax.swing.plaf.FontUIResource", null,
			  new Object[] {"MonoSpaced", INTEGER_FONT_PLAIN, INTEGER_TWELVE}));
		setDialogBold12(new UIDefaults.ProxyLazyValue("javax.swing.plaf.FontUIResource", null,
			  new Object[] {"Dialog", INTEGER_FONT_BOLD, INTEGER_TWELVE}));
		
		// Each desktop font key is paired with a fallback: menu, control and message use plain
		// Dialog; the fixed font uses monospaced; the frame caption uses bold Dialog; tool tips
		// use SansSerif.
		setMenuFont(CaffeineDesktopProperty.getInstance("win.menu.font",
			  getDialogPlain12(), getToolkit()));
		setFixedControlFont(CaffeineDesktopProperty.getInstance("win.ansi.font",
			  getMonospacedPlain12(), getToolkit()));
		setControlFont( CaffeineDesktopProperty.getInstance("win.ansiVar.font",
			  getDialogPlain12(), getToolkit()));
		setMessageFont( CaffeineDesktopProperty.getInstance("win.messagebox.font",
			  getDialogPlain12(), getToolkit()));
		setWindowFont(CaffeineDesktopProperty.getInstance("win.frame.captionFont",
			  getDialogBold12(), getToolkit()));
		setToolTipFont(CaffeineDesktopProperty.getInstance("win.tooltip.font",
			  getSansSerifPlain12(), getToolkit()));
		// The flag is only set after all six fonts are stored, so an exception partway through
		// leaves it false and the next call rebuilds the whole group.
		setFontsInitialized(true);
	}

	protected void initializeColors() {
		// Same one-time guard as fonts, so a later initialize call with a different table does not
		// refresh these colors.
		if(colorsInitialized())
			return;

		// If the table has no entry for a key such as controlText, UIDefaults.get returns null and
		// that null becomes the fallback.
		setControlTextColor( CaffeineDesktopProperty.getInstance("win.button.textColor",
				getUiDefaultsTable().get("controlText"), getToolkit()));
		// Active and inactive frame borders both use windowBorder as their fallback.
		setActiveBorderColor( CaffeineDesktopProperty.getInstance(
		      "win.frame.activeBorderColor", getUiDefaultsTable().get("windowBorder"), getToolkit()));
		setInactiveBorderColor( CaffeineDesktopProperty.getInstance(
		      "win.frame.inactiveBorderColor", getUiDefaultsTable().get("windowBorder"), getToolkit()));
		set3DBackgroundColor(CaffeineDesktopProperty.getInstance("win.3d.backgroundColor",
			  getUiDefaultsTable().get("control"), getToolkit()));
		// The selection background is a fixed color, not read from the desktop; the selection text
		// falls back to the theme's white.
		setSelectionBackgroundColor(new ColorUIResource(Colors.SELECTED_TITLE_COLOR));
		setSelectionTextColor(CaffeineDesktopProperty.getInstance("win.item.highlightTextColor",
			  getWhite(), getToolkit()));
		setWindowBackgroundColor(	CaffeineDesktopProperty.getInstance("win.frame.backgroundColor",
			  getUiDefaultsTable().get("window"), getToolkit()));
		setControlHighlightColor( CaffeineDesktopProperty.getInstance("win.3d.highlightColor",
			getUiDefaultsTable().get("controlHighlight"), getToolkit()));
		setControlShadowColor( CaffeineDesktopProperty.getInstance("win.3d.shadowColor",
			  getUiDefaultsTable().get("controlShadow"), getToolkit()));
		// Wrapped in ColorUIResource so Swing treats it as a look-and-feel value that a UI switch
		// may replace.
		setDarkGray(new ColorUIResource(Color.darkGray));
		setColorsInitialized(true);
	}

	 private void set3DBackgroundColor(Object instance) {
	    threeDBackgroundColor = instance;
	  }

	public Object get3DBackgroundColor(){
		return threeDBackgroundColor;
	}
	private void setInactiveBorderColor(Object instance) {
	    inactiveBorderColor = instance;
	  }

	private void setActiveBorderColor(Object instance) {
	    activeBorderColor = instance;
	  }
	protected void initializeBorders(){
	    if(bordersInitialized())
	      return;

		// Resolving this calls BasicBorders.getMenuBarBorder(); the internal frame, popup,
		// progress bar, toolbar and etched borders follow the same static-method pattern.
		setMenuBarBorder(new UIDefaults.ProxyLazyValue(
					"javax.swing.plaf.basic.BasicBorders",
					"getMenuBarBorder"));

		// Only a class name is given here, so resolving this constructs a new MarginBorder with no
		// arguments.
		setMarginBorder(new UIDefaults.ProxyLazyValue(
		    "javax.swing.plaf.basic.BasicBorders$MarginBorder"));

		setInternalFrameBorder(
			new UIDefaults.ProxyLazyValue(
					"com.sun.java.swing.plaf.windows.WindowsBorders",
					"getInternalFrameBorder"));

		setPopupMenuBorder(new UIDefaults.ProxyLazyValue(
					"javax.swing.plaf.basic.BasicBorders",
					"getInternalFrameBorder"));

		setProgressBarBorder (new UIDefaults.ProxyLazyValue(
					"com.sun.java.swing.plaf.windows.WindowsBorders",
					"getProgressBarBorder"));

		setToolBarBorder ( new UIDefaults.ProxyLazyValue(
					"com.sun.java.swing.plaf.windows.WindowsBorders",
					"getToolBarBorder"));

		setEtchedBorder(new UIDefaults.ProxyLazyValue("javax.swing.plaf.BorderUIResource",
			"getEtchedBorderUIResource"));
		setFocusCellHighlightBorder(new BlankInsetBorder2());
		// One-pixel line borders in two Colors constants, wrapped as BorderUIResource so a UI
		// switch may replace them.
		setOnePixelBlueBorder (new BorderUIResource( new LineBorder(Colors.BORDER_BLUE, 1)));
		setOnePixelGrayBorder (new BorderUIResource( new LineBorder(Colors.NOT_SELECTED_TITLE_COLOR, 1)));

		// The flag is only set after every border is stored, so a failure partway through means
		// the next call rebuilds the whole group.
		setBordersInitialized(true);
	}
	
	protected void setOnePixelGrayBorder(BorderUIResource borderUIResource) {
		onePixelGrayBorder =  borderUIResource;
		
	}
	/**
     * Creates the key bindings for the text components 
     * so we can handle some control keys.
     */

    public void initializeKeyBindings() {
	// The array alternates keystroke string and action name, for example "control C" then
	// copyAction. COPY, PASTE and CUT are the dedicated keys of the same names, and ENTER triggers
	// JTextField's notify action.
	setTextComponentKeyBindings(LookAndFeel.makeKeyBindings(new Object[] {
	    // Cut Copy and Paste
	    "control C", DefaultEditorKit.copyAction,   
	    "control V", DefaultEditorKit.pasteAction,
	    "control X", DefaultEditorKit.cutAction,
	    "COPY",      DefaultEditorKit.copyAction,   
	    "PASTE",     DefaultEditorKit.pasteAction,
	    "CUT",       DefaultEditorKit.cutAction,
	    // Select All
	    "control A", DefaultEditorKit.selectAllAction,
	    // Navigation
	    "HOME",           DefaultEditorKit.beginLineAction,
	    "END",            DefaultEditorKit.endLineAction,
	    "shift HOME",     DefaultEditorKit.selectionBeginLineAction,
	    "shift END",      DefaultEditorKit.selectionEndLineAction,
	    "ENTER",          JTextField.notifyAction
	}));
	// This method never checks the flag, so every call builds a new bindings array.
	setKeyBindingsInitialized(true);
    }


	public Object getControlShadowColor() {
		return controlShadowColor;
	}
	
	  public void setControlShadowColor(Object controlShadowColor) {
	    this.controlShadowColor = controlShadowColor;
	  }

	public ColorUIResource getDarkGray() {
		return darkGray;
	}
	
	
	
	  public void setDarkGray(ColorUIResource darkGray) {
	    this.darkGray = darkGray;
	  }
	
	  public UIDefaults.ProxyLazyValue getMenuBarBorder() {
	    return menuBarBorder;
	  }
	
	  public void setMenuBarBorder(UIDefaults.ProxyLazyValue menuBarBorder) {
	    this.menuBarBorder = menuBarBorder;
	  }
	
	public UIDefaults.ProxyLazyValue getMarginBorder() {
	    return marginBorder;
	  }
	
	  public void setMarginBorder(UIDefaults.ProxyLazyValue marginBorder) {
	    this.marginBorder = marginBorder;
	  }
	
	public UIDefaults.ProxyLazyValue getInternalFrameBorder() {
	    return internalFrameBorder;
	  }
	
	  public void setInternalFrameBorder(UIDefaults.ProxyLazyValue internalFrameBorder) {
	    this.internalFrameBorder = internalFrameBorder;
	  }
	
	public UIDefaults.ProxyLazyValue getPopupMenuBorder() {
	    return popupMenuBorder;
	  }
	
	  public void setPopupMenuBorder(UIDefaults.ProxyLazyValue popupMenuBorder) {
	    this.popupMenuBorder = popupMenuBorder;
	  }
	
	public UIDefaults.ProxyLazyValue getProgressBarBorder() {
	    return progressBarBorder;
	  }
	
	  public void setProgressBarBorder(UIDefaults.ProxyLazyValue progressBarBorder) {
	    this.progressBarBorder = progressBarBorder;
	  }
	
	public UIDefaults.ProxyLazyValue getToolBarBorder() {
	    return toolBarBorder;
	  }
	
	  public void setToolBarBorder(UIDefaults.ProxyLazyValue toolBarBorder) {
	    this.toolBarBorder = toolBarBorder;
	  }
	
	public UIDefaults.ProxyLazyValue getEtchedBorder() {
	    return etchedBorder;
	  }
	
	  public void setEtchedBorder(UIDefaults.ProxyLazyValue etchedBorder) {
	    this.etchedBorder = etchedBorder;
	  }
	
	public BlankInsetBorder2 getFocusCellHighlightBorder() {
	    return focusCellHighlightBorder;
	  }
	
	  public void setFocusCellHighlightBorder(BlankInsetBorder2 focusCellHighlightBorder) {
	    this.focusCellHighlightBorder = focusCellHighlightBorder;
	  }

	public BorderUIResource getOnePixelBlueBorder (){
		return onePixelBlueBorder;
	}

	public BorderUIResource getOnePixelGrayBorder (){
		
		return onePixelGrayBorder;
	}
	

	public void setOnePixelBlueBorder (BorderUIResource onePixelBlueBorder){
		this.onePixelBlueBorder = onePixelBlueBorder;
	}
	  public Object getTextComponentKeyBindings() {
	    return this.textComponentKeyBindings;
	  }
	
	  public void setTextComponentKeyBindings(Object textComponentKeyBindings) {
	    this.textComponentKeyBindings = textComponentKeyBindings;
	  }
	
	  public Toolkit getToolkit() {
	    return toolkit;
	  }
	
	  /**
	   * Only desktop properties created after this call use the new toolkit.
	   */
	  public void setToolkit(Toolkit toolkit) {
	    this.toolkit = toolkit;
	  }
	
	  public UIDefaults getUiDefaultsTable() {
	    return uiDefaultsTable;
	  }
	
	  public void setUiDefaultsTable(UIDefaults uiDefaultsTable) {
	    this.uiDefaultsTable = uiDefaultsTable;
	  }
	  
	public UIDefaults.ProxyLazyValue getDialogPlain12() {
	    return dialogPlain12;
	  }
	
	  public void setDialogPlain12(UIDefaults.ProxyLazyValue dialogPlain12) {
	    this.dialogPlain12 = dialogPlain12;
	  }
	
	public UIDefaults.ProxyLazyValue getSansSerifPlain12() {
	    return sansSerifPlain12;
	  }
	
	  public void setSansSerifPlain12(UIDefaults.ProxyLazyValue sansSerifPlain12) {
	    this.sansSerifPlain12 = sansSerifPlain12;
	  }
	
	  public UIDefaults.ProxyLazyValue getMonospacedPlain12() {
	    return monospacedPlain12;
	  }
	
	  public void setMonospacedPlain12(UIDefaults.ProxyLazyValue monospacedPlain12) {
	    this.monospacedPlain12 = monospacedPlain12;
	  }
	
	  public UIDefaults.ProxyLazyValue getDialogBold12() {
	    return dialogBold12;
	  }
	
	  public void setDialogBold12(UIDefaults.ProxyLazyValue dialogBold12) {
	    this.dialogBold12 = dialogBold12;
	  }
	
	public Object getMenuFont() {
	    return menuFont;
	  }
	
	  public void setMenuFont(Object menuFont) {
	    this.menuFont = menuFont;
	  }
	
	public Object getFixedControlFont() {
	    return fixedControlFont;
	  }
	
	  public void setFixedControlFont(Object fixedControlFont) {
	    this.fixedControlFont = fixedControlFont;
	  }
	
	public Object getControlFont() {
	    return controlFont;
	  }
	

	  public void setControlFont(Object controlFont) {
	    this.controlFont = controlFont;
	  }
	
	public Object getMessageFont() {
	    return messageFont;
	  }
	
	  public void setMessageFont(Object messageFont) {
	    this.messageFont = messageFont;
	  }
	
	public Object getWindowFont() {
	    return windowFont;
	  }
	
	  public void setWindowFont(Object windowFont) {
	    this.windowFont = windowFont;
	  }
	
	public Object getToolTipFont() {
	    return toolTipFont;
	  }
	
	  public void setToolTipFont(Object toolTipFont) {
	    this.toolTipFont = toolTipFont;
	  }
	
	public Object getSelectionBackgroundColor() {
	    return selectionBackgroundColor;
	  }
	
	  public void setSelectionBackgroundColor(Object selectionBackgroundColor) {
	    this.selectionBackgroundColor = selectionBackgroundColor;
	  }

	public Object getSelectionTextColor() {
	    return selectionTextColor;
	  }
	
	  public void setSelectionTextColor(Object selectionTextColor) {
	    this.selectionTextColor = selectionTextColor;
	  }
	
	public Object getWindowBackgroundColor() {
	    return windowBackgroundColor;
	  }
	
	  public void setWindowBackgroundColor(Object windowBackgroundColor) {
	    this.windowBackgroundColor = windowBackgroundColor;
	  }
	
	public Object getControlHighlightColor() {
	    return controlHighlightColor;
	  }
	
	  public void setControlHighlightColor(Object controlHighlightColor) {
	    this.controlHighlightColor = controlHighlightColor;
	  }
	  public Object getControlTextColorProperty(){
	    return controlTextColor;
	  }
	  
	  public void setControlTextColor(Object controlTextColor){
	    this.controlTextColor = controlTextColor;
	  }
	
	
	
	/**
	 * Checked by initializeFonts; the other two predicates play the same role for colors and
	 * borders.
	 */
	public boolean fontsInitialized() {
		return fontsInitialized;
	}
	
	
	
	  public void setFontsInitialized(boolean fontsInitialized) {
	    this.fontsInitialized = fontsInitialized;
	  }
	
	public boolean colorsInitialized() {
		return colorsInitialized;
	}
	
	
	
	  public void setColorsInitialized(boolean colorsInitialized) {
	    this.colorsInitialized = colorsInitialized;
	  }
	
	public boolean bordersInitialized() {
		return bordersInitialized;
	}
	
	
	
	  public void setBordersInitialized(boolean bordersInitialized) {
	    this.bordersInitialized = bordersInitialized;
	  }

	/**
	 * Returns the keyBindingsInitialized.
	 * @return boolean
	 */
	public boolean isKeyBindingsInitialized() {
		return keyBindingsInitialized;
	}

	/**
	 * Sets the keyBindingsInitialized.
	 * @param keyBindingsInitialized The keyBindingsInitialized to set
	 */
	public void setKeyBindingsInitialized(boolean keyBindingsInitialized) {
		this.keyBindingsInitialized = keyBindingsInitialized;
	}
	public Icon getTreeCollapsedIcon() {
	    return this.treeCollapsedIcon;
	  }

	/**
	 * Returns the treeExpandedIcon.
	 * @return Icon
	 */
	public Icon getTreeExpandedIcon() {
		return treeExpandedIcon;
	}

	private void setTreeCollapsedIcon(Icon treeCollapsedIcon) {
		this.treeCollapsedIcon = treeCollapsedIcon;
	}

	/**
	 * Sets the treeExpandedIcon.
	 * @param treeExpandedIcon The treeExpandedIcon to set
	 */
	private void setTreeExpandedIcon(Icon treeExpandedIcon) {
		this.treeExpandedIcon = treeExpandedIcon;
	}

	public Object getActiveBorderColor() {
		return activeBorderColor;
	}

	public Object getInactiveBorderColor() {
		return inactiveBorderColor;
	}

	/**
	 * Returns the CaffeineDesktopProperty wrapper made in initializeWidths, not a resolved
	 * Integer.
	 */
	public Object getFrameBorderWidth() {
		return frameBorderWidth;
	}
	/**
	 * Blank border: AbstractBorder's paintBorder draws nothing, so this only reserves 2 pixels of
	 * space on each side.
	 */
	private static class BlankInsetBorder2 extends AbstractBorder {

		/**
		 * Ignores the passed insets and returns a new Insets(2,2,2,2) on each call;
		 * AbstractBorder's one-argument getBorderInsets delegates here, so both forms report the
		 * same 2-pixel margins.
		 */
		public Insets getBorderInsets(Component c, java.awt.Insets insets) {
			return new Insets(2,2,2,2);
		}
	}

}
