package com.talrero.caffeine.utils;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The title bar of a properties panel: the panel's title on the left and, beside it, the name and
 * icon of the element whose properties are shown.
 */
public class CaffeinePropertiesTitleBar extends JPanel {

    private JLabel titleLabel;
    private JLabel propertyLabel;

    /**
     * @param aTitle the panel's title
     * @param aTitleIcon icon shown before the title, or null
     * @param anOwner the panel this bar is the title of (not used by the bar itself)
     * @param aToolBar a component shown at the right end of the bar, or null
     */
    public CaffeinePropertiesTitleBar(String aTitle, Icon aTitleIcon, JComponent anOwner, JComponent aToolBar) {
        // Six pixels between the title, the property label and the tool bar.
        super(new BorderLayout(6, 0));
        titleLabel = new JLabel(aTitle, aTitleIcon, JLabel.LEFT);
        CaffeineUtils.makeFontBold(titleLabel);
        // A single space rather than empty text, so the label already takes a line's height before
        // any element is shown.
        propertyLabel = new JLabel(" ");
        add(titleLabel, BorderLayout.WEST);
        add(propertyLabel, BorderLayout.CENTER);
        if (aToolBar != null) {
            add(aToolBar, BorderLayout.EAST);
        }
        // A one-pixel grey line around the bar, with 2 pixels inside it above and below and 4 on
        // each side.
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
    }

    /**
     * Shows the name and icon of the element whose properties are shown.
     */
    public void setPropertyLabel(String aText, Icon anIcon) {
        propertyLabel.setText(aText);
        propertyLabel.setIcon(anIcon);
    }
}
