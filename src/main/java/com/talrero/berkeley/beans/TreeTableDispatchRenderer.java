/*
 * Picks a rendering component for each cell of a tree table. Boolean values go to the row entry's
 * boolean editor and Icon values to a shared label. Entries whose property editor supports a
 * custom editor or tags go to the entry's table-cell renderer. Everything else goes to the entry's
 * generic editor or, when it has none, to a plain or a gray read-only string renderer. Once a
 * component is chosen, it gets a focus border when the cell has focus and an empty border
 * otherwise. Row-to-entry lookups all go through the model adapter captured at construction.
 */
package com.talrero.berkeley.beans;

import com.talrero.berkeley.editors.GenericEditor;
import com.talrero.berkeley.editors.HasDetailDialog;
import com.talrero.berkeley.editors.ListEditor;
import com.talrero.berkeley.editors.StringRenderer;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyEditor;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * JTreeTable renderer that dispatches to different renderers depending on
 * the value and on the property entry of the row being rendered. <P>
 * Read only strings are rendered with a gray background.
 */
public class  TreeTableDispatchRenderer extends DefaultTableCellRenderer {
	TreeTableModelAdapter _tree;
	JCheckBox check = new JCheckBox();
	JComboBox box = new JComboBox();
	/**
	 * One label is reused for every Icon cell; its icon is replaced on each call, so a returned
	 * label reflects only the most recent icon rendered.
	 */
	JLabel _label = new JLabel( "" );

	/**
	 * Read once at class load from a fresh button's background and used to shade read-only string
	 * cells.
	 */
	public final static Color READ_ONLY_BACKGROUND = ( new JButton() ).getBackground();

	public static Color _editableBackground = Color.white;

	/**
	 * The two string renderers are kept apart so the background set once on the read-only one
	 * never leaks into editable cells.
	 */
	private DefaultTableCellRenderer stringRenderer;
	private DefaultTableCellRenderer readOnlyStringRenderer;
	/**
	 * Construct the renderer for the jtree.
	 *
	 * @param tree The tree being renderered.
	 */
	public TreeTableDispatchRenderer( JTreeTable tree ) {
		_tree = ( TreeTableModelAdapter ) tree.getModel();

		stringRenderer = new DefaultTableCellRenderer();
		
		readOnlyStringRenderer = new DefaultTableCellRenderer();
		readOnlyStringRenderer.setBackground(READ_ONLY_BACKGROUND);
	}

	/**
	 * True exactly when the row's entry has no generic editor, which is when
	 * createGenericRendererComponent cannot use a generic editor and falls back to string or
	 * default rendering.
	 */
	public boolean rendererDisplaysAsLabel(int row, int column) {
		PropertyEntry e = ( PropertyEntry ) _tree.nodeForRow( row );
		GenericEditor genericEditor = e.getGenericEditor();
		return genericEditor == null;
	}

	/**
	 * Return the component based upon the row of the cell which is being rendered.
	 */
	public Component getTableCellRendererComponent( JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column ) {

		Component renderer;

		// The value is tested before the entry is looked up, so a Boolean or Icon value wins over
		// any property editor the row's entry has.
		if ( value instanceof Boolean ) {
			renderer = createBooleanRendererComponent( row, value, table, isSelected, column );
		} else if ( value instanceof Icon ) {
			renderer = createIconRendererComponent( value );
		} else {
			PropertyEntry propertyEntry = getPropertyEntryForRow( row );
			if ( propertyEntry != null && isCustomEditorSupported( propertyEntry.getEditor() ) ) {
				renderer = createCustomRendererComponent( propertyEntry, table, value, isSelected, row, column );
			} else {
				renderer = createGenericRendererComponent( propertyEntry, table, value, isSelected, row, column, hasFocus );
			}
		}
		// Focus decides the border on every call, since reused components would otherwise keep the
		// border from an earlier cell.
		if(hasFocus) {
			if (renderer instanceof JComponent) {
				JComponent jrenderer = (JComponent) renderer;
				jrenderer.setBorder(StringRenderer.getFocusBorder());
			}
		} else {
			if (renderer instanceof JComponent) {
				JComponent jrenderer = (JComponent) renderer;
				jrenderer.setBorder(GenericEditor.getEmptyBorder());
			}
		
		}
		return renderer;
		
	}

 /**
  * Three fallbacks in order: the generic editor's component when it returns non-null; the value's
  * toString() through a string renderer when there is no generic editor and the value is non-null;
  * otherwise the inherited default renderer, for example a null value with no generic editor.
  */
 protected Component createGenericRendererComponent( PropertyEntry propertyEntry, JTable table, Object value, boolean isSelected,
		int row,  int column, boolean hasFocus ) {
	GenericEditor genericEditor = propertyEntry.getGenericEditor();
    if ( genericEditor != null ) {
		Component rendererComponent = prepareGenericRenderer( propertyEntry, genericEditor,
			table, value, isSelected, row, column);
		if ( rendererComponent != null ) {
			return rendererComponent;
		}
		} else if( genericEditor==null && value!=null) { // displays as String
			return createTableCellStringRendererComponent( propertyEntry, table, value.toString(), false, hasFocus, row, column );
		}
		return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
}

    protected Component createIconRendererComponent( Object value ) {
        _label.setIcon( ( Icon ) value );
        return _label;
    }
    
    protected Component createTableCellStringRendererComponent(PropertyEntry aPropertyEntry, JTable table, String aString, boolean isSelected, boolean hasFocus, int row, int column) {
    	 // Read-only here also covers an entry whose parent is a read-only proxy bean, as decided
    	 // by TreeTableDispatchEditor.isReadOnly.
    	 if(TreeTableDispatchEditor.isReadOnly(aPropertyEntry)) {
             return readOnlyStringRenderer.getTableCellRendererComponent( table, aString, isSelected, hasFocus, row, column );
         }
        return stringRenderer.getTableCellRendererComponent(table, aString, isSelected, hasFocus, row, column);
    }
    
    protected Component createBooleanRendererComponent( int row, Object value, JTable table, boolean isSelected, int column ) {
        ListEditor booleanEditor = prepareBooleanRenderer( row, value );
        return booleanEditor.getRendererComponent( table, value, isSelected, row, column );
    }

    protected Component createCustomRendererComponent( PropertyEntry propertyEntry, JTable table, Object value, boolean isSelected, int row, int column ) {
        TableCellPropertyEditor tcpe = propertyEntry.getTCPropertyRenderer();
        return tcpe.getTableCellRendererComponent( table, value, isSelected, row, column );
    }


    /**
     * The initial value and read-only flag are set on every call, so the editor reflects this row
     * and not a previous call.
     */
    private ListEditor prepareBooleanRenderer(int row, Object value ) {
        PropertyEntry propertyEntry = ( PropertyEntry ) _tree.nodeForRow( row );
        ListEditor booleanEditor  = ( ListEditor ) propertyEntry.getBooleanEditor();
        booleanEditor.setInitialValue( value );
		booleanEditor.setReadOnly(TreeTableDispatchEditor.isReadOnly(propertyEntry));
        return booleanEditor;
    }

	private Component prepareGenericRenderer( PropertyEntry aPropertyEntry, GenericEditor genericEditor, JTable table,
		Object value,
		boolean isSelected,
		int row,
		int column ) {
		// Editors with a detail dialog use only the entry's own read-only flag, while the others
		// also honor a read-only proxy parent.
		if ( genericEditor instanceof HasDetailDialog ) {
			genericEditor.setReadOnly( aPropertyEntry.isReadOnly() );
		} else {
			genericEditor.setReadOnly( TreeTableDispatchEditor.isReadOnly( aPropertyEntry ) );
		}
		genericEditor.setFont( table.getFont() );
        Component rendererComponent = genericEditor.getRendererComponent( table, value, isSelected, row, column );
		return rendererComponent;
	}

	/**
	 * Returns whether the provided <CODE>java.beans.PropertyEditor</CODE> supports
	 * custom editing or provides a known list of tag values.
	 *
	 * @param propertyEditor the propertyEditor providing the custom editor or tags.
	 * @return <CODE>true</CODE> if the provided <CODE>java.beans.PropertyEditor</CODE> supports
	 * custom editing or provides a known list of tag values; <CODE>false</CODE>
	 * otherwise.
	 */
    private boolean isCustomEditorSupported( PropertyEditor propertyEditor ) {
        // A null editor yields false, so those rows go to the generic path.
        return (
                   propertyEditor != null
                   && (
                       propertyEditor.supportsCustomEditor()
                       || propertyEditor.getTags() != null
                   )
               );
    }

	/**
	 * Returns the property entry for the given row.
	 */
	public PropertyEntry getPropertyEntryForRow( int row ) {
	    // The node is cast without a check, so a row whose node is not a PropertyEntry throws
	    // ClassCastException.
	    return ( PropertyEntry ) _tree.nodeForRow( row );
	}
}
