package com.talrero.berkeley.editors;

import com.talrero.berkeley.beans.TreeTableDispatchRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The GenericEditor is an abstract implementation of the CellEditor
 * class that does all the table plumbing for Tables, Tree, TreeTables, etc.
 * It does NOT query the model for information about the fields or their
 * possible values.
 */
public abstract class GenericEditor implements TableCellEditor
{
    public static final String EDITOR_ARGS = "editor.args";
    public static final String ELEMENT_EDITOR_CLASS = "element.editor.class";
    /**
     * A property on the property sheet
     */
    public static final String EDITABLE = "editable";
    private Vector listeners;
    /**
     * Number of mouse clicks needed to start editing; key and other events always start it.
     */
    private int clickCount = 1;
    private boolean isEditingCancelled;
    /**
     * Only display
     */
    private boolean isReadOnly;

    /**
     * If false, then not editable even in text field.
     */
    private boolean isEditable = false;

    /**
     * Is the element enabled?
     */
    private boolean isEnabled = true;

    /**
     * Shared by every editor instance: a one-pixel empty border.
     */
    private static EmptyBorder emptyBorderWithInsets_1 = new EmptyBorder ( new java.awt.Insets ( 1, 1, 1, 1 ) );

    /**
     * The font
     */
    private Font font;

    private Color foreground;

    public GenericEditor()
    {
        setListeners ( new Vector() );
    }

    public abstract void setInitialValue ( Object value );

    public abstract Object getEditorValue();

    public void setClickCount ( int val )
    {
        clickCount = val;
    }

    /**
     * Subclasses can override this to decide read-only status per value; the base ignores the
     * value.
     */
    public boolean isReadOnly ( Object value )
    {

        return isReadOnly();

    }

    public boolean isWritable()
    {
        return !isReadOnly ( null );
    }

    public void setReadOnly ( boolean readOnly )
    {
        isReadOnly = readOnly;
    }

    public void addCellEditorListener ( CellEditorListener l )
    {
        getListeners().add ( l );
    }

    public void removeCellEditorListener ( CellEditorListener l )
    {
        getListeners().remove ( l );
    }

    public void cancelCellEditing()
    {
        setEditingCancelled ( true );
        fireEditingCanceled();
    }

    public Object getCellEditorValue()
    {
        return getEditorValue();
    }

    public boolean isCellEditable ( java.util.EventObject anEvent )
    {
        if ( anEvent instanceof MouseEvent )
            return ( (MouseEvent) anEvent ).getClickCount() >= getClickCount();
        else
            return true;
    }

    /**
     * When the editor is a pop up editor for example, it might be usefull to keep
     * the value of the cell and allow expanding to the subpropertie
     * fields.
     *
     * @return true if subpropertie may be read for the field
     */
    public boolean allowEditingSubProperties()
    {
        return false;
    }

    public boolean shouldSelectCell ( java.util.EventObject anEvent )
    {
        return true;
    }

    public boolean stopCellEditing()
    {
        fireEditingStopped();
        return true;
    }

    /**
     * Tells registered listeners that the editing session ended normally.
     */
    protected void fireEditingStopped()
    {
        CellEditorListener listener;
        CellEditorListener[] template = new CellEditorListener[0];

        if ( getListeners().size() > 0 )
        {
            ChangeEvent event = new ChangeEvent ( this );
            CellEditorListener[] listeners = (CellEditorListener[]) getListeners().toArray ( template );
            // Listeners are told in reverse order of registration, from an array copy, so a
            // listener may remove itself during the call.
            for ( int i = listeners.length; i > 0; i-- )
            {
                listener = listeners[i - 1];
                listener.editingStopped ( event );
            }
        }
    }

    /**
     * Tells registered listeners that the editing session ended canceled.
     */
    protected void fireEditingCanceled()
    {
        CellEditorListener listener;
        CellEditorListener[] template = new CellEditorListener[0];

        if ( getListeners().size() > 0 )
        {
            ChangeEvent event = new ChangeEvent ( this );
            CellEditorListener[] listeners = (CellEditorListener[]) getListeners().toArray ( template );
            for ( int i = listeners.length; i > 0; i-- )
            {
                listener = listeners[i - 1];
                listener.editingCanceled ( event );
            }
        }
    }

    public Component getTreeCellEditorComponent ( JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row )
    {
        setEditingCancelled ( false );
        // Trees have no column, so -1 is passed as the column index.
        return getEditorComponent ( tree, value, isSelected, row, -1, expanded, leaf );
    }

    public Component getTableCellEditorComponent ( JTable table, Object value, boolean isSelected, int row, int column )
    {
        setEditingCancelled ( false );
        return getEditorComponent ( table, value, isSelected, row, column, false, false );
    }

    public boolean editingWasCancelled()
    {
        return isEditingCancelled();
    }

    public Component getRendererComponent ( JComponent container, Object value, boolean isSelected, int row, int column )
    {
        return null;
    }

    public abstract Component getEditorComponent ( JComponent container, Object value, boolean isSelected, int row, int column, boolean isExpanded, boolean isLeaf );

    /**
     * Given a table, set the minimum and preferred width of each column so that
     * the column header and the values of a list editor fit.
     *
     * @param table      The table whose columns need adjustment
     * @param cellMargin The amount of space that should appear between the columns
     * @return the total width of the table
     */
    public static int setupTableColumnWidths ( JTable table, int cellMargin )
    {
        int totalTableWidth = 0;
        TableColumnModel colModel = table.getColumnModel();
        TableModel tModel = table.getModel();
        FontMetrics fmetrics = table.getFontMetrics ( table.getFont() );
        Dimension d = table.getIntercellSpacing();

        for ( int i = 0; i < tModel.getColumnCount(); i++ )
        {
            // Intercell spacing is added per column; getWidth is a double, truncated by the
            // compound assignment.
            totalTableWidth += d.getWidth();
            String columnName = tModel.getColumnName ( i );

            int minWidth;

            Object renderer = colModel.getColumn ( i ).getHeaderRenderer();
            if ( renderer instanceof JLabel )
            {
                JLabel label = (JLabel) renderer;

                label.setText ( columnName );
                minWidth = (int) label.getPreferredSize().getWidth();
            }
            else
                minWidth = fmetrics.stringWidth ( columnName );

            TableCellEditor editor = colModel.getColumn ( i ).getCellEditor();
            if ( editor instanceof ListEditor )
            {
                // For each value in the editor's enumerated list, set the
                // column width to the width of the widest value
                ListEditor leditor = (ListEditor) editor;
                List vals = leditor.getAllEditorValues();
                if ( vals != null )
                {
                    int max = 0;
                    int total = 0;
                    // At most the first 100 values are measured, to bound the cost with very long
                    // lists.
                    for ( int j = 0; j < vals.size() && j < 100; j++ )
                    {
                        Object val = vals.get ( j );
                        if ( val != null )
                        {
                            String s = val.toString();
                            if ( s != null )
                            {
                                int width = fmetrics.stringWidth ( val.toString() ) + cellMargin;
                                // protect against really long values that hose the whole thing
                                if ( j > 10 )
                                {
                                    int avg = total / j;
                                    if ( width > ( avg * 2 ) )
                                        continue;
                                }
                                if ( width > max )
                                    max = width;
                                total += width;
                            }
                        }
                    }
                    // Width is never reduced below the header's width.
                    if ( max > minWidth )
                        minWidth = max;
                }
            }

            // Unlike the value widths, the header width has no margin, so the margin is added here
            // for the total only.
            totalTableWidth += minWidth + cellMargin;
            colModel.getColumn ( i ).setMinWidth ( minWidth );
            colModel.getColumn ( i ).setPreferredWidth ( minWidth );
        }
        return totalTableWidth;
    }

    protected void setComponentProperties ( JComponent component )
    {
        // Order matters: setBackground runs after setEnabled and may overwrite any color the
        // component set on itself.
        setBorder ( component );
        setEditable ( component );
        setEnabled ( component );
        setFont ( component );
        setBackground ( component );
        setForeground ( component );
    }

    private void setForeground ( JComponent component )
    {
        component.setForeground ( getForeground() );
    }

    public void setEditable ( JComponent component )
    {
        if ( component instanceof JComboBox )
        {
            ( (JComboBox) component ).setEditable ( isEditable() && !isReadOnly ( null ) );
        }
    }

    public void setBorder ( JComponent rendererComponent )
    {
        rendererComponent.setBorder ( getEmptyBorderWithInsets_1() );
    }

    public void setFont ( JComponent component )
    {
        if ( getFont() != null )
        {
            component.setFont ( getFont() );
        }
    }

    public void setEnabled ( boolean componentEnabled )
    {
        isEnabled = componentEnabled;
    }

    public void setEnabled ( JComponent rendererComponent )
    {
        boolean enable = isEnabled() && !isReadOnly ( null );
        if ( rendererComponent != null )
        {
            if ( !enable )
            {
                rendererComponent.setEnabled ( false );
            }
            else
            {
                rendererComponent.setEnabled ( true );
            }
        }
    }

    public void setBackground ( JComponent rendererComponent )
    {
        // Read-only wins over any exemption; buttons, menus and DoesNotWantBackgroundChanged
        // components keep their own background only when the editor is writable.
        if ( isReadOnly ( null ) )
        {
            rendererComponent.setBackground ( TreeTableDispatchRenderer.READ_ONLY_BACKGROUND );
        }
        else if ( !( rendererComponent instanceof JButton ) && !( rendererComponent instanceof JMenu ) && !( rendererComponent instanceof DoesNotWantBackgroundChanged ) )
        {
            rendererComponent.setBackground ( TreeTableDispatchRenderer._editableBackground );
        }
    }

    /**
     * Getter for property listeners.
     * @return Value of property listeners.
     */
    public java.util.Vector getListeners()
    {

        return this.listeners;
    }

    /**
     * Getter for property clickCount.
     * @return Value of property clickCount.
     */
    public int getClickCount()
    {

        return this.clickCount;
    }

    /**
     * Getter for property isEditingCancelled.
     * @return Value of property isEditingCancelled.
     */
    public boolean isEditingCancelled()
    {

        return this.isEditingCancelled;
    }

    /**
     * Getter for property isReadOnly.
     * @return Value of property isReadOnly.
     */
    public boolean isReadOnly()
    {

        return this.isReadOnly;
    }

    /**
     * Getter for property isEditable.
     * @return Value of property isEditable.
     */
    public boolean isEditable()
    {

        return this.isEditable;
    }

    /**
     * Getter for property isEnabled.
     * @return Value of property isEnabled.
     */
    public boolean isEnabled()
    {

        return this.isEnabled;
    }

    /**
     * Getter for property emptyBorderWithInsets_1.
     * @return Value of property emptyBorderWithInsets_1.
     */
    public EmptyBorder getEmptyBorderWithInsets_1()
    {

        return emptyBorderWithInsets_1;
    }

    /**
     * Getter for property font.
     * @return Value of property font.
     */
    public Font getFont()
    {

        return this.font;
    }

    /**
     * Setter for property listeners.
     * @param listeners New value of property listeners.
     */
    protected void setListeners ( java.util.Vector listeners )
    {

        this.listeners = listeners;
    }

    /**
     * Setter for property isEditingCancelled.
     * @param isEditingCancelled New value of property isEditingCancelled.
     */
    protected void setEditingCancelled ( boolean isEditingCancelled )
    {

        this.isEditingCancelled = isEditingCancelled;
    }

    /**
     * Setter for property isEditable.
     * @param isEditable New value of property isEditable.
     */
    public void setEditable ( boolean isEditable )
    {

        this.isEditable = isEditable;
    }

    /**
     * Setter for property font.
     * @param font New value of property font.
     */
    public void setFont ( Font font )
    {

        this.font = font;
    }

    /**
     * Getter for property foreground.
     * @return Value of property foreground.
     */
    public Color getForeground()
    {

        return this.foreground;
    }

    /**
     * Setter for property foreground.
     * @param foreground New value of property foreground.
     */
    public void setForeground ( Color foreground )
    {

        this.foreground = foreground;
    }

    public static Border getEmptyBorder()
    {
        return emptyBorderWithInsets_1;
    }
}
