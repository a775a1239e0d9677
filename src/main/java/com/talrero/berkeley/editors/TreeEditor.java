/*
 * Edits a value by letting the user pick a node from a tree shown in a borderless popup Window
 * below a label-plus-arrow-button panel. The model comes from a fixed TreeModel or from a
 * TreeQueryInterface, which also supplies labels, icons and whether a node may be picked.
 * getEditorComponent builds the JTree once, then getEditorPanel lazily builds the panel, popup,
 * MouseGrabber and button listener; both must run before the popup opens. While the popup is open,
 * MouseGrabber closes it on outside presses or window changes; picking an allowed node stores its
 * path, stops editing and closes the popup.
 */
package com.talrero.berkeley.editors;

import com.talrero.berkeley.guiutil.GuiUtil;
import com.talrero.berkeley.util.Constants;
import com.talrero.berkeley.util.DatabridgeSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 *
 TreeEditor provides an editor for items in a Tree Model, such that a user can
 select an item from an expandable tree shown in a popup window.
 */
public class TreeEditor
        extends GenericEditor
        implements ComplexEditor {

    /**
     * Built once by getEditorComponent; later calls reuse it, so a model set after that is not
     * shown.
     */
    JTree _tree = null;
    /**
     * The current choice; when non-null it takes precedence over typed text in getEditorValue.
     */
    protected TreePath _selectedItem;
    protected TreeModel _fixedModel;
    TreeModel _dynamicModel;
    JPanel _editorPanel = null;
    /**
     * Popup window holding the tree's scroll pane, created once in getEditorPanel.
     */
    Window _panel;
    /**
     * The component last passed to getEditorPanel; MouseGrabber listens on the Window that
     * encloses it.
     */
    Container _container;
    FocusListener _buttonFocusListener;
    MouseGrabber _mouseGrabber;
    BasicArrowButton _arrowButton;
    ActionListener _buttonActionListener;
    JScrollPane _scrollPane = null;
    TreeSelectionListener _tsl;
    MouseListener _ml;
    JLabel _label;
    JComponent _editableComponent = null;
    JLabel _editableFieldIconLabel = new JLabel("");
    String _fieldValue; // for use in case of a popuplist.
    protected ErrorReporter _errorReporter;
    /**
     * Time the popup was last actually hidden; an arrow press within 250 ms of it closes instead
     * of reopening.
     */
    Date _dismissDate;
    /**
     * True while the button listener selects the stored path, so the selection listener ignores
     * that change.
     */
    boolean _internallySettingSelection;
    boolean _editable = false;// allow user to enter text directly into table cell.

    EmptyBorder _emptyBorder = new EmptyBorder(new Insets(1, 1, 1, 1));

    Dimension _buttonSize = Constants.DROP_DOWN_BUTTON_SIZE;

    int _numberOfRows = 10;// how many rows are displayed.
    boolean _displayRoot = false;
    /**
     * Without a query, when false only nodes whose getAllowsChildren is false can be chosen.
     */
    boolean _allowFolderSelection = false;


    public TreeEditor() {
    }

    public TreeEditor(TreeModel treeModel, TreePath itemElement) {
        _fixedModel = treeModel;
        _selectedItem = itemElement;
    }

    /**
     * Decides whether nodes that allow children can be chosen when no query handler is set.
     */
    public void setAllowFolderSelection(boolean hasRoot) {
        _allowFolderSelection = hasRoot;
    }

    public int getRowsDisplayed() {
        return _numberOfRows;
    }

    public void setRowsDisplayed(int nRows) {
        _numberOfRows = nRows;
    }

    public boolean getShowRoot() {
        return _displayRoot;
    }

    public void setShowRoot(boolean showRoot) {
        _displayRoot = showRoot;
    }

    protected Component getPanel() {
        return _panel;
    }

    protected JTree getTree() {
        return _tree;
    }

    /**
     * When set, it supplies the tree's model, each item's label and icon, and whether an item may
     * be selected, in place of the fixed model and TreeNode checks.
     */
    public interface TreeQueryInterface {
        public TreeModel getModel();

        public TreePath getSelectedPath();

        public Icon getItemIcon(Object item);

        public String getItemLabel(Object item);

        public boolean getAllowSelection(Object item);
    }

    TreeQueryInterface _query;

    public void setTreeQueryHandler(TreeQueryInterface query) {
        _query = query;
    }

    public void setFixedModel(TreeModel treeModel) {
        _fixedModel = treeModel;
    }

    public void setSelectedItem(TreePath itemElement) {
        _selectedItem = itemElement;
    }

    /**
     * Only args[0] is read: a TreeModel becomes the fixed model, a TreeQueryInterface becomes the
     * query handler, and anything else is ignored. This must run before the first
     * getEditorComponent call, since the tree is built only once.
     */
    public void setupEditorContext(Object bean, Object[] args, ErrorReporter errorReporter) {
        if ((args != null) && (args.length > 0) && (args[0] != null)) {
            if (args[0] instanceof TreeModel) {
                _fixedModel = (TreeModel) args[0];
            } else if (args[0] instanceof TreeQueryInterface) {
                setTreeQueryHandler((TreeQueryInterface) args[0]);
            }
        }
        _errorReporter = errorReporter;
    }

    /**
     * Only a TreePath is stored; any other value leaves the current selection unchanged and prints
     * a notice to stderr when DatabridgeSystem.inProduction() is true.
     */
    public void setInitialValue(Object value) {
        if (value instanceof TreePath) {
            _selectedItem = (TreePath) value;
        } else {
            if (DatabridgeSystem.inProduction()) {
                System.err.println(
                        "Default 'setInitialValue' called in TreeEditor with value which\n" +
                                "isn't a TreePath. Your editor should override the setInitialValue " +
                                "method to calculate the TreePath from the underlying value."
                );
            }
        }
    }

    /**
     * Text in an editable component is read first. A selected path wins: its last component is
     * returned and the typed text is cleared. With no path, the typed text is returned, or null if
     * there is none.
     */
    public Object getEditorValue() {

        if (_editableComponent instanceof JTextField) {
            _fieldValue = ((JTextField) _editableComponent).getText();
        } else if (_editableComponent instanceof JComboBox) {
            _fieldValue = (String) ((JComboBox) _editableComponent).getSelectedItem();
        }

        if (_selectedItem == null) {
            if (_fieldValue != null) {
                return _fieldValue;
            }
            return null;
        } else {
            _fieldValue = null;
            return _selectedItem.getLastPathComponent();
        }
    }

    public void setFieldValue(String fieldValue) {
        _fieldValue = fieldValue;
    }

    public void setEditable(boolean editable) {
        _editable = editable;
    }

    public boolean isEditable() {
        return _editable;
    }

    /**
     * With null and a built panel, the old editable component and icon label are removed and the
     * plain label is put back, while the stored component is kept. Otherwise the new component
     * replaces the old one in the panel, or is only stored until getEditorPanel installs it. For a
     * combo box or text field, each call adds another listener that copies its text into
     * _fieldValue.
     */
    public void setEditableComponent(JComponent editableComponent) {
        if ((editableComponent == null) && (_editorPanel != null)) {
            if (_editableComponent != null) {
                _editorPanel.remove(_editableComponent);
                _editorPanel.remove(_editableFieldIconLabel);
            }
            _editorPanel.add(_label, BorderLayout.CENTER);
            return;
        } else if (_editorPanel != null) {
            if (_editableComponent != null) {
                _editorPanel.remove(_editableComponent);
                _editorPanel.remove(_editableFieldIconLabel);
            }
            if (editableComponent != null) {
                _editableComponent = editableComponent;
            }
            _editableComponent.setFont(Constants.SMALL_FONT);
            _editorPanel.add(_editableComponent, BorderLayout.CENTER);
            _editorPanel.add(_editableFieldIconLabel, BorderLayout.WEST);
        } else {
            _editableComponent = editableComponent;
        }

        if (_editableComponent instanceof JComboBox) {
            _fieldValue = (String) ((JComboBox) editableComponent).getSelectedItem();
            ((JComboBox) _editableComponent).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _fieldValue = (String) ((JComboBox) _editableComponent).getSelectedItem();
                }
            });
        } else if (_editableComponent instanceof JTextField) {
            _fieldValue = ((JTextField) _editableComponent).getText();
            ((JTextField) editableComponent).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _fieldValue = ((JTextField) _editableComponent).getText();
                    // Entering non-empty text drops the tree selection, so getEditorValue then
                    // returns the text.
                    if ((_fieldValue != null) && (_fieldValue.length() > 0)) {
                        _selectedItem = null;
                    }
                }
            });
        }
    }

    public void setEditableFieldIcon(Icon fieldIcon) {
        if (fieldIcon == null) {
            _editableFieldIconLabel.setIcon(null);
        } else {
            _editableFieldIconLabel.setIcon(fieldIcon);
        }
    }

    /**
     * Always returns an empty string. With no path selected, it refreshes _dynamicModel from the
     * query, or, without a query, copies the tree's selection into _selectedItem.
     */
    public String getSelectedPath() {
        if (_selectedItem == null) {
            if (_query != null) {
                _dynamicModel = _query.getModel();
                _query.getSelectedPath();
            } else {
                _selectedItem = _tree.getSelectionPath();
            }
        }
        return "";
    }

    /**
     * The dismiss time is recorded only when the popup was actually showing, so the 250 ms reopen
     * guard follows real closes only. Needs _mouseGrabber, which getEditorPanel creates.
     */
    private void dismissPopup() {
        boolean closedWindow = false;
        if (_panel != null) {
            if (_panel.isShowing()) {
                _panel.setVisible(false);
                closedWindow = true;
            }
        }
        _mouseGrabber.ungrabContainers();
        if (closedWindow) {
            _dismissDate = new java.util.Date();
        }
    }

    /**
     * Only table and value are used. The first call also builds the tree and its selection
     * listener.
     */
    public Component getEditorComponent(JComponent table, Object value, boolean isSelected,
                                        int row, int column, boolean expanded, boolean leaf) {
        if (_tree == null) {

            TreeModel model;

            // The query's model is preferred over the fixed one when both exist.
            if (_query != null) {
                _dynamicModel = _query.getModel();
                model = _dynamicModel;
            } else {
                model = _fixedModel;
            }

            _tree = new JTree(model);
            _tree.setRootVisible(_displayRoot);
            _tree.setShowsRootHandles(true);
            _tree.setFont(Constants.SMALL_FONT);
            GuiUtil.addRowSpacingToTree(_tree);
            // The custom renderer is installed only with a query, since it takes its icons from
            // it.
            if (_query != null) {
                _tree.setCellRenderer(new TreeCellRenderer());
            }

            _tsl = new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent event) {
                    // Ignore selection changes made by the editor itself.
                    if (_internallySettingSelection) {
                        return;
                    }
                    TreePath selPath = _tree.getSelectionPath();
                    if (selPath != null) {
                        // Without a query, nodes must implement TreeNode, or the cast below fails.
                        Object node = selPath.getLastPathComponent();
                        boolean allowFolderSelection;
                        if (_query != null) {
                            allowFolderSelection = _query.getAllowSelection(node);
                        } else {
                            // Without a query, a node can be chosen if folder selection is allowed
                            // or the node does not allow children.
                            allowFolderSelection = (_allowFolderSelection || !((TreeNode) node).getAllowsChildren());
                        }
                        if (allowFolderSelection) {
                            _selectedItem = selPath;
                            // Because _selectedItem was just set, this returns the chosen node,
                            // the last component of the path.
                            Object itemValue = getEditorValue();
                            if (itemValue != null) {
                                _label.setText((_query != null) ? _query.getItemLabel(itemValue) : itemValue.toString());
                                _label.setIcon((_query != null) ? _query.getItemIcon(itemValue) : null);
                            } else {
                                _label.setText("");
                            }
                            // Deferred so the tree finishes handling the selection first; the 90
                            // ms sleep runs on the event dispatch thread, so other events wait
                            // during it.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    try {
                                        Thread.currentThread().sleep(90);// short delay before closing the popup
                                    } catch (Exception e) {
                                    }
                                    // Editing is stopped before the popup is hidden.
                                    stopCellEditing();
                                    dismissPopup();
                                }
                            });
                        }
                    }
                }
            };
            _tree.addTreeSelectionListener(_tsl);
        }
        _editorPanel = getEditorPanel(table, value);
        return _editorPanel;
    }

    /**
     * The first call builds the panel, label, arrow button, popup window and listeners; every call
     * then sets the label's text and icon from value. Editor and renderer share this one panel.
     */
    public JPanel getEditorPanel(JComponent table, Object value) {
        if (_editorPanel == null) {

            _editorPanel = new JPanel();

            BorderLayout layout = new BorderLayout(0, 0);
            _editorPanel.setLayout(layout);
            _editorPanel.setBackground(Color.white);

            _label = new JLabel();
            if (_ml == null) {
                _ml = new MouseAdapter() {
                    public void mousePressed(MouseEvent event) {
                        // Pressing the label acts like pressing the arrow button; the button
                        // listener ignores its event, so null is passed.
                        _buttonActionListener.actionPerformed(null);
                    }
                };
            }

            _label.addMouseListener(_ml);

            _label.setBackground(Color.white);
            _label.setFont(Constants.SMALL_FONT);
            // In editable mode the label is left out, and an editable component set earlier is
            // installed in its place.
            if (!isEditable()) {
                _editorPanel.add(_label, BorderLayout.CENTER);
            } else if (_editableComponent != null) {
                setEditableComponent(_editableComponent);
            }

            _arrowButton = new BasicArrowButton(BasicArrowButton.SOUTH);

            JPanel buttonPanel = new JPanel(new BorderLayout());
            buttonPanel.setPreferredSize(_buttonSize);
            buttonPanel.setBorder(_emptyBorder);
            int r = Color.white.getRed();
            int g = Color.white.getGreen();
            int b = Color.white.getBlue();
            // Alpha 3 out of 255 makes the button panel's white background almost fully
            // transparent.
            Color bgColor = new Color(r, g, b, 3);
            buttonPanel.setBackground(bgColor);

            buttonPanel.add(_arrowButton, BorderLayout.CENTER);

            _editorPanel.add(buttonPanel, BorderLayout.EAST);

            _container = table;

            // The popup is owned by the nearest enclosing JDialog, otherwise by the table's frame.
            if (_panel == null) {
                if (SwingUtilities.getAncestorOfClass(JDialog.class, _container) instanceof JDialog) {
                    _panel = new Window((Window) SwingUtilities.getAncestorOfClass(JDialog.class, _container));
                } else {
                    _panel = new Window(JOptionPane.getFrameForComponent(table));
                }
                _panel.addWindowListener(new WindowAdapter() {
                    // Deactivating the popup, for example by clicking elsewhere, hides it.
                    public void windowDeactivated(WindowEvent event) {
                        dismissPopup();
                    }
                });
            }

            _mouseGrabber = new MouseGrabber();

            class ButtonActionListener implements ActionListener {
                public void actionPerformed(ActionEvent e) {
                    if (_dismissDate != null) {
                        java.util.Date current = new java.util.Date();
                        // Pressing the arrow while the popup is open first hides it through
                        // MouseGrabber's mousePressed, which records the time; the button action
                        // then arrives within 250 ms and keeps the popup closed instead of
                        // reopening it.
                        if (current.getTime() - _dismissDate.getTime() < 250) {
                            dismissPopup();
                            return;
                        }
                    }
                    // getLocationOnScreen throws IllegalComponentStateException when the panel is
                    // not showing; that case is swallowed before show, so the popup stays closed.
                    try {
                        Point pt = _editorPanel.getLocationOnScreen();
                        Rectangle rv = _editorPanel.getBounds();

                        // The popup sits just below the panel. For example, a 120x18 panel with 10
                        // rows gives a 150x180 popup, because the width is at least 150.
                        _panel.setLocation(pt.x, pt.y + rv.height);
                        _panel.setSize(Math.max(rv.width, 150), rv.height * _numberOfRows);

                        // The scroll pane is added once and reused on later openings.
                        if (_scrollPane == null) {
                            _scrollPane = new JScrollPane(_tree);
                            _scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
                            _panel.add(_scrollPane);
                        }

                        _panel.show();

                        // The flag keeps the selection listener from treating this restore as a
                        // user choice and closing the popup.
                        if (_selectedItem != null) {
                            _internallySettingSelection = true;
                            _tree.setSelectionPath(_selectedItem);
                            _tree.scrollPathToVisible(_selectedItem);
                            _internallySettingSelection = false;
                        } else {
                            _tree.clearSelection();
                            _tree.scrollRowToVisible(0);
                        }

                        // The container must be inside a Window, or the walk up through getParent
                        // runs out of parents.
                        Container ancestor = _container;
                        while (!(ancestor instanceof Window)) {
                            ancestor = ancestor.getParent();
                        }

                        // From here until dismissPopup, a press anywhere in the owning window
                        // closes the popup.
                        _mouseGrabber.grabContainer(ancestor);

                    } catch (IllegalComponentStateException ex) {
                    }
                }
            }

            _buttonActionListener = new ButtonActionListener();
            _arrowButton.addActionListener(_buttonActionListener);
        }
        // Runs on every call, so the shared label shows whatever value was passed last.
        if (value != null) {
            if (_query != null) {
                _label.setText(_query.getItemLabel(value));
                _label.setIcon(_query.getItemIcon(value));
            } else {
                _label.setText(value.toString());
                _label.setIcon(null);
            }
        } else {
            _label.setText("");
            _label.setIcon(null);
        }
        return _editorPanel;
    }

    /**
     * Returns the same panel instance the editor uses, with its label reset to value.
     */
    public Component getRendererComponent(JComponent container, Object value,
                                          boolean isSelected, int row, int column) {
        _editorPanel = getEditorPanel(container, value);
        return _editorPanel;
    }


    /**
     * Uses the query's icon for the open, closed and leaf states alike, so folders look the same
     * expanded or collapsed.
     */
    public class TreeCellRenderer extends DefaultTreeCellRenderer {

        public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {

            Icon itemIcon = _query.getItemIcon(value);

            if (itemIcon != null) {

                // don't show open state
                this.setOpenIcon(itemIcon);
                this.setClosedIcon(itemIcon);
                this.setLeafIcon(itemIcon);
            }
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
    }

    /**
     * While grabbed, a press on any grabbed component, or the owning window moving, resizing,
     * showing, hiding, closing, iconifying or being activated, calls dismissPopup. The grabbed
     * list records every listener target so ungrabContainers can remove them.
     */
    class MouseGrabber implements MouseListener, MouseMotionListener,
            WindowListener, ComponentListener, ChangeListener {

        Vector grabbed = new Vector();

        public MouseGrabber() {
        }

        void grabContainer(Container c) {
            // The popup itself is never grabbed, so clicks inside the tree do not close it.
            if (c.equals(_panel)) {
                return;
            }
            if (c instanceof Window) {
                ((Window) c).addWindowListener(this);
                ((Window) c).addComponentListener(this);
                grabbed.addElement(c);
            }
            // Holding the tree lock keeps the child list stable during the walk; invisible
            // children and their subtrees are skipped.
            synchronized (c.getTreeLock()) {
                int ncomponents = c.getComponentCount();
                Component[] component = c.getComponents();
                for (int i = 0; ncomponents > i; i++) {
                    Component comp = component[i];
                    if (!comp.isVisible()) {
                        continue;
                    }
                    if (comp.equals(_panel)) {
                        continue;
                    }

                    comp.addMouseListener(this);
                    comp.addMouseMotionListener(this);
                    grabbed.addElement(comp);
                    // Nested containers are walked recursively, so every visible descendant gets
                    // the mouse listeners.
                    if (comp instanceof Container) {
                        Container cont = (Container) comp;
                        grabContainer(cont);
                    }

                }

            }
        }

        /**
         * Windows lose their window and component listeners and other components their mouse
         * listeners; the list is then replaced, so the next grab starts empty.
         */
        void ungrabContainers() {
            int c = grabbed.size();
            for (int i = 0; i < c; i++) {
                Component cpn = (Component) grabbed.elementAt(i);
                if (cpn instanceof Window) {
                    ((Window) cpn).removeWindowListener(this);
                    ((Window) cpn).removeComponentListener(this);
                } else {
                    cpn.removeMouseListener(this);
                    cpn.removeMouseMotionListener(this);
                }
            }
            grabbed = new Vector();
        }

        public void mousePressed(MouseEvent e) {
            dismissPopup();
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {

        }

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void componentResized(ComponentEvent e) {
            dismissPopup();
        }

        public void componentMoved(ComponentEvent e) {
            dismissPopup();
        }

        public void componentShown(ComponentEvent e) {
            dismissPopup();
        }

        public void componentHidden(ComponentEvent e) {
            dismissPopup();
        }

        public void windowOpened(WindowEvent e) {
        }

        public void windowClosing(WindowEvent e) {
            dismissPopup();
        }

        public void windowClosed(WindowEvent e) {
            dismissPopup();
        }

        public void windowIconified(WindowEvent e) {
            dismissPopup();
        }

        public void windowDeiconified(WindowEvent e) {
        }

        /**
         * Activation of the owning window, such as clicking back into it, also closes the popup.
         */
        public void windowActivated(WindowEvent e) {
            dismissPopup();
        }

        public void windowDeactivated(WindowEvent e) {
        }

        public void stateChanged(ChangeEvent e) {
        }
    }


}
