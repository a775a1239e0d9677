/*
 * Owns one JTreeTable that is reused for every bean: update installs a new PropertiesPanelModel
 * for the bean and reapplies the editor, renderer and headers. Column widths, keyed by header, and
 * the expanded top-level categories, keyed by bean, are kept across these swaps. The order in
 * update is: save state from the outgoing model, detach the listener from the old bean, install
 * and customise the new model, attach the listener to the new bean, then restore widths. A
 * property-change listener on the shown bean keeps the undo and redo actions enabled to match the
 * model, and registerActions binds those actions to the table while it has focus.
 */
package com.talrero.berkeley.beans;

import com.talrero.berkeley.editors.GenericEditor;
import com.talrero.berkeley.guiutil.GuiUtil;
import com.talrero.berkeley.util.Constants;
import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.action.ActionKeys;
import com.talrero.caffeine.action.DefaultActionList;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.KeyTypedBuffer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

/**
 * Adaptor which exposes a JTreetable as a standard Swing Component.
 */
public class PropertiesPanel implements ActionCoordinator.ActionHandler {

    public interface ClientCallback {
        void reportError(String title, Exception exception);
        GenericEditor constructEditor(Class editorClass);
    }

    public PropertiesPanel(Object bean, ClientCallback clientHandler, boolean displayIconsInTree)
    {
        // The flag is stored inverted, so passing false selects the tree setup without icons.
        _displayNoTreeIcons = !displayIconsInTree;
        _clientHandler = clientHandler;
        // Runs before any update, because update relies on propertiesTreeTable and keyTypedBuffer
        // already existing.
        createTreeTable();
        if (bean != null){
            update(bean);
        }
        else{
            _defaultComponent = new JPanel();
        }
    }

    /**
     * Current model; it is replaced on every rebuild, and the undo and redo actions always act on
     * whichever model is current.
     */
    PropertiesPanelModel model;

    /**
     * Maps a bean to the display names of the rows that were expanded when the view last moved
     * away from it; HashMap lookup uses the bean's equals and hashCode.
     */
    HashMap _treeMap = new HashMap();

    ClientCallback _clientHandler;

    boolean _displayNoTreeIcons = false;
    /**
     * Maps a header value to its last width in pixels; because it is keyed by header, widths carry
     * over from one bean to the next.
     */
    private HashMap tableHeadersAndWidths = new HashMap();
    private KeyTypedBuffer keyTypedBuffer;
    private InnerPropertyChangeListener innerPropertyChangeListener;
    private Object oldBean;

    public Component update(Object bean)
    {
        // The same reference skips the rebuild, while null rebuilds on every call; the action
        // state is refreshed in both cases.
        if (bean == null || bean != oldBean){
            // optimization: don't update if it's the same bean
            saveColumnWidths();
            saveExpansionState();
            // Detaching from the old bean stops its later changes from altering the action state
            // of the new view.
            if (oldBean != null){
                CaffeineUtils.removePropertyChangeListenerTo(oldBean, getInnerPropertyChangeListener());
            }

            model = new PropertiesPanelModel(bean, _clientHandler);
            propertiesTreeTable.setModel(model);
            customizeTreeTable();
            customizeTree(bean);
            CaffeineUtils.addPropertyChangeListenerTo(bean, getInnerPropertyChangeListener());

            // Restored after customizeTreeTable, because that method resets the headers to
            // PROPERTY and VALUE, and widths are looked up by header value.
            restoreColumnWidths();
        }

        updateActionList();

        oldBean = null;
        oldBean = bean;

        return propertiesTreeTable;
    }

    private InnerPropertyChangeListener getInnerPropertyChangeListener() {
        if (innerPropertyChangeListener == null){
            innerPropertyChangeListener = new InnerPropertyChangeListener();
        }
        return innerPropertyChangeListener;
    }

    private void restoreColumnWidths() {
        TableColumnModel columnModel = propertiesTreeTable.getColumnModel();
        Enumeration columns = columnModel.getColumns();
        while (columns.hasMoreElements()) {
            TableColumn tableColumn = (TableColumn) columns.nextElement();
            Object headerValue = tableColumn.getHeaderValue();
            // A header with no saved width keeps the width the new model gives it.
            Integer width = (Integer) tableHeadersAndWidths.get(headerValue);
            if (width != null){
                tableColumn.setPreferredWidth(width.intValue());
            }
        }
    }

    private void saveColumnWidths() {
        TableColumnModel columnModel = propertiesTreeTable.getColumnModel();
        Enumeration columns = columnModel.getColumns();
        while (columns.hasMoreElements()) {
            TableColumn tableColumn = (TableColumn) columns.nextElement();
            Object headerValue = tableColumn.getHeaderValue();
            // The actual current width is saved and later applied as the preferred width; for
            // example, a VALUE column dragged to 180 pixels is stored as 180 and reopens at 180
            // for the next bean.
            int width = tableColumn.getWidth();
            tableHeadersAndWidths.put(headerValue, new Integer(width));
        }
    }

    private void saveExpansionState() {
        if (propertiesTreeTable != null && this.model != null) {
            JTree tree = propertiesTreeTable.getTree();
            List result = new LinkedList();
            // Only visible rows are checked, and every expanded row is assumed to be a
            // CategoryEntry; a nested category inside a collapsed parent is not visited.
            for (int row = 0; row < tree.getRowCount(); row++) {
                if (tree.isExpanded(row)) {

                    TreePath path = tree.getPathForRow(row);
                    CategoryEntry categoryEntry = (CategoryEntry) path.getLastPathComponent();
                    String displayName = categoryEntry.getDisplayName();
                    result.add(displayName);
                }
            }
            List expansionList = result;
            // Keyed by the outgoing model's bean, replacing any earlier list for that bean.
            _treeMap.put(this.model.getClientBean(), expansionList);
        }
    }

    private void customizeTree(Object bean)
    {
        JTree tree = propertiesTreeTable.getTree();
        tree.setRootVisible(false);
        TableModel model = propertiesTreeTable.getModel();

        // The adapter is detached while the expansion is restored, so each expansion does not
        // reach it one at a time; once it is reattached, a single fireTableDataChanged updates the
        // table rows for the new tree shape.
        if (model instanceof TreeTableModelAdapter) {
          tree.removeTreeExpansionListener( (TreeTableModelAdapter)model );
        }

        restoreExpansionState(bean, tree);

        if (model instanceof TreeTableModelAdapter) {
          tree.addTreeExpansionListener( (TreeTableModelAdapter)model );
          ((TreeTableModelAdapter)model).fireTableDataChanged();
        }

        if (_displayNoTreeIcons)
            Constants.Util.setupTreeWithNoIcons(tree);
       else
           Constants.Util.setupDefaultTree(tree);

    }

    /**
     * If a bean has a saved list, only top-level categories whose display name matches an entry
     * are expanded; otherwise, all top-level paths are expanded. For example, a saved list
     * ["General"] reopens only General. An exception for one name is printed, and the loop
     * continues with the next name.
     */
    private void restoreExpansionState(Object bean, JTree tree) {
        Object treeMapEntry = _treeMap.get(bean);
        if (treeMapEntry != null)
        {
            List topLevelPaths = GuiUtil.getTopLevelPaths(tree);

            for (ListIterator li = ((List) treeMapEntry).listIterator(); li.hasNext();)
            {
                // expand the top-level categories remembered as expanded for this bean
                try {

                    String displayName = (String) li.next();

                    for (Iterator iter = topLevelPaths.iterator(); iter.hasNext();) {
                        TreePath treePath = (TreePath) iter.next();
                        if (treePath != null)
                        {
                            Object lastPathComponent = treePath.getLastPathComponent();
                            if (lastPathComponent instanceof CategoryEntry)
                            {
                                CategoryEntry categoryEntry =  (CategoryEntry) lastPathComponent;

                                if (CaffeineStrings.equals(categoryEntry.getDisplayName(), displayName))
                                {
                                    tree.expandPath(treePath);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            GuiUtil.expandAllTopLevelPaths(tree);
        }
    }

    private void customizeTreeTable()
    {
        propertiesTreeTable.setFont(Constants.SMALL_FONT);
        propertiesTreeTable.setRowHeight(ApplicationMediator.DEFAULT_ROW_HEIGHT);
        // Column 1 holds the values; its editor shares keyTypedBuffer, so keys typed into the
        // table can reach the editor.
        propertiesTreeTable.getColumnModel().getColumn(1).setCellEditor(
                new TreeTableDispatchEditor(propertiesTreeTable, keyTypedBuffer));
        propertiesTreeTable.getColumnModel().getColumn(1).setCellRenderer(
                new TreeTableDispatchRenderer(propertiesTreeTable));
        propertiesTreeTable.getColumnModel().getColumn(0).setHeaderValue(CaffeineStrings.PROPERTY);
        propertiesTreeTable.getColumnModel().getColumn(1).setHeaderValue(CaffeineStrings.VALUE);
        // A keystroke on a cell starts editing and passes focus to the editor component.
        propertiesTreeTable.setSurrendersFocusOnKeystroke(true);
        // The buffer is cleared so that keys typed for the previous bean are not replayed into the
        // new one.
        keyTypedBuffer.clearBuffer();
        // customizeTreeTable runs on every rebuild, so the listener is removed first to keep a
        // single registration on the table.
        propertiesTreeTable.removeKeyListener(keyTypedBuffer);
        propertiesTreeTable.addKeyListener(keyTypedBuffer);
    }

    Component _defaultComponent;

    private void createTreeTable()
    {
        // Placeholder model with no bean and no callback, so the table exists before the first
        // update.
        model = new PropertiesPanelModel(null, null);
        propertiesTreeTable = new JTreeTable(model);
        keyTypedBuffer = new KeyTypedBuffer(false);
    }

	  public JTreeTable getPropertyTree() {
      return propertiesTreeTable;
	  }

    public Component getComponent()
    {
        if (propertiesTreeTable != null){
            return propertiesTreeTable;
        }
        return _defaultComponent;
    }

    JTreeTable propertiesTreeTable;

    /**
     * A single shared instance, so the remove call in update detaches exactly what was added to
     * the old bean.
     */
    private class InnerPropertyChangeListener implements PropertyChangeListener {

        /**
         * Update the undo/redo actions when the underlying bean changes.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            updateActionList();
        }

    }

    private DefaultActionList actions = new DefaultActionList();

    /**
     * Both actions belong to the same action list, and each calls through the model field, so they
     * follow each rebuild without being recreated.
     */
    ActionKeys undoAction = new ActionKeys(actions, "ui-undo") {
        public void actionPerformed(ActionEvent e) {
            model.undo();
        }
    };

    ActionKeys redoAction = new ActionKeys(actions, "ui-redo") {
        public void actionPerformed(ActionEvent e) {
            model.redo();
        }
    };

    /**Register all the action that are supported by this component.
     */
    public void registerActions(ActionCoordinator coordinator) {
        // The actions fire only while the tree table has keyboard focus; unregisterActions must
        // pass the same list and component.
        coordinator.register(actions, propertiesTreeTable, JComponent.WHEN_FOCUSED);
    }

    public void unregisterActions(ActionCoordinator coordinator) {
        coordinator.unregister(actions, propertiesTreeTable, JComponent.WHEN_FOCUSED);
    }

    /**
     * Runs after every update and on every property change from the shown bean, so the enabled
     * state matches the current model's undo and redo history.
     */
    public void updateActionList() {
        undoAction.setEnabled(model.shouldUndoBeEnabled());
        redoAction.setEnabled(model.shouldRedoBeEnabled());
    }

    public void updateAllActionLists() {
        ActionCoordinator.updateAllActionLists(propertiesTreeTable);
    }
}
