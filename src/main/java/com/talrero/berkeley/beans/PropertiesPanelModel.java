/*
 * Builds the property sheet's tree once, in the constructor: a root category row with an empty
 * name, category rows under it and property rows under those, each a PropertyEntry bound to the
 * bean. Reads and writes go through those entries; each successful write through setValueAt is
 * recorded as an undoable action that later undo and redo replay on the same entry, firing a
 * change event each time. Errors from introspection and from the entries go to the client callback
 * through ClientErrorReporter.
 */
package com.talrero.berkeley.beans;

import com.talrero.berkeley.editors.ErrorReporter;
import com.talrero.berkeley.util.ComponentProperties;
import com.talrero.caffeine.action.UndoManager;
import com.talrero.caffeine.action.UndoableAction;
import com.talrero.caffeine.i18n.CaffeineStrings;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The tree table model of the property sheet: the bean's visible properties, grouped under their
 * categories in the order the bean info declares, with the property names in the first column
 * and their values in the second. Changes made through the sheet can be undone and redone.
 */
public class PropertiesPanelModel extends AbstractTreeTableModel {

    private static final int NAME_COLUMN = 0;
    private static final int VALUE_COLUMN = 1;

    private Object clientBean;
    private PropertiesPanel.ClientCallback clientHandler;
    /**
     * One undo history per model, covering only changes made through setValueAt.
     */
    private UndoManager undoManager = new UndoManager(false);

    public PropertiesPanelModel(Object aBean, PropertiesPanel.ClientCallback aClientHandler) {
        super(null);
        clientBean = aBean;
        clientHandler = aClientHandler;
        ErrorReporter errorReporter = new ClientErrorReporter();
        // The root exists even for a null bean, which leaves a tree with a root and no children.
        root = new CategoryEntry("", aBean, aBean, aClientHandler, errorReporter);
        if (aBean != null) {
            addEntries((PropertyEntry) root, aBean, errorReporter);
        }
    }

    /**
     * Adds a category row for each category, in the order its first property comes, and the
     * property rows under it.
     */
    private void addEntries(PropertyEntry rootEntry, Object bean, ErrorReporter errorReporter) {
        PropertyDescriptor[] descriptors;
        try {
            // If introspection fails the error is reported and the root keeps no rows.
            BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
            descriptors = ComponentProperties.orderDescriptors(beanInfo.getPropertyDescriptors());
        } catch (IntrospectionException e) {
            errorReporter.reportError(e.getMessage(), e);
            return;
        }
        // Categories keep the order they are first met: for ordered properties x in Layout, y
        // without a category and z in Layout, the rows are Layout with x and z, then the
        // PROPERTIES category with y. Null, hidden, unreadable and class descriptors are skipped.
        LinkedHashMap categories = new LinkedHashMap();
        for (int i = 0; i < descriptors.length; i++) {
            PropertyDescriptor descriptor = descriptors[i];
            if (descriptor == null || descriptor.isHidden() || descriptor.getReadMethod() == null
                    || "class".equals(descriptor.getName())) {
                continue;
            }
            Object category = descriptor.getValue(PropertyDescriptorFactory.CATEGORY);
            String categoryName = (category == null) ? CaffeineStrings.PROPERTIES : category.toString();
            CategoryEntry categoryEntry = (CategoryEntry) categories.get(categoryName);
            if (categoryEntry == null) {
                categoryEntry = new CategoryEntry(categoryName, bean, bean, clientHandler, errorReporter);
                categories.put(categoryName, categoryEntry);
                rootEntry.getSubVector().addElement(categoryEntry);
            }
            categoryEntry.getSubVector().addElement(
                    new PropertyEntry(descriptor, bean, bean, clientHandler, errorReporter));
        }
    }

    public Object getClientBean() {
        return clientBean;
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int column) {
        return (column == NAME_COLUMN) ? CaffeineStrings.PROPERTY : CaffeineStrings.VALUE;
    }

    public Class getColumnClass(int column) {
        // The name column has the TreeTableModel class, which marks it as the tree column;
        // isCellEditable below returns true for it directly.
        return (column == NAME_COLUMN) ? TreeTableModel.class : Object.class;
    }

    public Object getChild(Object parent, int index) {
        return ((PropertyEntry) parent).getSubVector().elementAt(index);
    }

    public int getChildCount(Object parent) {
        return ((PropertyEntry) parent).getSubVector().size();
    }

    /**
     * The name column returns the entry itself, shown through its toString display name; category
     * rows have no value.
     */
    public Object getValueAt(Object node, int column) {
        PropertyEntry entry = (PropertyEntry) node;
        if (column == NAME_COLUMN) {
            return entry;
        }
        if (entry instanceof CategoryEntry) {
            return null;
        }
        return entry.getValue();
    }

    public boolean isCellEditable(Object node, int column) {
        if (column == NAME_COLUMN) {
            return true;
        }
        PropertyEntry entry = (PropertyEntry) node;
        return isPropertyEntryEditable(entry, getValueAt(entry, column));
    }

    /**
     * A value can be edited when its row is a property, not a category, and is not read-only; a
     * read-only property whose editor opens a detail dialog may still be opened to view it.
     */
    public static boolean isPropertyEntryEditable(PropertyEntry propertyEntry, Object value) {
        if (propertyEntry == null || propertyEntry instanceof CategoryEntry) {
            return false;
        }
        if (!TreeTableDispatchEditor.isReadOnly(propertyEntry)) {
            return true;
        }
        return propertyEntry.getGenericEditor() instanceof com.talrero.berkeley.editors.HasDetailDialog;
    }

    /**
     * Writes a value and records the change for undo. A value equal to the current one changes
     * nothing.
     */
    public void setValueAt(Object aValue, Object node, int column) {
        // Only the value column of a property row is written; other calls are ignored without
        // error.
        if (column != VALUE_COLUMN || !(node instanceof PropertyEntry) || node instanceof CategoryEntry) {
            return;
        }
        final PropertyEntry entry = (PropertyEntry) node;
        if (TreeTableDispatchEditor.isReadOnly(entry)) {
            return;
        }
        final Object oldValue = entry.getValue();
        // The same object or equal values add no undo entry; an Integer 5 and the text "5" are not
        // equal, so text for a number property is written even when it names the current number.
        if (oldValue == aValue || (oldValue != null && oldValue.equals(aValue))) {
            return;
        }
        if (!entry.setValue(aValue)) {
            return;
        }
        // The value is read back after writing, so redo restores what the bean stored, such as
        // Integer 7 for the text "7", not the raw input.
        final Object newValue = entry.getValue();
        // Undo and redo call setValue directly rather than setValueAt, so replaying adds no new
        // undo entries; whether the write succeeds is not checked.
        undoManager.addUndo(new UndoableAction() {
            public void undo() {
                entry.setValue(oldValue);
                fireValueChanged(entry);
            }

            public void redo() {
                entry.setValue(newValue);
                fireValueChanged(entry);
            }
        });
        fireValueChanged(entry);
    }

    private void fireValueChanged(PropertyEntry entry) {
        // The event path holds only the root and no child indices, even though the entry sits
        // under a category row.
        fireTreeNodesChanged(this, new Object[] { root }, null, new Object[] { entry });
    }

    public void undo() {
        undoManager.undo();
    }

    public void redo() {
        undoManager.redo();
    }

    public boolean shouldUndoBeEnabled() {
        return undoManager.canUndo();
    }

    public boolean shouldRedoBeEnabled() {
        return undoManager.canRedo();
    }

    /**
     * Hands the editors' errors to the client.
     */
    private class ClientErrorReporter implements ErrorReporter {
        /**
         * Without a client handler only the exception's stack trace is printed, so a message given
         * alone is dropped.
         */
        public void reportError(String msg, Exception e) {
            if (clientHandler != null) {
                clientHandler.reportError(msg, e);
            } else if (e != null) {
                e.printStackTrace();
            }
        }

        public void reportError(String msg) {
            reportError(msg, null);
        }
    }
}
