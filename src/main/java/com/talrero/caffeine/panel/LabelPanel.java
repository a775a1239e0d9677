/*
 * Shows fixed text centered in a read-only text field that fills the panel, so it reads like a
 * label, and exposes that field for callers.
 */
package com.talrero.caffeine.panel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * An extension of JPanel which looks more like a JLabel.
 *
 */
public class LabelPanel extends JPanel {

    private JTextField label;

    public LabelPanel (String text) {
        label = new JTextField(text);
        label.setEditable(false);
        label.setHorizontalAlignment(JTextField.CENTER);
        // A null background makes the field inherit its parent's colour, so it blends into the
        // panel like a label; the panel does the same below.
        label.setBackground(null);
        setLayout(new BorderLayout());
        add(label, BorderLayout.CENTER);
        setBackground(null);
    }

    public JComponent getLabelComponent() {
        return (JComponent)label;
    }
}
