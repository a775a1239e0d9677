/*
 * Lets a property be set to an icon picked from a grid of icon pages or, when the browse button is
 * enabled, to the path of an image file. setInitialValue loads either the icon or the path, and
 * popupEditor builds a dialog with one eight-column table per page, each on its own tab. OK or a
 * double click stores the selected icon and calls stopCellEditing, while Cancel calls
 * cancelCellEditing. A chosen external path takes precedence over the table selection, both when
 * committing and in getEditorValue. The icon pages are fetched once into a static array shared by
 * all instances.
 */
package com.talrero.berkeley.editors;

import com.talrero.berkeley.guiutil.ImagePreviewChooser;
import com.talrero.berkeley.guiutil.WmDialog;
import com.talrero.berkeley.util.BerkeleyUtil;
import com.talrero.berkeley.util.Constants;
import com.talrero.berkeley.util.IconPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Editor that pops up a dialog for choosing an icon from the icon pages,
 * or optionally an external image file.
 *
 */
public class SelectIconEditor extends PopupEditor implements ComplexEditor  {

    /**
     * Current icon value. It is shown on the edit button and returned when no external path is
     * set.
     */
    ImageIcon        _value;
    WmDialog         _dialog;
    /**
     * One table per icon page, in the same order as ICON_SET, so the selected tab index also
     * indexes ICON_SET.
     */
    JTable[]         _iconTables;
    JButton          _editorButton;
    JTabbedPane      _iconTabs;

    /**
     * Number of icon columns per table row. The model, the index lookup and the renderer all map a
     * cell to icon index row * 8 + column.
     */
    static final int ICON_TABLE_WIDTH = 8;
    static IconPage[] ICON_SET;

    static Map       SELECTED_ICON_SET;

    /** Used to render an icon */
    SelectLabel      _renderLabel;
    /**
     * When non-null, this path is the editor's value, and the OK action leaves _value unchanged.
     */
    String           _externalImagePath;
    JTextField       _pathField;
    ColorConvertOp   _bwFilter = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

    /**
     * Controls both the browse button and whether the path row is placed in the dialog at all.
     */
    boolean          _showBrowseButton = true;

    public SelectIconEditor () {
	super(BerkeleyUtil.msg("editors.selectIconEditor.buttonText"));
        _renderLabel = new SelectLabel();
        SELECTED_ICON_SET = new HashMap();
    }

    public void setupEditorContext(Object bean, Object[] args, ErrorReporter errorReporter) {
        // Default to show the browse button..an argument controls that.
        if (args.length > 0 && (args[0] instanceof Boolean)) {
            // Only a Boolean first argument changes the flag; otherwise the previous setting
            // stays.
            _showBrowseButton = (Boolean)args[0];
        }
    }

    private void loadIcons() {
        // ICON_SET is static, so the pages are loaded on the first popup and reused by every later
        // instance.
        if (ICON_SET == null)
            ICON_SET = Constants.getIconPages();
    }

    /**
     * Returns the button to display in the cell of the table.  
     * Subclasses should override this method if they want to supply 
     * a button other than the default one of pop up edit dialog.
     */
    public JButton getEditButton() {
        // With an icon set, a single button is created lazily and reused, with its icon refreshed
        // on each call, and clicking it reopens the popup for _owner. Without an icon, the
        // superclass button is returned.
        if (_value != null) {
            if (_editorButton == null) {
                _editorButton = new JButton();
                _editorButton.setHorizontalAlignment(SwingConstants.LEFT);
                _editorButton.addActionListener(new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
			popupEditor(_owner);
		    }
		});
            }
            _editorButton.setIcon(_value);
            return _editorButton;
        } else {
            return super.getEditButton();
        }
    }

    /** Setup the initial state of the editor. */
    public void setInitialValue(Object initialValue) {
	// A String is taken as an external image path and leaves _value as it was. Any other value
	// clears the path and is cast to ImageIcon.
	if (initialValue instanceof String)
	    _externalImagePath = (String)initialValue;
	else {
	    _externalImagePath = null;
	    _value = (ImageIcon)initialValue;
	}
    }

    public Object getEditorValue() {
	// The path wins over the icon, so once a file is chosen the icon selection no longer affects
	// the result.
	if (_externalImagePath != null) 
	    return _externalImagePath;
	else
	    return _value;
    }

    /**
     *  Pops up the icon selection dialog, showing a wait
     *  cursor while it is being built.
     */
    public void popupEditor(JComponent owner) {
        // The old cursor is restored in finally, so an exception while building the dialog still
        // leaves the owner with its normal cursor.
        Cursor oldCursor = owner.getCursor();
        owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            setup(owner);
        }
        finally {
            owner.setCursor(oldCursor);
        }
    }

    private void setup(JComponent owner) {
        loadIcons();

        // The dialog's parent is the owner's root window: a Frame root is used as a Frame, and any
        // other root is cast to Dialog.
        Component ownerTop = SwingUtilities.getRoot(owner);
        if (ownerTop instanceof Frame)
            _dialog = new WmDialog((Frame)ownerTop, BerkeleyUtil.msg("editors.selectIconEditor.popupTitle"), true);
        else
            _dialog = new WmDialog((Dialog)ownerTop, BerkeleyUtil.msg("editors.selectIconEditor.popupTitle"), true);

        // Setup the content pane
        Container top = _dialog.getContentPane();
        top.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        topPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        JLabel label = new JLabel(BerkeleyUtil.msg("editors.imagePath"));
        topPanel.add(label);
        
	
	// Read-only path field
	_pathField = new JTextField(40);
	// The path only changes through the chooser below, whose result is written back into this
	// field.
	_pathField.setEnabled(false);
	if (_externalImagePath != null)
	    _pathField.setText(_externalImagePath);

        JButton selectButton;

        if (_showBrowseButton) {
            selectButton = new JButton(BerkeleyUtil.msg("guiutil.browse"));
            selectButton.setMargin(new Insets(0, 2, 1, 2));
            selectButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JFileChooser chooser = new ImagePreviewChooser();
                    // Starts the chooser in the folder of the current path. The selected file's
                    // full path then replaces both _externalImagePath and the field text, and
                    // cancelling the chooser changes nothing.
                    if (_externalImagePath != null) {
                        File f = new File(_externalImagePath);
                        chooser.setCurrentDirectory(f.getParentFile());
                    }
                        
                    int choice = chooser.showDialog(_dialog, BerkeleyUtil.msg("editors.selectFile"));
		    if (choice == JFileChooser.APPROVE_OPTION) {
                        _externalImagePath = chooser.getSelectedFile().getPath();
			_pathField.setText(_externalImagePath);
		    }
                }
            });
	    topPanel.add(_pathField);
            topPanel.add(selectButton);
        }

        // Setup the icon tab pages
        _iconTabs = new JTabbedPane();
        // ICON_SET must already be loaded here, which the loadIcons call at the top of setup
        // ensures.
        _iconTables = new JTable[ICON_SET.length];
        for (int i=0;i<ICON_SET.length;i++) {
            _iconTables[i] = new JTable(new IconTableModel(ICON_SET[i].getIcons()));
            // With no header or grid lines and single cell selection, each table works as an icon
            // palette in which one cell at a time is picked.
            _iconTables[i].setTableHeader(null);
            _iconTables[i].setShowVerticalLines(false);
            _iconTables[i].setShowHorizontalLines(false);
            _iconTables[i].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            _iconTables[i].setSelectionBackground(Color.gray);
            _iconTables[i].setCellSelectionEnabled(true);
            _iconTables[i].addMouseListener(new EntityTableListener());
            ImageIcon[] samples = ICON_SET[i].getIcons();
            if (samples.length > 0) {
                // Row height follows the first icon on the page plus 6 pixels, but is never below
                // 38: a 16-pixel icon gives max(22, 38) = 38, and a 48-pixel icon gives 54. Empty
                // pages keep the default height.
                _iconTables[i].setRowHeight(Math.max(samples[0].getIconHeight() + 6, 38));
            }
            // The renderer is registered for ImageIcon because the model reports that column
            // class, even though cell values are Integer indexes into the page's icons.
            _iconTables[i].setDefaultRenderer(ImageIcon.class, new IconTableCellRenderer(ICON_SET[i].getIcons()));
           
            JScrollPane scroll = new JScrollPane(_iconTables[i]);
            // Each tab holds a scroll pane around its table, and getCurrentTableRow and
            // getCurrentTableColumn depend on this to reach the table.
            _iconTabs.addTab(ICON_SET[i].getPageName(), scroll);
        }

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        JButton okButton = new JButton(BerkeleyUtil.msg("guiutil.ok"));
        okButton.setMnemonic(BerkeleyUtil.getInt("guiutil.ok.mnemonic"));
        okButton.setMargin(Constants.BUTTON_INSETS);
        okButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent e) {
		// A chosen external path skips the table lookup, so _value keeps its earlier icon.
		// Otherwise, no selection or a selected blank cell sets _value to null.
		if (_externalImagePath == null)
		    _value = lookupSelectedIcon();
                _dialog.dispose();
                stopCellEditing();
            }
        });
        JButton cancelButton = new JButton(BerkeleyUtil.msg("guiutil.cancel"));
        cancelButton.setMnemonic(BerkeleyUtil.getInt("guiutil.cancel.mnemonic"));
        cancelButton.setMargin(Constants.BUTTON_INSETS);
        cancelButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                // Cancel leaves _value and _externalImagePath as they are, including any path
                // picked with Browse in this dialog.
                _dialog.dispose();
                cancelCellEditing();
            }
        });
            
        buttonPanel.add(Box.createGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalStrut(4));
        buttonPanel.add(cancelButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));

        top.add(buttonPanel, BorderLayout.SOUTH);
	// The top panel, holding the label, path field and browse button, is only added when browsing
	// is enabled.
	if (_showBrowseButton) {
	    top.add(topPanel, BorderLayout.NORTH);
	}
        top.add(_iconTabs, BorderLayout.CENTER);

        _dialog.pack();
	_dialog.setLocationRelativeTo(owner);
        _dialog.show();
        okButton.requestFocus();
        okButton.setSelected(true);
    }


    int getCurrentTableRow() {
       // The selected tab's component is the scroll pane added in setup, so its viewport view is
       // that page's table. With no tab selected, the result is -1.
       JScrollPane scroll = (JScrollPane) _iconTabs.getSelectedComponent();
       if (scroll != null) {
           JTable table = (JTable)scroll.getViewport().getView();
           return table.getSelectedRow();
       }
       return -1;
    }

    int getCurrentTableColumn() {
       JScrollPane scroll = (JScrollPane) _iconTabs.getSelectedComponent();
       if (scroll != null) {
           JTable table = (JTable)scroll.getViewport().getView();
           return table.getSelectedColumn();
       }
       return -1;
    }

    ImageIcon lookupSelectedIcon() {
       int row = getCurrentTableRow();
       int col = getCurrentTableColumn();
       int currentTab = _iconTabs.getSelectedIndex();

       // Returns null when nothing is selected or the cell lies past the last icon. With 19 icons,
       // row 2, column 1 gives 2 * 8 + 1 = 17, which is icon 17; row 2, column 5 gives 21, which
       // is past the end, so the result is null.
       if (currentTab >= 0 && row >= 0) {
	   int index = (row * ICON_TABLE_WIDTH) + col;
           ImageIcon[] icons = ICON_SET[currentTab].getIcons();
           // Empty cells in the last row hold no icon
           if (index < icons.length)
               return icons[index];
       }
       return null;
    }

    /**
     * One shared _renderLabel paints every cell of every table, so each call must reset both its
     * selection flag and its icon.
     */
    class IconTableCellRenderer implements TableCellRenderer {

        ImageIcon[] _icons;
        public IconTableCellRenderer(ImageIcon[] icons) {
            _icons = icons;
        }

       // Renders the icon whose index is held in the cell.
       public Component getTableCellRendererComponent(JTable table, 
                                     Object value, 
                                     boolean isSelected, 
                                     boolean hasFocus, 
                                     int row, 
                                     int column) {
            
            _renderLabel.setSelected(isSelected);
	    // A null value marks an empty trailing cell, and clearing the icon stops the previous
	    // cell's icon from showing there.
	    if (value != null) {
	        Integer i = (Integer)value;
	        ImageIcon icon = _icons[i.intValue()];
		_renderLabel.setIcon(icon);
	    }
	    else {
	        _renderLabel.setIcon(null);
	    }
            
            return _renderLabel;
        }
    }

    class IconTableModel extends AbstractTableModel {
        ImageIcon[] _icons;
        public IconTableModel(ImageIcon[] icons) {
            _icons = icons;
        }

        public int getRowCount() {
            // Rows are the icon count divided by eight, rounded up: 19 icons give 2 full rows plus
            // 3 left over, so 3 rows; 16 icons give exactly 2; no icons give no rows.
            int rows = (_icons.length / ICON_TABLE_WIDTH);
            if ((_icons.length % ICON_TABLE_WIDTH) > 0)
                rows++;
            return rows;
        }

        public int getColumnCount() {
            return ICON_TABLE_WIDTH;
        }

        public Object getValueAt(int row, int column) {
            int index = (row * ICON_TABLE_WIDTH) + column;
            // Cells past the last icon in the final row return null, which the renderer draws as
            // blank.
            if (index < _icons.length)
                return new Integer(index);
            else
	        return null;
        }

        public Class getColumnClass(int column) {
            return ImageIcon.class;
        }

        public String getColumnName(int column) {
            return "";
        }
    }


    /**
     * Label that, when selected, draws a raised 3D rectangle behind its icon and a red outline
     * over it.
     */
    class SelectLabel extends JLabel {
        boolean    _selected;

        public SelectLabel() {
            super("");
        }

        public void setSelected(boolean flag) {
            _selected = flag;
        }

        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D)g;

            Paint oldPaint = g2.getPaint();

            int w = -1;
            int h = -1;

            // The highlight spans the icon width, capped at the label width minus one, and the
            // full label height. With no icon, w and h stay -1.
            if (_selected) {
                Icon icon = getIcon();
                if (icon != null) {
                    w = icon.getIconWidth();
                    Dimension size = getSize();
                    h = size.height;
                    w = Math.min(size.width - 1, w);
                    g2.fill3DRect(0, 0, w, h, true);
                }
            }

            // The background is filled before super.paint so the icon is drawn on top of it, and
            // the outline is drawn afterwards so it stays visible.
            super.paint(g);

            if (_selected) {
                g2.setPaint(Color.red);
                g2.drawRect(0, 0, w-1, h-1);
            }
            // Restoring the paint keeps the red outline colour from carrying over into later
            // painting with the same Graphics.
            g2.setPaint(oldPaint);
        }
    }

     public class EntityTableListener extends MouseAdapter {
          /**
           * This checks to see if we were double clicked.
           * If so, it performs an OK (i.e., closes the dialog..)
           */
         public void mouseReleased(MouseEvent event) {
              // A double click does the same as OK. The clicks have already updated the table
              // selection that lookupSelectedIcon reads.
              if (event.getClickCount() == 2) {
		  if (_externalImagePath == null)
		      _value = lookupSelectedIcon();
                  _dialog.dispose();
                  stopCellEditing();
              }
         }
     }
}
