package com.talrero.caffeine.table;

import com.talrero.caffeine.i18n.ConstrainedObjectFormatter;
import com.talrero.caffeine.i18n.Icons;
import com.wm.data.IData;
import com.wm.util.Table;
import com.wm.util.pluggable.WmIDataList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A basic Table with scrolling capability, and features for making it
 * easy to work with in the Caffeine environment.  The main features are:
 *		<UL>
 *		<LI> Scrolling is handled by a JSrollPane, which is exposed for cases
 *			 where you need to set something on the scroll pane in use.
 *		<LI> Dynamic resizing of columns as the number of columns change.
 *		<LI> Default Table support for Icons, with names.
 *		<LI> Convenience methods for cell editors, tool tips, column sizing,
 *			 etc.
 *		</UL>
 */
public class CaffeineTable extends JTable {
	/**
	 * Built in init() for every constructor, so it is never null after construction; callers lay
	 * this pane out, not the table.
	 */
	TableScrollPane gScrollPane;
	/**
	 * Mode restored when the scroll pane is wider than the table; the pane switches to
	 * AUTO_RESIZE_OFF otherwise.
	 */
	private int gAutoResizeMode = JTable.AUTO_RESIZE_LAST_COLUMN;
	
	// Identifies a click count to create a cellEditor.
	private static final int CELLEDITOR_CLICK_COUNT = 2;

	/**
	 * Set first in init(); subclass overrides that JTable's constructor calls before init() runs
	 * can check it to see whether fields are ready yet.
	 */
	protected boolean gVariablesInitialized;

	/**
	 * Construct a Table.
	 */
	public CaffeineTable() {
		super();
		init();
	}
	/**
	 * Construct a Table with specified data model.
	 */
	public CaffeineTable(TableModel tableModel) {
		super(tableModel);
		init();
	}
	/**
	 * Set the size of the column specified.
	 */
	protected void setPreferredWidthForColumn(
		String columnName,
		int width) {
			// getColumn throws IllegalArgumentException for an unknown identifier, so a bad name
			// leaves the table unchanged instead of failing.
			try {
				TableColumn aColumn = getColumn(columnName);
				aColumn.setPreferredWidth(width);
			} catch (IllegalArgumentException iae) {
				// Unknown column, do not change anything.
			}
		}
	/**
	 * Add a tool tip to the column specified.
	 */
	private void setTooltipForColumn(
		String columnName,
		String tip) {
			try {
				TableColumn aColumn = getColumn(columnName);
				TableCellRenderer aRenderer = aColumn.getCellRenderer();
				// Tool tips are set only on a DefaultTableCellRenderer; a column with no renderer
				// of its own returns null here and is skipped silently.
				if( aRenderer instanceof DefaultTableCellRenderer ) {
					((DefaultTableCellRenderer)aRenderer).setToolTipText(tip);
				}
			} catch (IllegalArgumentException iae) {
				// Unknown column, do not change anything.
			}
		}
	/**
	 * Add a tool tip to the column heading for the column specified.
	 */
	private void setTooltipForColumnHeader(
		String columnName,
		String tip) {
			try {
				TableColumn aColumn = getColumn(columnName);
				TableCellRenderer headerRenderer = aColumn.getHeaderRenderer();
				// Header renderers are often null unless set explicitly, so this frequently does
				// nothing.
				if( headerRenderer instanceof DefaultTableCellRenderer ) {
					((DefaultTableCellRenderer)headerRenderer).setToolTipText(tip);
				}
			} catch (IllegalArgumentException iae) {
				// Unknown column, do not change anything.
			}
		}
	/**
	 * Returns the renderer of the base class unchanged.
	 */
	public TableCellRenderer getCellRenderer(int row, int column) {
		TableCellRenderer renderer = super.getCellRenderer(row, column);
		return renderer;

	}
	/**
	 * Set the alignment for all the contents of a particular column.
	 */
	private void setAlignmentForColumn(
		String columnName,
		int alignment) {
			try {
				TableColumn aColumn = getColumn(columnName);
				TableCellRenderer aRenderer = aColumn.getCellRenderer();
				if( aRenderer instanceof DefaultTableCellRenderer ) {
					((DefaultTableCellRenderer)aRenderer).setHorizontalAlignment(alignment);
				}
			} catch (IllegalArgumentException iae) {
				// Unknown column, do not change anything.
			}
		}
	/**
	 * For the column specified, use a renderer which understands Icons.
	 */
	void enableIconDisplayForColumn(String columnName) {
		try {
			TableColumn aColumn = getColumn(columnName);
			DefaultTableCellRenderer aRenderer = 
				new DefaultTableCellRenderer() {
					// Plain ImageIcon values are shown directly; anything else goes through
					// getDisplayValue, which may still return an Icon for structured data.
					public void setValue(Object value) {
						if ( value instanceof ImageIcon ) {
							setIcon((ImageIcon)value);
							setText(""); 
						} else {
							Object data = getDisplayValue(value);
							if ( data instanceof Icon ) {
								setText("");
								setIcon((Icon)data);
							} else {
								// getDisplayValue returns either an Icon or a String, so this cast
								// holds for every value it produces.
								setText((String)data);
								setIcon(null);
							}
						}
					}
				};
			aColumn.setCellRenderer(aRenderer);
		} catch (IllegalArgumentException iae) {
			// Unknown column, do not change anything.
		}
	}
	/**
	 * Use a renderer which understands Icons for every column of the table.
	 */
	void enableIconDisplay() {
		// Each column gets its own renderer instance, looked up by the column name at index i.
		int columnNum = getColumnCount();
		if (columnNum == 0) {
			return;
		}
		for (int i = 0; i < columnNum; i++) {
			enableIconDisplayForColumn( getColumnName(i) );
		}
	}
	/**
	 * Set the possible values for the individual cells in the column specified.
	 */
	private void setEditorForColumn(
		String columnName,
		Object[] itemList) {
			try {
				TableColumn aColumn = getColumn(columnName);
				JComboBox comboBox = new JComboBox(itemList);
				DefaultCellEditor cellEditor = new DefaultCellEditor(comboBox);
				// Two clicks are needed to start editing, so a single click only selects the cell.
				cellEditor.setClickCountToStart(CELLEDITOR_CLICK_COUNT);
				aColumn.setCellEditor(cellEditor);
			} catch (IllegalArgumentException iae) {
				// Unknown column, do not change anything.
			}
		}
	/**
	 * Use a JCheckBox as the editor for a particular column.
	 */
	private void setEditorForColumn(String columnName) {
		try {
            TableColumn aColumn = getColumn(columnName);
			JCheckBox checkBox = new JCheckBox();
			DefaultCellEditor cellEditor = new DefaultCellEditor(checkBox);
			cellEditor.setClickCountToStart(CELLEDITOR_CLICK_COUNT);
			aColumn.setCellEditor(cellEditor);
		} catch (IllegalArgumentException iae){
			// Unknown column, do not change anything.
		}        
	}
	/**
	 * Return the scroll pane which handles the scrolling and layout of the
	 * table for you.
	 */
	public JComponent getComponentForLayout() {
		return gScrollPane;
	}
	/**
	 * Add the listener for when a selection changes.
	 */
	public void addListSelectionListener(ListSelectionListener listener) {
		// JTable allows a null selection model; with none, the listener is dropped instead of
		// throwing.
		if( getSelectionModel() != null ) {
			getSelectionModel().addListSelectionListener(listener);
		}
	}
	/**
	 * Called when the data model for the table changes.  Need to adjust for
	 * changes in the table size.  The minimum is to adjust the JScrollPane
	 * because offten blank datat is left displayed if we do not.
	 */
	public void setModel(TableModel model) {
		// The base call replaces the columns; adjustView then forces a relayout so stale rows from
		// the old model are not left painted.
		super.setModel(model);
		adjustView();
	}
	/**
	 * This adjust the view when things like the model change.  Helpful
	 * when models are changed which may change the size of the view.
	 */
	void adjustView() {
		// Briefly change the width so that a new layout is forced.
		Dimension size = getSize();
		// A one pixel width change then restore makes validate() lay out again even when the final
		// size equals the old one, e.g. 300 to 301 and back to 300.
		size.width++;
		setSize(size);
		validate();
		// Restore the original width.
		size.width--;
		setSize(size);
		validate();
	}
	/**
	 * This method should be helpful to any table which is displaying general data
	 * classes, not just the strings and booleans available in the primitive Swing
	 * data model.  The method is a static in case some other places can leverage it.
	 * You may want to sub-class if you need specialized cases.
	 */
	public static Object getDisplayValue(Object value) {
		Object aValue = null;
		// Null shows as an empty string so the renderer's String cast never sees null.
		if ( value == null ) {
			aValue = "";
		} else if ( value instanceof String ) {
			aValue = value;
		} else if ( value instanceof String[] ) {
			// The order matters: single records are tested before record lists, and the formatter
			// at the end handles everything else.
			aValue = Icons.getInstance().getIcon(Icons.ICON_STRINGARRAY);
		} else if ( value instanceof String[][] ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_STRINGTABLE);
		} else if ( value instanceof IData ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_RECORD);
		} else if ( value instanceof IData[] || value instanceof WmIDataList || value instanceof Table ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_RECORDARRAY);
		} else if ( value instanceof Boolean[] ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_OBJ_LIST_BOOLEAN);
		} else if ( value instanceof Byte[] ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_OBJ_LIST_BYTE);
		} else if ( value instanceof Character[] ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_OBJ_LIST_CHARACTER);
		} else if ( value instanceof Date[] ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_OBJ_LIST_DATE);
		} else if ( value instanceof Double[] ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_OBJ_LIST_DOUBLE);
		} else if ( value instanceof Float[] ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_OBJ_LIST_FLOAT);
		} else if ( value instanceof Integer[] ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_OBJ_LIST_INTEGER);
		} else if ( value instanceof Long[] ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_OBJ_LIST_LONG);
		} else if ( value instanceof Short[] ) {
			aValue = Icons.getInstance().getIcon(Icons.ICON_OBJ_LIST_SHORT);
		} else {
			ConstrainedObjectFormatter helper = new ConstrainedObjectFormatter();
			aValue = helper.getUiFormattedString(value);
		}
		return aValue;
	}
	/**
	 * Set the preferred size of the scroll pane.  You can not set the contained
	 * table size, just the scroll pane size.
	 */
	public void setPreferredSize(int width, int hight) {
		// These store sizes on the scroll pane; a zero or negative value is replaced by the pane's
		// own computed size when asked.
		gScrollPane.setPreferredSize(width, hight);
	}
	/**
	 * Set the minimum size of the scroll pane.  You can not set the contained
	 * table size, just the scroll pane size.
	 */
	public void setMinimumSize(int width, int hight) {
		gScrollPane.setMinimumSize(width, hight);
	}
	/**
	 * Place a highlighting rectangle on the graphics provided around the cell
	 * specified.  There can be many types of highlights, based on focus, 
	 * selection, mode, etc.  Some may be thicker (or thinner than others).
	 */
	protected void drawHighlight(
		Graphics g,
		int row,
		int column,
		int thick,
		Color color) {
			Rectangle bounds = getCellRect(row, column, true);
			if( bounds != null ) {
				g.setColor(color);
				// For thick > 1 a second, wider rectangle is drawn one pixel further left, giving
				// a two pixel border; other thickness values only draw the inner one.
				if( thick > 1) {
					g.drawRect(
						bounds.x  - 2,
						bounds.y,
						bounds.width + 1,
						bounds.height - 1);
				}
				g.drawRect(
					bounds.x - 1 ,
					bounds.y + 1,
					bounds.width - 1,
					bounds.height - 3);
			}
		}
	/**
	 * Paints the table and then the highlights on top of it.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		drawHighlights(g);
	}
	/**
	 * Just abstracts out drawing calls from paintComponent.
	 */
	protected void drawHighlights(Graphics g) {
		// The focus box is painted after the table itself so it sits on top of the cells.
		if( hasFocus() ) {
			drawFocusHighlight( g );
		}
	}
	/**
	 * Paint some type of highlight on the cell which indicates the table has 
	 * focus.
	 */
	protected void drawFocusHighlight(Graphics g) {
		// Without a selection both indexes are -1; getCellRect returns an empty rectangle there
		// rather than null.
		int row = getSelectedRow();
		int column = getSelectedColumn();
		drawHighlight(g, row, column, 2, Color.black);
	}

    /**
     * Set the background of the table based on whether the table is
     * only read or not.
     */
    public void setReadonlyBackground(boolean editable) {
        // The argument is an editable flag: false picks the inactive background colour.
        if(editable == false) {
            setBackground(UIManager.getColor("Table.inactiveBackground"));
        } else {
            setBackground(UIManager.getColor("Table.background"));
        }
    }
    /**
     * Set the enabled state of the table and adjust the background to match.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
		setReadonlyBackground(enabled);
    }
    /**
     * Called when the selection changes.
     */
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
    }
  	//=================================================================================
    // init
    //=================================================================================
    /**
     * Perform the initialization chores in one place.
     */
    private void init() {
		// The flag is set before anything else so overridden methods called from here see the
		// fields as initialised.
		gVariablesInitialized = true;
		
		// The table can have controls around it, like a scroll bar and sorting
		// objects, so keep a reference to the object which descirbes it.
		gScrollPane = new TableScrollPane( this );
		TableUtils.setRowHeight( this );
    }
	//==============================================================================================
	// TableScrollPane
    //============================================================================================
	/**
	 * A JScrollPane which handles attempts by the layout manager to resize events.
	 * We want to do two things: allow layouts to set bound on  us, and automatically 
	 * enable auto resizeing of columns when our containing scroll pane expands beyond 
	 * the size of all of our columns, then disable when shrinks to smaller than the 
	 * preferred size of the column we are managing.
	 */
	class TableScrollPane extends JScrollPane {
		private Dimension prefSize;
		private Dimension minSize;
		
		private TableScrollPane(Component content) {
			super(content);
			// Backing store keeps an off-screen copy of the viewport to make scrolling repaint
			// faster.
			getViewport().setBackingStoreEnabled(true);
		}
		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
			// If the table got bigger than the prefered size of the columns,
			// expand the columns to fill in the space.  Otherwise, leave the
			// columns as they are and implement a scroll pane.
			if(getSize().width > CaffeineTable.this.getPreferredSize().width) {
				CaffeineTable.this.setAutoResizeMode(gAutoResizeMode);
			}else{
				CaffeineTable.this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			}
		}
		public Dimension getPreferredSize() {
			if( prefSize == null ) {
				return super.getPreferredSize();
			} else {
				// Unset parts are filled in once and stored, so later changes to the computed size
				// are not picked up for that dimension.
				if( prefSize.width <= 0 ){
					prefSize.width = super.getPreferredSize().width;
				}
				if( prefSize.height <= 0 ) {
					prefSize.height = super.getPreferredSize().height;
				}
				return prefSize;
			}
		}
		public Dimension getMinimumSize() {
			if( minSize == null ) {
				return super.getMinimumSize();
			} else {
				if( minSize.width <= 0) {
					minSize.width = super.getMinimumSize().width;
				}
				if( minSize.height <= 0 ) {
					minSize.height = super.getMinimumSize().height;
				}
				return minSize;
			}
		}
		private void setPreferredSize(int width, int height) {
			prefSize = new Dimension(width, height);
		}
		
		private void setMinimumSize(int width, int height){
			minSize = new Dimension(width, height);
		}
	}
	/**
	 * Quick test harness.
	 */
	public static void main(String[] args) {
		// Make and show a Frame 
		JFrame frame = new JFrame("Table");
		frame.addWindowListener( new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		
		// Create Tables for testing.  This can serve as an example for how
		// to use a table.  Remember that a table needs a TableModel first
		// to get data, which can be instantiated as follows:
		String [] names = {
			"First Name",
			"Last Name",
			"Favorite Color",
			"Favorite Number",
			"Vegetarian"
		};
		boolean [] isEditable = {
			false,
			true,
			true,
			false,
			true
		};
		Object [][] data = new Object[10][5];
		for (int i = 0; i < data.length; i++) {
			// i / 2 * 2 == i holds for even i, so even rows get an icon and true, odd rows a
			// number string and false.
			if (i / 2 * 2 == i){
				data[i][0] = new ImageIcon("resources/record.gif");
			} else {
				data[i][0] = Integer.toString(i);
			}
			data[i][1] = "Sample Vendor";
			data[i][2] = "Choose Color";
			data[i][3] = new Integer(i);
			if (i / 2 * 2 == i) {
				data[i][4] = new Boolean(true);
			} else {
				data[i][4] = new Boolean(false);
			}
		}
		SimpleTableModel dataModel = new SimpleTableModel( data, names, isEditable);

		// We can display this model as a simple table.
		CaffeineTable tableView = new CaffeineTable();
		// Set the model on the table after creating it:
		tableView.setModel( dataModel );
		String[] menuItems = {
			"Item 1",
			"Item 2",
			"Item 3",
			null,
			"Selection 1",
			"Selection 2"
		};
		tableView.enableIconDisplayForColumn("First Name");
		String[] items = {
			"Red",
			"Orange",
			"Yellow",
			"Green",
			"Blue",
			"Indigo",
			"Violet"
		};	
		tableView.setEditorForColumn("Favorite Color", items);
		tableView.setTooltipForColumn("Favorite Color", "Click for combo box");
		tableView.setTooltipForColumnHeader("Favorite Color", "Hi Mom!");
		tableView.setEditorForColumn("Vegetarian");
		tableView.setPreferredWidthForColumn("Vegetarian", 100);
		tableView.setAlignmentForColumn("Favorite Number", SwingConstants.LEFT);

		// Display the table and show the window:
		frame.getContentPane().add("Center", tableView.getComponentForLayout() );
		frame.pack();
		frame.setVisible( true );
	}
}
