package com.talrero.berkeley.guiutil;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 *  Return a button with the default right disabledIcon properties.
 *
 *  @see AbstractButton
 */

public class WmButton extends JButton {
    protected Icon _newDisabledIcon = null;

    /**
     * Creates a button with no set text or icon.
     */
    public WmButton() {
        super();
    }
    /**
     * Creates a button where properties are taken from the
     * Action supplied.
     */
    public WmButton(Action a) {
        super(a);
    }
    /**
     * Creates a button with an icon.
     *
     * @param icon  the Icon image to display on the button
     */
    public WmButton(Icon icon) {
        super(icon);
    }
    /**
     * Creates a button with text.
     *
     * @param text  the text of the button
     */
    public WmButton(String text) {
        super(text);
    }
    /**
     * Creates a button with initial text and an icon.
     *
     * @param text  the text of the button
     * @param icon  the Icon image to display on the button
     */
    public WmButton(String text, Icon icon) {
        super(text, icon);
    }
    /**
     * Overriden to offer a cleaner disabled icon. Please see the
     * documentation for the method in class {@link AbstractButton}.
     *
     * @see #getIcon
     * @see #setDisabledIcon
     */
    public Icon getDisabledIcon() {
        // The gray icon is built once and cached; changing the icon later does not refresh it.
        if (_newDisabledIcon == null) {
            Icon defaultIcon = getIcon();
            if (defaultIcon != null && defaultIcon instanceof ImageIcon) {
                // Add the following lines to offer a cleaner disabled
                // icon.
                ImageIcon icon = (ImageIcon) defaultIcon;
                // Painting into an ARGB buffer first gives GrayFilter a fully loaded image with
                // transparency kept.
                BufferedImage source = new BufferedImage(icon.getIconWidth(),
                        icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D imgG = source.createGraphics();
                imgG.drawImage(icon.getImage(), null, null);
                _newDisabledIcon = new ImageIcon(GrayFilter
                        .createDisabledImage(source));
                setDisabledIcon(_newDisabledIcon);
            } //end of "if (defaultIcon != null && defaultIcon instanceof ImageIcon)"
        } //end of "if (_newDisabledIcon == null)"
        // For a null or non-ImageIcon icon this returns null and never falls back to the
        // superclass.
        return _newDisabledIcon;
    } //end of "public Icon getDisabledIcon()"
} //end of "public class WmButton extends JButton"
