/*
 * Edits and shows a cell's value through one shared PropertyEditor that holds the current value.
 * getEditorComponent loads the value and returns either a combo of the editor's tags or a button
 * that opens its custom editor in a dialog. getEditorValue then turns a chosen tag back into a
 * value through setAsText and returns the editor's value. The renderer reuses a single label for
 * every cell.
 */
package com.talrero.berkeley.beans;

import com.talrero.berkeley.editors.GenericEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Puts a java.beans property editor in a table cell: an editor with tags is edited with a list
 * of the tags, an editor with a custom editor through a button that opens it in a dialog. The
 * value is shown as the editor writes it as text.
 */
public class TableCellPropertyEditor extends GenericEditor {

    private PropertyEditor propertyEditor;
    /**
     * Non-null only while the current editing component is a tag combo; getEditorValue relies on
     * this to know whether to parse a tag.
     */
    private JComboBox tagsBox;
    private JLabel rendererLabel = new JLabel();

    public TableCellPropertyEditor(PropertyEditor aPropertyEditor) {
        propertyEditor = aPropertyEditor;
    }

    public void setInitialValue(Object value) {
        propertyEditor.setValue(value);
    }

    public Object getEditorValue() {
        // With a custom editor, no parsing happens here: the dialog has already changed the
        // property editor's value.
        if (tagsBox != null && tagsBox.getSelectedItem() != null) {
            propertyEditor.setAsText(tagsBox.getSelectedItem().toString());
        }
        return propertyEditor.getValue();
    }

    public Component getEditorComponent(JComponent container, Object value, boolean isSelected,
                                        int row, int column, boolean isExpanded, boolean isLeaf) {
        propertyEditor.setValue(value);
        String[] tags = propertyEditor.getTags();
        if (tags != null) {
            tagsBox = new JComboBox(tags);
            // Preselects the tag that matches the current value's text.
            tagsBox.setSelectedItem(propertyEditor.getAsText());
            tagsBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    stopCellEditing();
                }
            });
            setComponentProperties(tagsBox);
            return tagsBox;
        }
        // Cleared so a combo from an earlier edit is not read back for a button edit.
        tagsBox = null;
        final JButton button = new JButton(String.valueOf(propertyEditor.getAsText()));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showCustomEditor(button);
            }
        });
        setComponentProperties(button);
        return button;
    }

    private void showCustomEditor(Component owner) {
        Component customEditor = propertyEditor.getCustomEditor();
        // With no custom editor to show, editing is cancelled and the value stays as it was.
        if (customEditor == null) {
            cancelCellEditing();
            return;
        }
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(customEditor, BorderLayout.CENTER);
        // Modal confirm dialog placed on the button's window; OK ends editing with what the custom
        // editor set, any other answer cancels.
        int answer = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(owner), panel,
                null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer == JOptionPane.OK_OPTION) {
            stopCellEditing();
        } else {
            cancelCellEditing();
        }
    }

    /**
     * A label showing the value as the property editor writes it.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   int row, int column) {
        // The value goes into the shared editor first so the label shows this cell's value, not
        // the last one set.
        propertyEditor.setValue(value);
        rendererLabel.setText(propertyEditor.getAsText());
        rendererLabel.setFont(table.getFont());
        // Opaque so the selection or table background is actually painted.
        rendererLabel.setOpaque(true);
        rendererLabel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        rendererLabel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return rendererLabel;
    }
}
