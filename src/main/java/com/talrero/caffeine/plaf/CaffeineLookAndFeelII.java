/*
 * Installs a Swing look and feel that builds on Metal and mixes in UI delegates from its own
 * package, Kunststoff and the Windows look and feel, with colors, fonts, borders, icons and key
 * bindings taken from a shared CaffeineTheme. Class loading runs a static block that loads the
 * Kunststoff defaults and sets a system property; install() then makes an instance current through
 * UIManager. When UIManager asks for the defaults table, Metal's construction calls
 * initClassDefaults, which remaps delegate class names, and then initComponentDefaults, which lets
 * the theme write its values before the load methods overlay theirs. The theme lives in one static
 * field that getCaffeineTheme fills lazily, so a custom theme must be set before install for its
 * values to reach the table.
 */
package com.talrero.caffeine.plaf;

import com.incors.plaf.kunststoff.KunststoffLookAndFeel;
import com.sun.java.swing.plaf.windows.WindowsIconFactory;

import java.awt.Color;
import java.awt.Toolkit;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The main class of the Caffeine look and feel. To install the Caffeine look
 * and feel in an application, use the following line in the
 * <code>main()</code> method:
 * 
 * <pre>
 * CaffeineLookAndFeelII.install();
 * </pre>
 */
public class CaffeineLookAndFeelII extends MetalLookAndFeel
{
    /**
     * Runs once, when the class is first loaded and before any instance exists; the Kunststoff
     * defaults table it builds is discarded. UIManager.put writes to the developer-level defaults,
     * which take precedence over any look and feel's table and stay in place when the look and
     * feel changes.
     */
    static
    {
        // Make sure the Kunststoff look and feel is loaded.
        new KunststoffLookAndFeel().getDefaults();

        // Set the button component mnemonic display
        UIManager.put("Button.showMnemonics", Boolean.TRUE);

        // Disable the native XP styling.
        System.setProperty("swing.noxp", "true");
    }

    /**
     * Shared by every instance and read each time a defaults table is built. Values are copied
     * into the table at build time, so replacing the theme later does not change a table that
     * already exists.
     */
    private static CaffeineTheme caffeineTheme;
    
    /**
     * Sets the Caffeine look and feel as the current look and feel, unless it
     * is already installed.
     */
    public static void install()
    {
        // UIManager.setLookAndFeel throws the checked UnsupportedLookAndFeelException; it is
        // rethrown as an Error carrying only the message, so install declares no checked
        // exception.
        try
        {
            // The instanceof test also accepts subclasses, so calling install twice, or after a
            // subclass is installed, leaves the current look and feel untouched.
            if (!(UIManager.getLookAndFeel() instanceof CaffeineLookAndFeelII))
            {
                // Setting the look and feel makes UIManager call initialize and then getDefaults
                // on the new instance, which is when the theme is read.
                UIManager.setLookAndFeel(new CaffeineLookAndFeelII());
            }
        }
        catch (UnsupportedLookAndFeelException ex)
        {
            throw new Error(ex.getMessage());
        }
    }
    
    /**
     * Initializes the look and feel when it is installed.
     */
    @Override
    public void initialize()
    {
        // Report a fixed OS version when not running as the native look and
        // feel.
        if (!isNativeLookAndFeel())
        {
            // MetalLookAndFeel reports false for isNativeLookAndFeel, so unless a subclass
            // overrides it this always runs. It changes a JVM-wide system property that every
            // other reader in the process then sees.
            System.setProperty("os.version", "4.0");
        }

        // Called after the property is set, so the superclass initialization already sees the
        // replaced value.
        super.initialize();
    }

    /**
     * Returns a short identifier for this look and feel. The ID is
     * "Caffeine".
     */
    @Override
    public String getID()
    {
        return "Caffeine";
    }
    
    /**
     * Returns a short name for this look and feel. The name is "Caffeine".
     */
    @Override
    public String getName()
    {
        // Delegates to getID, so a subclass that overrides getID changes the name as well.
        return getID();
    }

    /**
     * Returns a brief description for this look and feel, "Caffeine
     * Look and Feel".
     */
    @Override
    public String getDescription()
    {
        return "Caffeine Look and Feel";
    }

    /**
     * Initializes the class dictionary with the list of UI classes.
     * 
     * @param table
     *            the UIDefaults table.
     */
    @Override
    protected void initClassDefaults(UIDefaults table)
    {
        // The superclass entries are written first; later putDefaults calls replace any key given
        // again, so the Metal delegates for the keys below are overridden.
        super.initClassDefaults(table);
        String webMethodsLAFPackageName = "com.talrero.caffeine.plaf.";
        String windowsLAFPackageName = "com.sun.java.swing.plaf.windows.";
        String kunststoffLAFPackageName = "com.incors.plaf.kunststoff.";
        // Alternating key and value pairs, where each value is a fully qualified class name that
        // Swing resolves only when a component of that type first asks for its UI. The array must
        // keep an even length for every key to pair with its class name.
        Object[] defaults =
        {
            // replacement components for Metal
            "ButtonUI", webMethodsLAFPackageName + "CaffeineButtonUI",
            "ComboBoxUI", webMethodsLAFPackageName + "CaffeineComboBoxUI",
            "SplitPaneUI", webMethodsLAFPackageName + "CaffeineSplitPaneUI",
            "ToolTipUI", webMethodsLAFPackageName + "CaffeineToolTipUI",
            "TabbedPaneUI", webMethodsLAFPackageName + "CaffeineKunststoffTabbedPaneUI",
            "TreeUI", webMethodsLAFPackageName + "CaffeineTreeUI",
            "MenuItemUI", webMethodsLAFPackageName + "CaffeineMenuItemUI",

            // Kunststoff and Windows components
            "ProgressBarUI", kunststoffLAFPackageName + "KunststoffProgressBarUI",
            
            "ToolBarUI", kunststoffLAFPackageName + "KunststoffToolBarUI",
            "TextFieldUI", windowsLAFPackageName + "WindowsTextFieldUI",
            "TextAreaUI", windowsLAFPackageName + "WindowsTextAreaUI",
            "PasswordFieldUI", windowsLAFPackageName + "WindowsPasswordFieldUI",
            "ScrollPaneUI", windowsLAFPackageName + "WindowsScrollPaneUI",
            "InternalFrameUI", windowsLAFPackageName + "WindowsInternalFrameUI",

            // components not present in Metal
            "TreeTableUI", "javax.swing.plaf.basic.BasicTableUI",
        };
        // The TreeTableUI key has no Metal entry to replace, so the table gains a new key that
        // maps to the basic table delegate.
        table.putDefaults(defaults);
    }

    /**
     * Load the default values into the specified table for the component UIs.
     * 
     * @param table
     *            the UIDefaults table.
     */
    @Override
    protected void initComponentDefaults(UIDefaults table)
    {
        // The superclass fills the component defaults first, and the system color keys are already
        // in the table, which loadColors later reads through table.get.
        super.initComponentDefaults(table);

        // Let the theme set its own values in the table.
        getCaffeineTheme().initialize(table);

        // The theme's values go in before these calls, so any key a load method also sets ends
        // with the load method's value. None of these six methods set a key that another of them
        // sets, so their order does not decide any value.
        loadFonts(table);
        loadBorders(table);
        loadColors(table);
        loadDimensions(table);
        loadIcons(table);
        loadKeyBindings(table);
    }

    /**
     * Stores fixed sizes for tree rows, the split pane divider and the button focus rectangle,
     * plus a frame border width taken from the theme. For example, each tree row is laid out 16
     * pixels high.
     */
    protected UIDefaults loadDimensions(UIDefaults table)
    {
        CaffeineTheme theme = getCaffeineTheme();
        // Integer objects are boxed explicitly because the table stores values as objects.
        Object[] dimensionDefaults =
        {
            "Tree.rowHeight", new Integer(16),
            "SplitPane.dividerSize", new Integer(8),
            "Button.dashedRectGapX", new Integer(5),
            "Button.dashedRectGapY", new Integer(4),
            "Button.dashedRectGapWidth", new Integer(10),
            "Button.dashedRectGapHeight", new Integer(8),
            "InternalFrame.borderWidth", theme.getFrameBorderWidth(),
        };
        table.putDefaults(dimensionDefaults);
        return table;
    }


    /**
     * Text and password fields both receive the result of a separate call to the theme for their
     * key bindings.
     */
    protected UIDefaults loadKeyBindings(UIDefaults table)
    {
        CaffeineTheme theme = getCaffeineTheme();
        // The internal frame entry is a flat array that alternates keystroke strings with action
        // names: shift ESCAPE and ctrl SPACE show the system menu, and ESCAPE hides it.
        Object[] keyBindingDefaults =
        {
            "TextField.keyBindings", theme.getTextComponentKeyBindings(),
            "PasswordField.keyBindings", theme.getTextComponentKeyBindings(),
            "InternalFrame.windowBindings", new Object[]
            {
                "shift ESCAPE", "showSystemMenu",
                "ctrl SPACE", "showSystemMenu",
                "ESCAPE", "hideSystemMenu",
            },
        };
        table.putDefaults(keyBindingDefaults);
        return table;
    }
    
    /**
     * Each Windows frame icon is created when the table is built, once for each build.
     */
    protected UIDefaults loadIcons(UIDefaults table)
    {
        CaffeineTheme theme = getCaffeineTheme();
        Object[] iconDefaults =
        {
            "Tree.expandedIcon", theme.getTreeExpandedIcon(),
            "Tree.collapsedIcon", theme.getTreeCollapsedIcon(),
            "InternalFrame.maximizeIcon", WindowsIconFactory.createFrameMaximizeIcon(),
            "InternalFrame.minimizeIcon", WindowsIconFactory.createFrameMinimizeIcon(),
            "InternalFrame.iconifyIcon", WindowsIconFactory.createFrameIconifyIcon(),
            "InternalFrame.closeIcon", WindowsIconFactory.createFrameCloseIcon(),
        };
        table.putDefaults(iconDefaults);
        return table;
    }

    /**
     * Maps each internal frame sound key to a string naming a desktop sound property; this method
     * stores the names as plain strings and resolves nothing itself.
     */
    protected UIDefaults loadSounds(UIDefaults table)
    {
        Object[] soundDefaults =
        {
            "InternalFrame.closeSound", "win.sound.close",
            "InternalFrame.maximizeSound", "win.sound.maximize",
            "InternalFrame.minimizeSound", "win.sound.minimize",
            "InternalFrame.restoreDownSound", "win.sound.restoreDown",
            "InternalFrame.restoreUpSound", "win.sound.restoreUp",
        };
        table.putDefaults(soundDefaults);
        return table;
    }


    /**
     * The local caffeineTheme hides the static field of the same name. It is obtained through
     * getCaffeineTheme, so it is never null.
     */
    protected UIDefaults loadColors(UIDefaults table)
    {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        CaffeineTheme caffeineTheme = getCaffeineTheme();
        // Every table.get call here runs while the array is being built, so it reads the value
        // already in the table, for example the activeCaption color, before putDefaults replaces
        // anything. The active and inactive gradient entries pass the same caption value as their
        // matching background entries. The two focus input maps make SPACE press and release the
        // check box or radio button.
        Object[] colorDefaults =
        {
            "List.background", caffeineTheme.getWindowBackgroundColor(),
            "List.foreground", caffeineTheme.getControlTextColor(),
            "Table.focusCellHighlightBorder", caffeineTheme.getFocusCellHighlightBorder(),
            "Table.scrollPaneBorder", caffeineTheme.getOnePixelBlueBorder(),
            "Table.inactiveBackground", table.get("control"),
            "Table.focusCellBackground", caffeineTheme.getWindowBackgroundColor(),
            "Table.focusCellForeground", caffeineTheme.getControlTextColor(),
            "Table.selectionForeground", caffeineTheme.getSelectionTextColor(),
            "Table.selectionBackground", caffeineTheme.getSelectionBackgroundColor(),
            "Tree.selectionForeground", caffeineTheme.getSelectionTextColor(),
            "Tree.selectionBackground", caffeineTheme.getSelectionBackgroundColor(),
            "ComboBox.buttonDarkShadow", caffeineTheme.getDarkGray(),
            "ScrollBar.thumb", Colors.BORDER_BLUE,
            "RadioButton.focusInputMap", new UIDefaults.LazyInputMap(new Object[] {
                                    "SPACE", "pressed",
                                    "released SPACE", "released" }),
            "PopupMenu.background", caffeineTheme.getMenuBackground(),
            "Separator.background", caffeineTheme.getControlHighlightColor(),
            "Separator.foreground", caffeineTheme.getControlShadowColor(),
            "Menu.background", caffeineTheme.getMenuBackground(),
            "Menu.useMenuBarBackgroundForTopLevel", Boolean.TRUE,
            "Menu.selectionForeground", caffeineTheme.getSelectionTextColor(),
            "Menu.selectionBackground", caffeineTheme.getSelectionBackgroundColor(),
            "MenuItem.background", caffeineTheme.getMenuBackground(),
            "MenuItem.selectionForeground", caffeineTheme.getSelectionTextColor(),
            "MenuItem.selectionBackground", caffeineTheme.getSelectionBackgroundColor(),
            "MenuItem.acceleratorSelectionForeground", caffeineTheme.getSelectionTextColor(),
            "CheckBoxMenuItem.background", caffeineTheme.getMenuBackground(),
            "CheckBoxMenuItem.selectionForeground", caffeineTheme.getSelectionTextColor(),
            "CheckBoxMenuItem.selectionBackground", caffeineTheme.getSelectionBackgroundColor(),
            "CheckBoxMenuItem.acceleratorSelectionForeground", caffeineTheme.getSelectionTextColor(),
            "RadioButtonMenuItem.background", caffeineTheme.getMenuBackground(),
            "RadioButtonMenuItem.selectionForeground", caffeineTheme.getSelectionTextColor(),
            "RadioButtonMenuItem.selectionBackground", caffeineTheme.getSelectionBackgroundColor(),
            "RadioButtonMenuItem.acceleratorSelectionForeground", caffeineTheme.getSelectionTextColor(),
            "CheckBox.focusInputMap", new UIDefaults.LazyInputMap(new Object[] {
                                    "SPACE", "pressed",
                                    "released SPACE", "released" }),
            "ToolTip.background", CaffeineDesktopProperty.getInstance(
                                    "win.tooltip.backgroundColor",
                                    new Color(0xff, 0xff, 0xe0),
                                    Toolkit.getDefaultToolkit()),
            "ToolTip.foreground", CaffeineDesktopProperty.getInstance(
                                    "win.tooltip.textColor",
                                    table.get("infoText"),
                                    Toolkit.getDefaultToolkit()),
            // ------ Window System Colors ---------
            "InternalFrame.minimizeIconBackground", caffeineTheme.get3DBackgroundColor(),
            "InternalFrame.resizeIconHighlight", caffeineTheme.getControlHighlightColor(),
            "InternalFrame.resizeIconShadow", caffeineTheme.getControlShadowColor(),
            "InternalFrame.activeTitleBackground", CaffeineDesktopProperty.getInstance(
                                    "win.frame.activeCaptionColor",
                                    table.get("activeCaption"), toolkit),
            "InternalFrame.activeTitleGradient", CaffeineDesktopProperty.getInstance(
                                    "win.frame.activeCaptionGradientColor",
                                    table.get("activeCaption"), toolkit),
            "InternalFrame.activeTitleForeground", CaffeineDesktopProperty.getInstance(
                                    "win.frame.captionTextColor",
                                    table.get("activeCaptionText"), toolkit),
            "InternalFrame.inactiveTitleBackground", CaffeineDesktopProperty.getInstance(
                                    "win.frame.inactiveCaptionColor",
                                    table.get("inactiveCaption"), toolkit),
            "InternalFrame.inactiveTitleGradient", CaffeineDesktopProperty.getInstance(
                                    "win.frame.inactiveCaptionGradientColor",
                                    table.get("inactiveCaption"), toolkit),
            "InternalFrame.inactiveTitleForeground", CaffeineDesktopProperty.getInstance(
                                    "win.frame.inactiveCaptionTextColor",
                                    table.get("inactiveCaptionText"), toolkit),

        };
        // Entries replace those set by the superclass and the theme for the same keys.
        table.putDefaults(colorDefaults);
        return table;
    }


    /**
     * Every call to getCaffeineTheme returns the same theme, because the first call stores the
     * theme it creates in the static field.
     */
    protected UIDefaults loadBorders(UIDefaults table)
    {
        Object[] borderDefaults =
        {
            "MenuBar.border", getCaffeineTheme().getMenuBarBorder(),
            "MenuItem.border", getCaffeineTheme().getMarginBorder(),
            "CheckBoxMenuItem.border", getCaffeineTheme().getMarginBorder(),
            "Menu.border", getCaffeineTheme().getMarginBorder(),
            "PopupMenu.border", getCaffeineTheme().getPopupMenuBorder(),
            "ComboBox.border", getCaffeineTheme().getOnePixelBlueBorder(),
            "ComboBox.editorBorder", getCaffeineTheme().getOnePixelBlueBorder(),
            "ScrollPane.border", getCaffeineTheme().getOnePixelBlueBorder(),
            "TextArea.border", getCaffeineTheme().getOnePixelBlueBorder(),
            "TextField.border", getCaffeineTheme().getOnePixelBlueBorder(),
            "PasswordField.border", getCaffeineTheme().getOnePixelBlueBorder(),
            "InternalFrame.border", getCaffeineTheme().getInternalFrameBorder(),
        };
        table.putDefaults(borderDefaults);
        return table;
    }


    /**
     * Menus, menu bar and toolbar use the menu font; password fields, spinners and text areas use
     * the fixed control font; option panes use the message font. Internal frame titles use the
     * window font and tooltips their own font, and most other components use the control font.
     */
    protected UIDefaults loadFonts(UIDefaults uiDefaults)
    {
        // The literal true is autoboxed to a Boolean when placed in the array.
        Object[] fontDefaults =
        {
            "Application.useSystemFontSettings", true,
            "CheckBoxMenuItem.font", getCaffeineTheme().getMenuFont(),
            "PopupMenu.font", getCaffeineTheme().getMenuFont(),
            "Menu.font", getCaffeineTheme().getMenuFont(),
            "MenuBar.font", getCaffeineTheme().getMenuFont(),
            "MenuItem.font", getCaffeineTheme().getMenuFont(),
            "MenuItem.acceleratorFont", getCaffeineTheme().getMenuFont(),
            "RadioButtonMenuItem.font", getCaffeineTheme().getMenuFont(),
            "ToolBar.font", getCaffeineTheme().getMenuFont(),
            "PasswordField.font", getCaffeineTheme().getFixedControlFont(),
            "Spinner.font", getCaffeineTheme().getFixedControlFont(),
            "TextArea.font", getCaffeineTheme().getFixedControlFont(),
            "Button.font", getCaffeineTheme().getControlFont(),
            "CheckBox.font", getCaffeineTheme().getControlFont(),
            "ComboBox.font", getCaffeineTheme().getControlFont(),
            "EditorPane.font", getCaffeineTheme().getControlFont(),
            "Label.font", getCaffeineTheme().getControlFont(),
            "List.font", getCaffeineTheme().getControlFont(),
            "RadioButton.font", getCaffeineTheme().getControlFont(),
            "Panel.font", getCaffeineTheme().getControlFont(),
            "ProgressBar.font", getCaffeineTheme().getControlFont(),
            "ScrollPane.font", getCaffeineTheme().getControlFont(),
            "TabbedPane.font", getCaffeineTheme().getControlFont(),
            "Table.font", getCaffeineTheme().getControlFont(),
            "TableHeader.font", getCaffeineTheme().getControlFont(),
            "TextField.font", getCaffeineTheme().getControlFont(),
            "TextPane.font", getCaffeineTheme().getControlFont(),
            "TitledBorder.font", getCaffeineTheme().getControlFont(),
            "ToggleButton.font", getCaffeineTheme().getControlFont(),
            "Tree.font", getCaffeineTheme().getControlFont(),
            "Viewport.font", getCaffeineTheme().getControlFont(),
            "OptionPane.font", getCaffeineTheme().getMessageFont(),
            "OptionPane.messageFont", getCaffeineTheme().getMessageFont(),
            "OptionPane.buttonFont", getCaffeineTheme().getMessageFont(),
            "InternalFrame.titleFont", getCaffeineTheme().getWindowFont(),
            "ToolTip.font", getCaffeineTheme().getToolTipFont(),
        };
        uiDefaults.putDefaults(fontDefaults);
        return uiDefaults;
    }


    /**
     * Make this look and feel's classloader the default in the UIDefaults table.
     */
    @Override
    public UIDefaults getDefaults()
    {
        // The superclass builds the whole table, and in doing so calls initClassDefaults and
        // initComponentDefaults above.
        UIDefaults uiDefaults = super.getDefaults();
        // UIDefaults uses the ClassLoader entry to load delegate classes by name, so the
        // package-relative class names registered in initClassDefaults resolve through the loader
        // that loaded this class.
        uiDefaults.put("ClassLoader", CaffeineLookAndFeelII.class
                .getClassLoader());
        return uiDefaults;
    }


    /**
     * Returns a new Caffeine theme with the default settings.
     */
    protected static CaffeineTheme createTheme()
    {
        // A static method, so subclasses cannot override it; getCaffeineTheme always falls back to
        // this default theme.
        return new CaffeineTheme();
    }
    
    /**
     * Returns the current theme, creating the default one if none is set.
     */
    public static CaffeineTheme getCaffeineTheme()
    {
        // Lazy creation means the default theme is made only if no theme was set before the first
        // defaults table is built.
        if (caffeineTheme == null)
        {
            setCaffeineTheme(createTheme());
        }
        return caffeineTheme;
    }
    
    /**
     * Sets the current Caffeine theme.
     * 
     * @param caffeineTheme
     *            the theme to use.
     */
    public static void setCaffeineTheme(CaffeineTheme caffeineTheme)
    {
        // Passing null is allowed; the next call to getCaffeineTheme then creates and stores a
        // fresh default theme.
        CaffeineLookAndFeelII.caffeineTheme = caffeineTheme;
    }
}
