/*
 * Shows one arbitrary value in whichever of six stacked views suits its runtime type: a blank
 * panel, read-only text, a plain table, a one-column list with a numbered row header, a key/value
 * tree table, or a list table of IData records. All views are added to one OverlayLayout so they
 * share the same area. Each show method hides the other five views and makes one visible. setData
 * tests the value's type, turns IDataCodable and IDataPortable values into IData, and calls the
 * matching show method. getSelectedIndices reads the selection from whichever view is visible, and
 * main builds a demo frame that switches views with radio buttons.
 */
package com.talrero.caffeine.panel;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.ConstrainedObjectFormatter;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.i18n.NonStringResourceBundle;
import com.talrero.caffeine.pref.CaffeinePreferences;
import com.talrero.caffeine.table.CaffeineTable;
import com.talrero.caffeine.table.IDataListTable;
import com.talrero.caffeine.table.NullHighlightingCellRenderer;
import com.talrero.caffeine.table.TableDoubleClickListener;
import com.talrero.caffeine.text.ReadOnlyTextArea;
import com.talrero.caffeine.treetable.KeyValueTreeTable;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.ValuesEmulator;
import com.wm.util.Table;
import com.wm.util.coder.IDataCodable;
import com.wm.util.pluggable.WmIDataList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Collator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.OverlayLayout;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Custom PnlDataReader.  Uses the JScrollPane's row header to provide row
 * labels.
 */
public class ArbitraryDataPanel extends DefaultPanel {
	
	/**
	 * Pixel width of the list's row header column, read once from the UI locale bundle; if the key
	 * is missing the handler runs and the value stays 0.
	 */
	private static int ROW_HEADER_COLUMN_WIDTH;
  private static final String DETAILS_TITLE;  
  private static final String NULL_STRING;
  private static final Color DEFAULT_COLOR;
  /**
   * Foreground colours for the text view: DEFAULT_COLOR for real text, NULL_COLOR when the value
   * shown is null.
   */
  private static final Color NULL_COLOR;
  
  /**
   * Plain table used for String[][] values; it has no row header.
   */
  private CaffeineTable gTable;
  private OverlayLayout gOverlayLayout;
  private ReadOnlyTextArea gTextArea;
  /**
   * Key/value tree table for a single IData; it is stacked through gValuesPanel, not directly.
   */
  private KeyValueTreeTable gValues;
  private JPanel gValuesPanel;
  /**
   * List table for IData arrays and for WmIDataList items.
   */
  private IDataListTable gValuesList;
  private JPanel gBlankPanel;
  /**
   * One-column list for Object[] values; gRowHeaderTable supplies its row numbers through
   * gViewport.
   */
  private CaffeineTable gList;
  private JTable gRowHeaderTable;
  private JViewport gViewport;
  
	
  static {

    try {
      ResourceBundle uiLocaleElements = I18NUtil.getUiLocaleElements();
      ROW_HEADER_COLUMN_WIDTH = 
        ((Integer)uiLocaleElements.getObject(
        	NonStringResourceBundle.KEY_PNLDATAREADER_HEADER_COL_WIDTH)).intValue();
    } catch (MissingResourceException mre) {
      CaffeineUtils.handleMissingResourceException(mre);
    }
    DETAILS_TITLE = CaffeineStrings.RESULTS_DETAILS_TITLE;    
    NULL_STRING = CaffeineStrings.NULL_STRING;
    DEFAULT_COLOR = Color.black;
    NULL_COLOR = Color.red;
  }

	/**
	 * Prevent user from editing table.
	 */
	private class UneditableTable extends CaffeineTable {
    public boolean isCellEditable(int row, int column) {
      return false;
    }
	}
	/**
	 * Table of IData values, with its cells disabled.
	 */
	public class UneditableTblValuesList extends IDataListTable {
		/**
		 * Builds the list table with the superclass arguments null, false, false; cells cannot be
		 * edited because isCellEditable always returns false.
		 */
		private UneditableTblValuesList() {
			super(null, false, false);
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}

  /**
   * Field initializers run before the constructor body, so gConfig is already set when
   * initializeTextArea reads a preference from it.
   */
  private CaffeinePreferences gConfig = CaffeinePreferences.create();


	/**
	 * Constructs ArbitraryDataPanel.
	 */
	public ArbitraryDataPanel() {
    initialize();
	}

  private void initialize() {

    // OverlayLayout stacks every child in the same space, so only visibility decides which view
    // the user sees.
    gOverlayLayout = new OverlayLayout(this);
    setLayout(gOverlayLayout);

    initializeTable();
    initializeTextArea();
    initializeBlankPanel();
    initializeValuesTreeTable();
    initializeValuesListTable();
    // Starts with only the blank panel visible.
    showNoDetails();
  }

	/**
	 * Creates the table, the list and the list's row header table, sized to
	 * the row header column width.
	 *
	 * Also set the renderer for all null values.
	 */
  private void initializeTable() {

    gTable = new UneditableTable();
    
    TableDoubleClickListener l = new TableDoubleClickListener(gTable);
  	l.setDialogTitle(DETAILS_TITLE);

    gTable.addMouseListener(l);
    gTable.setCellSelectionEnabled(true);

    // Set renderer so that null values are displayed and can be differentiated from real "" values
    gTable.setDefaultRenderer(Object.class, new NullHighlightingCellRenderer());    

    // The panel receives the wrapping component, and visibility is later toggled on that component
    // rather than on the table.
    add(gTable.getComponentForLayout());
    gList =  new UneditableTable();
    
    TableDoubleClickListener listListner = new TableDoubleClickListener(gList);
  	listListner.setDialogTitle(DETAILS_TITLE);

    gList.addMouseListener(listListner);
    gList.setCellSelectionEnabled(true);

    // Set renderer so that null values are displayed and can be differentiated from real "" values
    gList.setDefaultRenderer(Object.class, new NullHighlightingCellRenderer());    

    add(gList.getComponentForLayout());

    // Row header table shares gList's selection model, so selecting list rows also highlights
    // their numbers; it is disabled so it cannot be clicked on its own.
    gRowHeaderTable = new UneditableTable() ;
    gRowHeaderTable.setBackground(getBackground());
    gRowHeaderTable.setEnabled(false);
    gRowHeaderTable.setSelectionModel(gList.getSelectionModel());
    // gList has not been laid out yet, so its height here is normally 0; showListDetails sets the
    // real height once rows are known.
    gRowHeaderTable.setPreferredSize(new Dimension(ROW_HEADER_COLUMN_WIDTH, gList.getSize().height));
    gRowHeaderTable.setMaximumSize(new Dimension(ROW_HEADER_COLUMN_WIDTH, gList.getSize().height));
    gViewport = new JViewport();
    gViewport.setView(gRowHeaderTable);
    gViewport.setPreferredSize(gRowHeaderTable.getMaximumSize());
    gViewport.invalidate();
    // The cast relies on getComponentForLayout returning a JScrollPane for gList.
    JScrollPane scrollPane = (JScrollPane) gList.getComponentForLayout();
    // A JScrollPane keeps its row header scrolled vertically in step with the main view, so the
    // numbers stay aligned with the list rows.
    scrollPane.setRowHeader(gViewport);
  }

	/**
	 * Initialize textarea.
	 */
	private void initializeTextArea() {

    gTextArea = new ReadOnlyTextArea();
    // When this boolean preference is true, the text area uses the fixed-width application font.
    if(gConfig.getBoolean("ui.appearance.flowTabsOnTop"))
    	gTextArea.setFont(ApplicationMediator.FONT_FIXEDWIDTH);
    
    add(gTextArea.getComponentForLayout());
  }

  private void initializeBlankPanel() {

  	gBlankPanel = new JPanel();
    gBlankPanel.setBackground(getBackground());
    gBlankPanel.setOpaque(true);

    add(gBlankPanel);
  }

	private void initializeValuesTreeTable() {
    gValues = new KeyValueTreeTable();
    gValuesPanel = new JPanel(new BorderLayout());
    gValuesPanel.add(gValues.getComponentForLayout(), BorderLayout.CENTER);
    // The wrapper panel is what gets stacked and shown or hidden for the tree view.
    add(getValuesComponent());
	}

  private JComponent getValuesComponent() {

    return gValuesPanel;
	}

	private void initializeValuesListTable() {

		gValuesList = new UneditableTblValuesList();
	
		TableDoubleClickListener l = new TableDoubleClickListener(gValuesList);
  	l.setDialogTitle(DETAILS_TITLE);

		gValuesList.addMouseListener(l);
	
		add(gValuesList.getComponentForLayout());
	}

	/**
	 * Clears the display by showing only the blank panel.
	 */
	public void setNoData() {
		showNoDetails();
	}

	/**
	 * Attempts to determine the class or type of object we have and defer
	 * to the appropriate show() method.
	 * @see DefaultPanel#setData(Object)
	 */
	public void setData(Object data) {

    // Branch order matters: String[][] and IData[] are both Object[], so they must be tested
    // before the Object[] branch, and IDataCodable[] and IDataPortable[] are also Object[], so
    // the Object[] branch excludes them to let the later branches handle such arrays.
    if(data == null)
      showNull();
    else if(data instanceof String [][])
      showStringTable((String [][])data);
    else if(data instanceof IData[]) 
      showValuesArray((IData[]) data);
    else if(data instanceof Object[] && !(data instanceof IDataCodable[])
        && !(data instanceof IDataPortable[]))
      showObjectArray((Object[])data);
    else if(data instanceof IData) 
      showValues((IData)data);
    else if(data instanceof WmIDataList || data instanceof Table) 
      showTable((WmIDataList)data);
    else if(data instanceof IDataCodable)
      showValues(((IDataCodable)data).getIData());
    else if(data instanceof IDataCodable[]) {
      // Turns each IDataCodable into IData via getIData; for example an array of 3 yields an
      // IData[3] shown in the list table.
      IData[] idata = new IData[((IDataCodable[])data).length];
      for(int i = 0; i < ((IDataCodable[])data).length; i++)
        idata[i] = ((IDataCodable[])data)[i].getIData();
      showValuesArray(idata);
    } else if(data instanceof IDataPortable)
      showValues(((IDataPortable)data).getAsData());
    else if(data instanceof IDataPortable[]) {
      // Same conversion for IDataPortable arrays, using getAsData on each element.
      IData[] idata = new IData[((IDataPortable[])data).length];
      for(int i = 0; i < ((IDataPortable[])data).length; i++)
        idata[i] = ((IDataPortable[])data)[i].getAsData();
      showValuesArray(idata);
    }
    else
      showObject(data);
  }

	/**
	 * A null value is shown as NULL_STRING in NULL_COLOR in the text view.
	 */
	private void showNull() {
    showTextualDetails(null);
  }

  private void showStringTable(String[][] aStringTable) {

    // The longest non-null row sets the column count, named "0", "1", ...; for {{"a"},
    // {"b","c","d"}, null} there are 3 columns, and DefaultTableModel pads the short row "a" with
    // null cells.
    int longest = 0;
    for(int i = 0; i < aStringTable.length; i++) {
      if(aStringTable[i] != null && aStringTable[i].length > longest)
        longest = aStringTable[i].length;
    }
    int numColumns = longest;
    // Create an string representing the table headers
    String[] columnNames = new String[numColumns];
    for(int i = 0; i < numColumns; i++) 
      columnNames[i] = String.valueOf(i);
    // Create a default table modal for the jtable
    DefaultTableModel tableModel = new DefaultTableModel(columnNames, 0);
    // Fill the default table modal
    for(int row = 0; row < aStringTable.length; row++) {
      Object [] stringRow = aStringTable[row];
      if(stringRow != null)
        tableModel.addRow(stringRow);
      else {
        // A null row becomes a row of empty cells
        tableModel.addRow(new String[numColumns]);
      }
    }
    // An empty array produces a model with no columns and no rows.
    showTabularDetails(tableModel);
	}

	private void showObjectArray(Object[] anObjectArray) {
    // The formatter turns each element into its UI display string.
    ConstrainedObjectFormatter helper = new ConstrainedObjectFormatter();

    // Create a default table modal for the jtable
    DefaultTableModel tableModel = new DefaultTableModel(0, 0);

    // One column with an empty header; the row header supplies the row numbers.
    tableModel.addColumn("");

    int arrayLength = anObjectArray.length;
    // addRow copies the array's contents into a new row, so one holder array can be reused for
    // every element.
    String[] singleStringArray = new String[1];
    for(int i = 0; i < arrayLength; i++) {
      Object currentObject = anObjectArray[i];
      singleStringArray[0] = helper.getUiFormattedString(currentObject);
      // Fill the default table modal
      tableModel.addRow(singleStringArray);
    }
    showListDetails(tableModel);
	}


  private void showObject(Object anObject) {

    ConstrainedObjectFormatter helper = new ConstrainedObjectFormatter();
    showTextualDetails(helper.getUiFormattedString(anObject));
  }

	/**
	 * setVisible() toggle of proper components
	 * 
	 */
  private void showTextualDetails(String textualDetails) {

    // Hides every other view and shows only the text area.
    gBlankPanel.setVisible(false);
    gTable.getComponentForLayout().setVisible(false);
    gList.getComponentForLayout().setVisible(false);
    getValuesComponent().setVisible(false);
    gValuesList.getComponentForLayout().setVisible(false);
    gTextArea.getComponentForLayout().setVisible(true);

    // Perform any coloring here if necessary, could give this behavior to ReadOnlyTextArea.
    if(textualDetails != null) {
      gTextArea.setText(textualDetails);
      // The colour is reset on every call; otherwise red left over from an earlier null value
      // would carry over to real text.
      gTextArea.setForeground(DEFAULT_COLOR);
    } else {
      gTextArea.setText(NULL_STRING);
      gTextArea.setForeground(NULL_COLOR);
    }
    gTextArea.repaint();
  }

	/**
	 * Shows only gTable and hands it the model; the list and its row header stay hidden.
	 */
	private void showTabularDetails(TableModel tabularDetails) {
    gBlankPanel.setVisible(false);
    gTextArea.getComponentForLayout().setVisible(false);
    getValuesComponent().setVisible(false);
    gValuesList.getComponentForLayout().setVisible(false);
    gTable.getComponentForLayout().setVisible(true);
    gList.getComponentForLayout().setVisible(false);
    JScrollPane scrollPane = (JScrollPane)gTable.getComponentForLayout();
    gTable.setModel(tabularDetails);
	}
	
	/**
	 * Shows only gList and rebuilds its row header so that it has exactly one numbered row per
	 * list row.
	 */
	private void showListDetails(TableModel tabularDetails) {
    gBlankPanel.setVisible(false);
    gTextArea.getComponentForLayout().setVisible(false);
    getValuesComponent().setVisible(false);
    gValuesList.getComponentForLayout().setVisible(false);
    gTable.getComponentForLayout().setVisible(false);
    gList.getComponentForLayout().setVisible(true);
    gList.setModel(tabularDetails);
    // set row header
    DefaultTableModel rowHeaderModel = new DefaultTableModel(0, 0);
    rowHeaderModel.addColumn("");
    String[] singleStringArray = new String[1];
    for(int i = 0; i < tabularDetails.getRowCount(); i++) {
    	singleStringArray[0] = String.valueOf(i);
    	rowHeaderModel.addRow(singleStringArray);
    }
    gRowHeaderTable.setModel(rowHeaderModel);
    int rowHeight = gList.getRowHeight();
    int cellSpacing = gList.getIntercellSpacing().height;
		// Header height equals total list height: with 3 rows, row height 16 and spacing 1 it is 3
		// * 17 = 51 pixels.
		int height = gList.getRowCount()*(rowHeight+cellSpacing);
    // Minimum, preferred and maximum sizes are all set to the same value so the header table stays
    // exactly as tall as the list rows.
    gRowHeaderTable.setMinimumSize(new Dimension(ROW_HEADER_COLUMN_WIDTH,
    	height));
    gRowHeaderTable.setPreferredSize(new Dimension(ROW_HEADER_COLUMN_WIDTH,
      height));
    gRowHeaderTable.setMaximumSize(new Dimension(ROW_HEADER_COLUMN_WIDTH,
    	height));
	}

  /**
   * nothing to visually show
   */
  private void showNoDetails() {

    // Hides all five data views and shows only the blank panel, used at startup and by setNoData.
    gTable.getComponentForLayout().setVisible(false);
    gList.getComponentForLayout().setVisible(false);
    gTextArea.getComponentForLayout().setVisible(false);
    getValuesComponent().setVisible(false);
    gValuesList.getComponentForLayout().setVisible(false);
    gBlankPanel.setVisible(true);
  }

  /**
   * Shows only the tree view and loads the IData into it.
   */
  private void showValues(IData aValues) {

  	gBlankPanel.setVisible(false);
    gTextArea.getComponentForLayout().setVisible(false);
    gTable.getComponentForLayout().setVisible(false);
    gList.getComponentForLayout().setVisible(false);
    gValuesList.getComponentForLayout().setVisible(false);
    getValuesComponent().setVisible(true);
    gValues.setData(aValues);
  }

	/**
	 * Shows only the list table and loads the IData array into it.
	 */
	private void showValuesArray(IData[] aValuesArray) {
    
		gBlankPanel.setVisible(false);
    gTextArea.getComponentForLayout().setVisible(false);
    gTable.getComponentForLayout().setVisible(false);
    gList.getComponentForLayout().setVisible(false);
    getValuesComponent().setVisible(false);
    gValuesList.getComponentForLayout().setVisible(true);
    gValuesList.setData(aValuesArray);
	}

  private void showTable(WmIDataList aList) {

  	gBlankPanel.setVisible(false);
    gTextArea.getComponentForLayout().setVisible(false);
    gTable.getComponentForLayout().setVisible(false);
    gList.getComponentForLayout().setVisible(false);
    getValuesComponent().setVisible(false);
    gValuesList.getComponentForLayout().setVisible(true);
    // Shows the list's items in the same list table used for IData arrays.
    gValuesList.setData(aList.getItems());
  }


  /**
   * Returns the selected (row, column) pairs of the visible component,
   * or null if nothing is selected.
   */
  private Point[] getSelectedIndices() {

		// Nothing is shown
		if ( gBlankPanel.isVisible() ) {
  		// Each Point holds the row in x and the column in y.
  		return null;
		}
  	if ( gTextArea.getComponentForLayout().isVisible() ) {
    	// In the text view, any selected text yields the single point (0, 0); character offsets
    	// are not reported.
    	String selectedText = gTextArea.getSelectedText();
      
    	if ( selectedText != null ) {
	    	Point[] selectedIndices = new Point[1]; 
	    	selectedIndices[0] = new Point(0, 0);
	    	return selectedIndices;    		      
    	}
      
    	return null;    		      
  	} else if ( gTable.getComponentForLayout().isVisible() ) {
    	int[] selectedRows = gTable.getSelectedRows();
      
    	if ( selectedRows == null || selectedRows.length == 0 ) {
      	return null;
    	}
      
    	int[] selectedColumns = gTable.getSelectedColumns();
    	// Row-major cross product of the selected rows and columns: rows {1,2} and columns {0,3}
    	// give (1,0), (1,3), (2,0), (2,3); with no column selected the result is an empty array,
    	// not null.
    	Point[] selectedIndices = new Point[selectedRows.length*selectedColumns.length]; 
      
    	for ( int i = 0; i < selectedRows.length; i++ ) {
      	for ( int j = 0; j < selectedColumns.length; j++ ) {
        	selectedIndices[i*selectedColumns.length+j] =
            new Point(selectedRows[i], selectedColumns[j]);
      	}
    	}
    
    	return selectedIndices;
  	} else if ( gList.getComponentForLayout().isVisible() ) {
    	int[] selectedRows = gList.getSelectedRows();
      
    	if ( selectedRows == null || selectedRows.length == 0 ) {
      	return null;
    	}
      
    	int[] selectedColumns = gList.getSelectedColumns();
    	// Same row-major cross product as the table branch, applied to the list.
    	Point[] selectedIndices = new Point[selectedRows.length*selectedColumns.length]; 
      
    	for ( int i = 0; i < selectedRows.length; i++ ) {
      	for ( int j = 0; j < selectedColumns.length; j++ ) {
        	selectedIndices[i*selectedColumns.length+j] =
            new Point(selectedRows[i], selectedColumns[j]);
      	}
    	}
    
    	return selectedIndices;
	}  else if ( getValuesComponent().isVisible() ) {
  	JTree tree = gValues.getTree();
  
  	// Tree selection rows are indexes of displayed rows, so the result depends on which nodes are
  	// expanded; the column is always 0.
  	int[] selectedRows = tree.getSelectionRows();
    
  	if ( selectedRows == null || selectedRows.length == 0 ) {
    	return null;
  	}
  
  	Point[] selectedIndices = new Point[selectedRows.length]; 
    
  	for ( int i = 0; i < selectedRows.length; i++ ) {
    	selectedIndices[i] = new Point(selectedRows[i], 0);
  	}
    
  	return selectedIndices;
	}    
	
	// Reached when the IData list table is visible, since no branch above tests it.
	return null;    		      
  }
    
	/**
	 * Demo frame: the Indices button prints the current selection, and the radio buttons switch
	 * between views by calling the private show methods directly rather than setData.
	 */
	public static void main(String[] arg) {
    
		ApplicationMediator.create();
    // Initialize icons
    Icons.create();
    
		JFrame frame = new JFrame();
    Container pane = frame.getContentPane();
    pane.setLayout(new BorderLayout());
    
		final ArbitraryDataPanel instance = new ArbitraryDataPanel();

    // String with multiple \n's
    String longString = "\n";
    // 80 lines of text plus a leading newline give the text view enough content to scroll.
    for(int i = 0; i < 80; i++)
      longString += "This is a really really really long string.\n";
    // Default 2 dimentional stringarray should suffice
    String[][] table = new String[][]{{"a", "b"}, {"c", "d"}, {"e", "f"}};
    // Values Array with sample entries of different kinds
		IData[] valuesArray = new IData[100];
    valuesArray[0] = IDataFactory.create();
    ValuesEmulator.put(valuesArray[0], "type_key", "java");
    valuesArray[1] = IDataFactory.create();
    ValuesEmulator.put(valuesArray[1], "type_key", "c");
    valuesArray[2] = IDataFactory.create();
    String [] stringArray = new String[]{"vb", "c++", "Delphi", "Oberon", longString};
    String [][] stringTable = new String[][]{{"one", "two", "three"}, {"four", "five", "six"}, {"seven", "eight", "nine"}};
    ValuesEmulator.put(valuesArray[2], "type_key", stringArray);
    valuesArray[3] = IDataFactory.create();
    ValuesEmulator.put(valuesArray[3], "nestedValues", IDataFactory.create());
    IData nestedValues = (IData)CaffeineUtils.get(valuesArray[3], 0);
    ValuesEmulator.put(nestedValues, "nested key", "nested value");    
    valuesArray[4] = IDataFactory.create();
    ValuesEmulator.put(valuesArray[4], "stringTable", stringTable);    
    for(int i = 5; i < 100; i++) {
      valuesArray[i] = IDataFactory.create();
      // Each entry from 5 to 99 uses its own index string as both key and value.
      ValuesEmulator.put(valuesArray[i], String.valueOf(i), String.valueOf(i));
    }
    IData values = IDataFactory.create();
    ValuesEmulator.put(values, "clientTypeStrings", "java,c,vb");
    ValuesEmulator.put(values, "clientTypeArray", valuesArray);

    JButton indicesButton = new JButton("Indices");
    indicesButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            
          System.out.println("Selected indices");
          // An anonymous class nested in this class may call its private methods.
          Point[] indices = instance.getSelectedIndices();
            
          // Prints the array reference; the loop below prints each point.
          System.out.println(indices);
          if(indices != null) {
            for(int i = 0; i < indices.length; i++)
              System.out.println("["+i+"]:"+indices[i]);
          }
      }
    });

    pane.add(indicesButton, BorderLayout.NORTH);

    pane.add(instance, BorderLayout.CENTER);
    
    RadioButtonPanel buttons = new RadioButtonPanel();
    buttons.addButton(new JRadioButton("Blank"));
    buttons.addButton(new JRadioButton("Text"));
    buttons.addButton(new JRadioButton("List"));
    buttons.addButton(new JRadioButton("Table"));
    buttons.addButton(new JRadioButton("Tree"));
		buttons.addItemListener(
      new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          
					JRadioButton button = ((JRadioButton)e.getItem());
          String buttonText = button.getText();
          // A Collator result of 0 means the button text equals the label.
          Collator coll = Collator.getInstance();

          if(coll.compare(buttonText,  "Blank") == 0)
            instance.showNoDetails();
          else if(coll.compare(buttonText,  "Text") == 0)
            instance.showTextualDetails("hello world!");
          else if(coll.compare(buttonText,  "List") == 0)
            instance.showObjectArray(stringArray);
          else if(coll.compare(buttonText,  "Table") == 0)
            instance.showStringTable(table);
          else if(coll.compare(buttonText,  "Tree") == 0)
            instance.showValues(values);
        }
      });
    buttons.setData("Blank");

    pane.add(buttons, BorderLayout.SOUTH);

    // Fixed 400 by 400 frame for the demo.
    frame.setSize(400, 400);
    frame.setVisible(true);
  }
}
