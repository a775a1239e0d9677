package com.talrero.berkeley.editors;

import com.talrero.berkeley.guiutil.TreeCombo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * The TreeListEditor is a "super drop-down list editor" that is intended to bring in elements from
 * a JTree into a drop-down list.  This way, we can get the full capability of the JTree, such as DND for example,
 * but still map into a JList/JComboBox editing system.
 *
 * The only caveat is that all nodes must be managed, such that all values must return valid and compatible values
 * from this tree.  TreeEditor is intended for editing content.
 *
 * If the "leaf" nodes are all selectable and the "folder" nodes are not, then this ListTreeEditor will be much
 * like a "JComboBox".  As with a JComboBox, though, a text field can be provided for editing the contents
 * of the combo box.
 *
 * In this version, we display all selected entries as if they belong to the same class as the enclosing
 * JTree.
 */
public class TreeListEditor extends ListEditor {
    /** Pointer to the displayed tree, if any. */
    TreeCombo _combo;

    /** Point to the displayed TreeRenderer for this editor. */
    TreeCombo _renderCombo;
    DefaultTreeModel _renderModel;

    List _dynamicList;

    /** Pointer to the user data provided by the user. */
    TreeModel _fixedModel;
    TreeQueryInterface _query;

    /**
     * Blank constructor for EditorManager instantiation.
     */
    public TreeListEditor() { }

    /**
     * To configure a user controlled tree, the user code must pass in the root treeModel they
     * want the user to select.  As they are allowed to select any of the nodes, then all nodes
     * must be configured properly.  To control allowable child nodes, you should look at the
     * constructor for the TreeEditor class.
     * @param fixedTreeModel Standard JTree TreeModel to display.
     * @param selectedItem Selected TreeNode or its value.
     */
    public TreeListEditor( TreeModel fixedTreeModel, Object selectedItem ) {
        _fixedModel = fixedTreeModel;
        _selectedItem = selectedItem;
    }

    /**
     * This is the method by which one will be able to share one JTreeListEditor across
     * multiple property set definitions.  Instead of passing a "fixed" model, a
     * JTreeListEditor.TreeQueryInterface object will be passed.  Then selection and query
     * will change based upon the "selection" of the listening object.
     *
     * WARNING: When TreeListEditor is not given a fixed JTree TreeModel, then the
     * table model which interrogates (and maybe edits) it must handle setting the field to "null"
     * when it is "invalided" (yanked out from underneath).  This knowledge comes from this kind of
     * plumbing.
     *
     * @param queryHandler Interface for retrieving the current "tree" to display.  Cannot be null.
     */
    public void setTreeQueryHandler( TreeQueryInterface queryHandler ) {
        _query = queryHandler;
    }
    /**
     * Provide appropriate initialization for the given object.
     * @param bean BeanInfo bean holding the property.
     * @param validValues Arguments whose first entry may be a TreeModel or a TreeQueryInterface.
     * @param errorReporter ErrorReporter which can be called by the Editor, if necessary.
     */
    public void setupEditorContext( Object bean, Object[] validValues, ErrorReporter errorReporter ) {
        if( validValues != null ) {
            if( validValues.length > 0 && validValues[ 0 ] != null ) {
                // Only the first entry is read: a TreeModel fixes the tree and a
                // TreeQueryInterface sets a query; any other type is ignored.
                if( validValues[ 0 ] instanceof TreeModel ) {
                    _fixedModel = ( TreeModel )validValues[ 0 ];
                }
                else if( validValues[ 0 ] instanceof TreeQueryInterface ) {
                    setTreeQueryHandler( ( TreeQueryInterface )validValues[ 0 ] );
                }
            }
        }
    }
    /**
     * Allow a normal Swing TreeCellEditor-like editor be provided.  One is expected to know how to
     * use this information to extract the appropriate editor state.
     *
     * To obtain the selected TreePath, you should call getRealSelectedItem.
     * @param table JComponent which is asking for an editor.
     * @param value Object value that should initially be selected.
     * @param isSelected boolean as to whether the value is associated with a selected state in
     * the calling table.  This is not related to the value of the tree, but to the state of the
     * object on the JList/JTable.
     * @param row int current row being interrogated.
     * @param column int current column being interrogated.
     * @param expanded boolean as to whether the value state of the tree is expanded or not.  Since we
     * do not care, we ignore this argument.
     * @param leaf boolean is the selected TreePath is a "leaf-level" node or not.
     * @return Component used to edit the value.
     */
    public Component getEditorComponent( JComponent table, Object value, boolean isSelected, int row, int column, boolean expanded, boolean leaf ) {
        // The combo is built once and reused; a fixed model takes precedence over the query
        // handler, and with neither set, _query must not be null.
        if( _combo == null ) {
            if( _fixedModel != null ) {
                _combo = new TreeCombo( _fixedModel );
            }
            else {
                _combo = new TreeCombo( _query.getValues() );
                // Icons come from the query handler only when the tree comes from that handler.
                _combo.setIconRetriever( new TreeCombo.GetIconInterface() {
                    public Icon getItemIcon( Object node ) {
                        return _query.getItemIcon( node );
                    }
                } );
            }
            _combo.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent event ) {
                    // A choice from the combo is stored as the selected item and ends editing at
                    // once.
                    _selectedItem = _combo.getRealSelectedItem();
                    stopCellEditing();
                }
            } );
        }
        // Just to make we display it properly....
        _combo.setRealSelectedItem( value );
        return _combo;
    }
    /**
     * Obtain the renderer component that writes content into the given table.  This should write
     * the item passed at the current point of the call only.  It should expect the returned
     * panel to be displayed only one at a time, as it will be reused for each item in the
     * list as fast as possible.  You may change content if needed.  Returning "null" is an exception
     * condition.  If the component is reused, then it will be reused by the table on a subsequent
     * call, such as by passing in a different value to write.
     *
     * This version shows the value as the single root node of a reused TreeCombo.
     *
     * To select whether this is from the list or the selected item, then you must interrogate
     * the "isSelected" value.  This is the normal JTable rendering process.
     *
     * @param container JComponent requesting the renderer.
     * @param nodeObject Object value to be written into the value editor.  May be null.
     * @param isSelected boolean true if the item is currently selected, which is only allowed in a JList.
     * @param rowIndex int representing the row index.
     * @param columnIndex int representing the column index...
     * @return Component render to be displayed into the given table.  This may not be null.
     */
    public Component getRendererComponent( JComponent container, Object nodeObject, boolean isSelected, int rowIndex, int columnIndex ) {
        TreeNode root;
        // A null value is shown as an empty root node, so the renderer never returns null.
        if( nodeObject == null ) {
            // An empty node is easiest way to deal with this....
            root = new DefaultMutableTreeNode();
        }
        else {
            root = new DefaultMutableTreeNode( nodeObject );
        }
        // One render combo and model serve every cell; later calls only swap the root, so the
        // component shows just the last value asked for.
        if( _renderCombo == null ) {
            _renderModel = new DefaultTreeModel( root );
            _renderCombo = new TreeCombo( _renderModel );
            _renderCombo.setIconRetriever( new TreeCombo.GetIconInterface() {
                public Icon getItemIcon( Object node ) {
                    // Without a query handler, rendered items get no icon.
                    if( _query != null ) {
                        return _query.getItemIcon( node );
                    }
                    else {
                        return null;
                    }
                }
            } );
        }
        else {
            _renderModel.setRoot( root );
        }
        _renderCombo.setSelectedItem( root );
        return _renderCombo;
    }

    /**
     * TreeListEditor users should use this interface to retrieve selection lists as needed.
     */
    public static interface TreeQueryInterface {
        /**
         * The tree to offer, read once when the edit combo is first built.
         */
        public TreeModel getValues();
        public Object getSelectedItem();
        public Icon getItemIcon( Object item );
    }
}
