/*
 * Builds and holds the fonts, colors, borders and text key bindings a Metal-based look and feel
 * hands out, each kept in a field with a getter and setter. initialize(UIDefaults) stores the
 * table first and then runs the four steps in order. initializeColors reads base colors from that
 * table, so the table has to be set before it runs. Fonts, colors and borders are each built once,
 * guarded by a flag the step sets at its end, so a later call with another table keeps the first
 * results. Many font and border values are lazy proxies that are resolved only when a UIDefaults
 * table is asked for them.
 */
package com.talrero.caffeine.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.border.AbstractBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.text.DefaultEditorKit;

public class CaffeineMetalTheme extends DefaultMetalTheme {
	/**
	 * Set when the theme is constructed. The desktop property objects built in initializeFonts and
	 * initializeColors get whatever toolkit is set at that moment, so setToolkit must run before
	 * those steps to have any effect.
	 */
	private Toolkit toolkit = Toolkit.getDefaultToolkit();
    /**
     * Source of the base colors read by initializeColors; it stays null until setUiDefaultsTable
     * or initialize runs.
     */
    private UIDefaults uiDefaultsTable;

    /**
     * Boxed because ProxyLazyValue takes its constructor arguments as an Object array; 12 is the
     * point size and the other two are the Font style constants.
     */
    private static Integer INTEGER_TWELVE = new Integer(12);
    private static Integer INTEGER_FONT_PLAIN = new Integer(Font.PLAIN);
    private static Integer INTEGER_FONT_BOLD = new Integer(Font.BOLD);

    // Font
    private UIDefaults.ProxyLazyValue dialogPlain12;
    private UIDefaults.ProxyLazyValue sansSerifPlain12;
    private UIDefaults.ProxyLazyValue monospacedPlain12;
    private UIDefaults.ProxyLazyValue dialogBold12;

    /**
     * Each of these six holds the CaffeineDesktopProperty object built from a Windows desktop
     * property name, one of the four lazy fonts above and the toolkit, typed as Object.
     */
    private Object menuFont;
    private Object fixedControlFont;
    private Object controlFont;
    private Object messageFont;
    private Object windowFont;
    private Object toolTipFont;
    
    // Color
    private Object controlTextColor;
    /**
     * Built the same way as the font objects, except that the second argument is read from the
     * UIDefaults table under a standard Swing key such as controlText or textHighlight.
     */
    private Object selectionBackgroundColor;
    private Object selectionTextColor;
    private Object windowBackgroundColor;
    private Object controlHightlightColor;
    private Object controlShadowColor;
    /**
     * Wrapped as a ColorUIResource so Swing treats it as supplied by the look and feel and
     * replaces it when the look and feel changes.
     */
    private ColorUIResource darkGray;

    // Border
    private UIDefaults.ProxyLazyValue menuBarBorder;
	private UIDefaults.ProxyLazyValue marginBorder;
	private UIDefaults.ProxyLazyValue internalFrameBorder;
	private UIDefaults.ProxyLazyValue popupMenuBorder;
	private UIDefaults.ProxyLazyValue progressBarBorder;
	private UIDefaults.ProxyLazyValue toolBarBorder;
	private UIDefaults.ProxyLazyValue etchedBorder;
	/**
	 * Paints nothing and only reserves a 2-pixel gap on every side; see BlankInsetBorder2.
	 */
	private BlankInsetBorder2 focusCellHighlightBorder;
	private BorderUIResource onePixelBlueBorder;
    
    // KeyBinding
    private Object textComponentKeyBindings;

    // Flags
    private boolean fontsInitialized;
    /**
     * Each step sets its flag to true at its end, and nothing here resets it, so a guarded step
     * runs its body at most once unless a setter clears the flag; initializeKeyBindings sets its
     * flag but never checks it.
     */
    private boolean colorsInitialized;
    private boolean bordersInitialized;
    private boolean keyBindingsInitialized;
    
	/**
	 * The table must be stored before initializeColors reads from it; fonts, borders and key
	 * bindings do not use it.
	 */
	void initialize(UIDefaults someUIDefaults) {
		setUiDefaultsTable(someUIDefaults);
		initializeFonts();
		initializeColors();
		initializeBorders();
		initializeKeyBindings();
	}

	protected void initializeFonts() {
		if (!fontsInitialized()) {
			// With a null method name, ProxyLazyValue calls the FontUIResource constructor with
			// (name, style, size) only when the value is first requested from a UIDefaults table,
			// so no font is created here.
			this.setDialogPlain12(new UIDefaults.ProxyLazyValue("javax.swing.plaf.FontUIResource",
					null,
					new Object[] {"Dialog",
									INTEGER_FONT_PLAIN,
									INTEGER_TWELVE}));

			this.setSansSerifPlain12(new UIDefaults.ProxyLazyValue("javax.swing.plaf.FontUIResource",
					null,
					new Object[] {"SansSerif",
									INTEGER_FONT_PLAIN,
									INTEGER_TWELVE}));
									
			this.setMonospacedPlain12(new UIDefaults.ProxyLazyValue("javax.swing.plaf.FontUIResource",
					null,
					new Object[] {"MonoSpaced",
									INTEGER_FONT_PLAIN,
									INTEGER_TWELVE}));
									
			this.setDialogBold12(new UIDefaults.ProxyLazyValue("javax.swing.plaf.FontUIResource",
					null,
					new Object[] {"Dialog",
									INTEGER_FONT_BOLD,
									INTEGER_TWELVE}));
			
			// The menu, control and message fonts share dialogPlain12, the window caption uses the
			// bold Dialog font, and tooltips use the sans-serif one.
			this.setMenuFont(CaffeineDesktopProperty.getInstance("win.menu.font", this.getDialogPlain12(), getToolkit()));
			this.setFixedControlFont(CaffeineDesktopProperty.getInstance("win.ansi.font", this.getMonospacedPlain12(), this.getToolkit()));
			this.setControlFont(CaffeineDesktopProperty.getInstance("win.ansiVar.font", this.getDialogPlain12(), this.getToolkit()));
			this.setMessageFont(CaffeineDesktopProperty.getInstance("win.messagebox.font", this.getDialogPlain12(), this.getToolkit()));
			this.setWindowFont(CaffeineDesktopProperty.getInstance("win.frame.captionFont", this.getDialogBold12(), this.getToolkit()));
			this.setToolTipFont(CaffeineDesktopProperty.getInstance("win.tooltip.font", this.getSansSerifPlain12(), this.getToolkit()));
			
            // Set only after every field is filled, so an exception partway through leaves the
            // flag false and the next call rebuilds all of them.
            this.setFontsInitialized(true);
		}
	}

    protected void initializeColors() {
    	if (!colorsInitialized()) {
    		// If the table was never set, getUiDefaultsTable() returns null and this line throws a
    		// NullPointerException; a key missing from the table makes get return null, and that
    		// null is passed on as the second argument.
    		this.setControlTextColor(CaffeineDesktopProperty.getInstance("win.button.textColor", this.getUiDefaultsTable().get("controlText"), this.getToolkit()));
    		this.setSelectionBackgroundColor(CaffeineDesktopProperty.getInstance("win.item.highlightColor", this.getUiDefaultsTable().get("textHighlight"), this.getToolkit()));
    		this.setSelectionTextColor(CaffeineDesktopProperty.getInstance("win.item.highlightTextColor", this.getUiDefaultsTable().get("textHighlightText"), this.getToolkit()));
    		this.setWindowBackgroundColor(CaffeineDesktopProperty.getInstance("win.frame.backgroundColor", this.getUiDefaultsTable().get("window"), this.getToolkit()));
    		this.setControlHightlightColor(CaffeineDesktopProperty.getInstance("win.3d.highlightColor", this.getUiDefaultsTable().get("controlLtHighlight"), this.getToolkit()));
    		this.setControlShadowColor(CaffeineDesktopProperty.getInstance("win.3d.shadowColor", this.getUiDefaultsTable().get("controlShadow"), this.getToolkit()));
            
            // Not tied to any desktop property, unlike the six colors above.
            this.setDarkGray(new ColorUIResource(Color.darkGray));

    		this.setColorsInitialized(true);
    	}
    }
    
	protected void initializeBorders() {
		if (!bordersInitialized()) {
			// The two-argument form names a class and a static method that is called on first
			// lookup; the one-argument form below calls the class's no-argument constructor
			// instead.
			this.setMenuBarBorder(new UIDefaults.ProxyLazyValue(
					"javax.swing.plaf.basic.BasicBorders",
					"getMenuBarBorder"));
			
			this.setMarginBorder(new UIDefaults.ProxyLazyValue(
					"javax.swing.plaf.basic.BasicBorders$MarginBorder"));
			
			// The named class is loaded only when the value is first fetched from a UIDefaults
			// table, not when the proxy is made.
			this.setInternalFrameBorder(new UIDefaults.ProxyLazyValue(
					"com.sun.java.swing.plaf.windows.WindowsBorders",
					"getInternalFrameBorder"));
			
			this.setPopupMenuBorder(new UIDefaults.ProxyLazyValue(
					"javax.swing.plaf.basic.BasicBorders",
					"getInternalFrameBorder"));
			this.setProgressBarBorder(new UIDefaults.ProxyLazyValue(
					"com.sun.java.swing.plaf.windows.WindowsBorders",
					"getProgressBarBorder"));
			this.setToolBarBorder(new UIDefaults.ProxyLazyValue(
					"com.sun.java.swing.plaf.windows.WindowsBorders",
					"getToolBarBorder"));
			this.setEtchedBorder(new UIDefaults.ProxyLazyValue(
					"javax.swing.plaf.BorderUIResource",
					"getEtchedBorderUIResource"));
            
            // Unlike the proxies above, these two are built eagerly, and every lookup returns the
            // same instance.
            this.setFocusCellHighlightBorder(new BlankInsetBorder2());
            this.setOnePixelBlueBorder(new BorderUIResource(new LineBorder(Colors.BORDER_BLUE, 1)));
		
			this.setBordersInitialized(true);
        }
    }

    /**
     * Unlike the other steps, this one checks no flag, so each call builds a new binding array and
     * replaces the stored one.
     */
    public void initializeKeyBindings() {
    	// makeKeyBindings reads the array as alternating pairs of key-stroke string and action
    	// name. COPY, PASTE and CUT are the dedicated keys of those names, and notify-field-accept
    	// is the action JTextField fires on Enter.
    	this.setTextComponentKeyBindings(
				LookAndFeel.makeKeyBindings(new Object[] {
						"control C", DefaultEditorKit.copyAction,
						"control V", DefaultEditorKit.pasteAction,
						"control X", DefaultEditorKit.cutAction,
                        "COPY", DefaultEditorKit.copyAction,
                        "PASTE", DefaultEditorKit.pasteAction,
                        "CUT", DefaultEditorKit.cutAction,
                        "control A", DefaultEditorKit.selectAllAction,
                        "HOME", DefaultEditorKit.beginLineAction,
                        "END", DefaultEditorKit.endLineAction,
                        "shift HOME", DefaultEditorKit.selectionBeginLineAction,
                        "shift END", DefaultEditorKit.selectionEndLineAction,
					    "ENTER", "notify-field-accept"
				}));

		this.setKeyBindingsInitialized(true);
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

	public void setMenuBarBorder(
			UIDefaults.ProxyLazyValue menuBarBorder) {
		this.menuBarBorder = menuBarBorder;
	}

	public UIDefaults.ProxyLazyValue getMarginBorder() {
		return marginBorder;
	}

	public void setMarginBorder(
			UIDefaults.ProxyLazyValue marginBorder) {
		this.marginBorder = marginBorder;
	}

	public UIDefaults.ProxyLazyValue getInternalFrameBorder() {
		return internalFrameBorder;
	}

	public void setInternalFrameBorder(
			UIDefaults.ProxyLazyValue internalFrameBorder) {
		this.internalFrameBorder = internalFrameBorder;
	}

	public UIDefaults.ProxyLazyValue getPopupMenuBorder() {
		return popupMenuBorder;
	}

	public void setPopupMenuBorder(
						UIDefaults.ProxyLazyValue popupMenuBorder) {
		this.popupMenuBorder = popupMenuBorder;
	}

	public UIDefaults.ProxyLazyValue getProgressBarBorder() {
		return progressBarBorder;
	}

	public void setProgressBarBorder(
			UIDefaults.ProxyLazyValue progressBarBorder) {
		this.progressBarBorder = progressBarBorder;
	}

	public UIDefaults.ProxyLazyValue getToolBarBorder() {
		return toolBarBorder;
	}

	public void setToolBarBorder(
			UIDefaults.ProxyLazyValue toolBarBorder) {
		this.toolBarBorder = toolBarBorder;
	}

	public UIDefaults.ProxyLazyValue getEtchedBorder() {
		return etchedBorder;
	}

	public void setEtchedBorder(
			UIDefaults.ProxyLazyValue etchedBorder) {
		this.etchedBorder = etchedBorder;
	}

	public BlankInsetBorder2 getFocusCellHighlightBorder() {
		return focusCellHighlightBorder;
	}

	public void setFocusCellHighlightBorder(
			BlankInsetBorder2 focusCellHighlightBorder) {
		this.focusCellHighlightBorder = focusCellHighlightBorder;
	}

	public BorderUIResource getOnePixelBlueBorder() {
		return onePixelBlueBorder;
	}

	public void setOnePixelBlueBorder(
			BorderUIResource onePixelBlueBorder) {
		this.onePixelBlueBorder = onePixelBlueBorder;
	}

	public Object getTextComponentKeyBindings() {
		return textComponentKeyBindings;
	}

	public void setTextComponentKeyBindings(Object textComponentKeyBindings) {
		this.textComponentKeyBindings = textComponentKeyBindings;
	}

	public Toolkit getToolkit() {
		return toolkit;
	}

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

	public void setDialogPlain12(
			UIDefaults.ProxyLazyValue dialogPlain12) {
		this.dialogPlain12 = dialogPlain12;
	}

	public UIDefaults.ProxyLazyValue getSansSerifPlain12() {
		return sansSerifPlain12;
	}

	public void setSansSerifPlain12(
			UIDefaults.ProxyLazyValue sansSerifPlain12) {
		this.sansSerifPlain12 = sansSerifPlain12;
	}

	public UIDefaults.ProxyLazyValue getMonospacedPlain12() {
		return monospacedPlain12;
	}

	public void setMonospacedPlain12(
			UIDefaults.ProxyLazyValue monospacedPlain12) {
		this.monospacedPlain12 = monospacedPlain12;
	}

	public UIDefaults.ProxyLazyValue getDialogBold12() {
		return dialogBold12;
	}

	public void setDialogBold12(
			UIDefaults.ProxyLazyValue dialogBold12) {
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

	public Object getControlHightlightColor() {
		return controlHightlightColor;
	}

	public void setControlHightlightColor(Object controlHightlightColor) {
		this.controlHightlightColor = controlHightlightColor;
	}

	/**
	 * Returns the value stored by setControlTextColor.
	 */
	public Object getControlTextColorProperty() {
		return controlTextColor;
	}

	public void setControlTextColor(Object controlTextColor) {
		this.controlTextColor = controlTextColor;
	}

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

	public boolean isKeyBindingsInitialized() {
		return keyBindingsInitialized;
	}

	public void setKeyBindingsInitialized(boolean keyBindingsInitialized) {
		this.keyBindingsInitialized = keyBindingsInitialized;
	}
	
    /**
     * AbstractBorder paints nothing, so only the insets matter. The passed Insets object is
     * ignored and a new 2,2,2,2 one is returned; the one-argument getBorderInsets inherited from
     * AbstractBorder also ends up here.
     */
    private static class BlankInsetBorder2 extends AbstractBorder {
		public Insets getBorderInsets(Component c, Insets i) {
			return new Insets(2,2,2,2);
		}
	}

}
