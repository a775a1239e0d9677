/*
 * Builds a Swing browser for a repository reached through BootRepoClient. The constructor loads UI
 * strings, logs on, walks every directory into a tree of RepoTreeNode objects, and then builds the
 * frame. Selecting a tree node fills the table with that directory's keys and value types, and the
 * File and View menus are dispatched through handleAction by action-command string. When the root
 * is a LocalRepoDirectory, extra menu items delete a directory, or export and import it with
 * RepoDirCodec through modal dialogs; afterwards refresh logs off, logs on again and rebuilds the
 * whole tree and window. Repository reads are followed by commit calls, and repository or I/O
 * failures print a trace and exit.
 */
package com.wm.app.repov4.gui;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepoQueue;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.client.LocalRepoDirectory;
import com.wm.app.repov4.server.RepoDirCodec;
import com.wm.app.repov4.server.RepoServerDirectory;
import com.wm.app.repov4.util.BootRepoClient;
import com.wm.data.IData;
import com.wm.util.codec.SimpleReferenceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

//----------------------------------------------------------------------
//----------------------------------------------------------------------
//------------  An Example of how to use BootRepoClient   --------------
//----------------------------------------------------------------------
//----------------------------------------------------------------------
// This class is a demo of how to use the BootRepoClient class.
// It also provides a way to browse the contents of a repository,
//    and export or import directories if the repository is local.
//----------------------------------------------------------------------
//----------------------------------------------------------------------

public class RepoExplorer {

  // UI text can be translated using BUNDLE
  private static String BUNDLE = "com.wm.app.repov4.gui.RepoExplorerResources";
  /**
   * Prefix that getType puts in front of interface names shown in the type column.
   */
  private static String REPO_PKG     = "com.wm.app.repov4";
  /**
   * Action-command strings are set on the menu items in setupMenu and matched with equals in
   * handleAction, so each one must stay distinct from the others.
   */
  private static String CMD_EXIT     = "x";
  private static String CMD_VALUE    = "v";
  private static String CMD_DELETE   = "d";
  private static String CMD_EXPORT   = "p";
  private static String CMD_IMPORT   = "i";

  /**
   * English defaults for all UI text. localize overwrites each one the resource bundle provides,
   * keyed by the field name without its leading underscore: for example, _sExit is read from key
   * "sExit".
   */
  private String _title = "Repository Explorer";
  private String _hdrName = "name";
  private String _hdrType = "type";
  private String _hdrValue = "toString()";
  private String _sFile = "File";
    private String _sExit = "Exit";
    private String _sDelete = "Delete";
    private String _sImport = "Import";
    private String _sExportT = "Export from directory to a file";
    private String _sImportT = "Import from a file to a directory";
		private String _sExport = "Export";
		private String _sCancel = "Cancel";
		private String _sImportD = "Import...";
		private String _sExportD = "Export...";
		private String _sBrowseD = "Browse...";
		private String _sFilename = "File name";
		private String _sDirname = "New dir";
	private String _sView = "View";
    private String _sValue = "Show toString()";
	private String _sChooseExport = "Export to file";
	private String _sChooseImport = "Import from file";
	private String _sOverlay = "Overwrite existing file?";
	private String _sDirOverlay = "Completely replace repo directory: ";
	private String _sNofile = "Selected file does not exist";
	private String _sKeyExists = "Repository key already exists: ";
		private String _sNotLocal = "This only works if the repository is local and standalone";
		private String _sDeleteQ = "OK to permanently delete directory: ";
    /**
     * Besides being shown in the import dialog, the length of this text sets that dialog's
     * text-area row count, so changing it changes the dialog height.
     */
    private String _sImportNote =
          "\nNote: If no new subdirectory is specified, "
        + "then the currently selected directory's contents will be deleted "
        + "and replaced with the imported data. If a new subdirectory is "
        + "selected it will be created in the selected directory, and the "
        + "imported data will be placed in the new directory.";


    /**
     * Null before initRepo and after cleanup; cleanup tests it before logging off.
     */
    private BootRepoClient   _bootRepo = null;
    private IRepository      _repo;
    private IRepoDirectory   _rootDir;
    /**
     * Set true only when the root at startup is a LocalRepoDirectory. It decides whether setupMenu
     * creates the Delete, Import and Export items, so those menu fields stay null otherwise.
     */
    private boolean          _standalone = false;

    private JFrame        _frame = null;
    private RepoTreeNode  _rootNode;
    private JPanel        _panel1;
    private JPanel        _panel2;
    private JScrollPane   _jsp1;
    private JScrollPane   _jsp2;
    private JTree         _jTree;
    private JTable        _jTable = null;
    private JLabel        _jStatus;

    private WindowAdapter          _windowListener;
    private TreeSelectionListener  _treeListener;
    private ActionListener         _actionListener;

    /**
     * Node last chosen in the tree, or null. It is cleared whenever the GUI is rebuilt, and
     * handleAction ignores delete, export and import while it is null.
     */
    private RepoTreeNode _selectedNode = null;

    private JMenu          _menuFile;
      private JMenuItem    _menuDelete;
      private JMenuItem    _menuImport;
      private JMenuItem    _menuExport;
      private JMenuItem    _menuExit;
    private JMenu          _menuView;
      private JCheckBoxMenuItem  _menuValue;

    /**
     * Mirrors the View checkbox and chooses between two and three table columns in both setupTable
     * and populateList.
     */
    private boolean    _showValue   = false;



  //--------------------------------------------------------------------
  public
  static void main (String[] args) {
    // The constructor does all setup. main returns once the frame is shown, and the open frame
    // keeps the program running until window closing or Exit calls System.exit.
    new RepoExplorer();
  }

  //--------------------------------------------------------------------
  public
  void cleanup () {
    // Nulling the client after logoff turns a second call into a no-op.
    if (_bootRepo != null) {
      _bootRepo.logoff();
      _bootRepo = null;
    }
  }

  //--------------------------------------------------------------------
  private
  RepoExplorer () {
    // constructor
    localize();

    // Order matters. localize runs first so labels are translated before any widget exists;
    // initRepo sets the _rootDir that populateRoot reads; populateRoot builds the _rootNode that
    // setupGui gives to the JTree.
    try {
      initRepo();
      populateRoot();
      setupGui();

    }
    catch (RepositoryException e) {
      e.printStackTrace();
      System.exit(0);
    }
  }  



// GUI localization stuff
	//-------------------------------------------------------------------- 
	private
	void localize () {

		// If the bundle itself cannot be found, getBundle throws and every field keeps its English
		// default. If only one key is missing, getResString supplies the default for that key
		// alone.
		try {
			ResourceBundle b = ResourceBundle.getBundle(BUNDLE, Locale.getDefault());

			_title = getResString(b, "title", _title);
			_hdrName = getResString(b, "hdrName", _hdrName);
			_hdrType = getResString(b, "hdrType", _hdrType);
			_hdrValue = getResString(b, "hdrValue", _hdrValue);

			_sFile = getResString(b, "sFile", _sFile);
			_sExit = getResString(b, "sExit", _sExit);
			_sDelete = getResString(b, "sDelete", _sDelete);
			_sImport = getResString(b, "sImport", _sImport);
			_sExport = getResString(b, "sExport", _sExport);
			_sImportT = getResString(b, "sImportT", _sImportT);
			_sExportT = getResString(b, "sExportT", _sExportT);
			_sCancel = getResString(b, "sCancel", _sCancel);
			_sImportD = getResString(b, "sImportD", _sImportD);
			_sExportD = getResString(b, "sExportD", _sExportD);
			_sBrowseD = getResString(b, "sBrowseD", _sBrowseD);
			_sFilename = getResString(b, "sFilename", _sFilename);
			_sDirname = getResString(b, "sDirname", _sDirname);
			_sView = getResString(b, "sView", _sView);
			_sValue = getResString(b, "sValue", _sValue);
			_sChooseExport = getResString(b, "sChooseExport", _sChooseExport);
			_sChooseImport = getResString(b, "sChooseImport", _sChooseImport);
			_sOverlay = getResString(b, "sOverlay", _sOverlay);
			_sDirOverlay = getResString(b, "sDirOverlay", _sDirOverlay);
			_sNofile = getResString(b, "sNofile", _sNofile);
			_sKeyExists = getResString(b, "sKeyExists", _sKeyExists);
						_sNotLocal = getResString(b, "sNotLocal", _sNotLocal);
						_sDeleteQ = getResString(b, "sDeleteQ", _sDeleteQ);
						_sImportNote = getResString(b, "sImportNote", _sImportNote);
    }
    catch (MissingResourceException e) { }
  }

  //-------------------------------------------------------------------- 
    private
    String getResString (ResourceBundle b, String name, String dflt) {
      
      // Returns the bundle's value for name, or dflt when the bundle has no such key.
      String ret = null;
      
      try {
        ret = b.getString(name);
      }
      catch (MissingResourceException e) {
        ret = dflt;
      }

      return ret;
    }

  //--------------------------------------------------------------------
  private
  void setupGui () {

    // The first call creates the listeners, frame and menu once. Later calls come from refresh,
    // which only delete and import invoke, so the standalone-only items exist there. Those calls
    // detach the old panels, clear _selectedNode because the new tree starts with no selection,
    // and disable the items that need one.
    if (_frame == null) {
      try {
        // A failure to set the system look and feel is ignored, and Swing's default look stays in
        // use.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch (Exception e) {}

      _windowListener = new WindowAdapter() {
        public void windowClosing (WindowEvent e) {
          cleanup();
          System.exit(0);
        }
      };

      _treeListener = new TreeSelectionListener() {
        public void valueChanged(TreeSelectionEvent e) {
          treeItemSelected(e);
        }
      };

      _actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          handleAction(e);
        }
      };

      _frame = new JFrame(_title);
      _frame.addWindowListener(_windowListener);

      setupMenu();
   }
    else {
      _frame.remove(_panel1);
      _frame.remove(_panel2);
      _selectedNode = null;
      _menuDelete.setEnabled(false);
      _menuImport.setEnabled(false);
      _menuExport.setEnabled(false);
    }


    // Panels, tree and scroll panes are rebuilt on every call so the tree shows the freshly
    // populated _rootNode.
    _panel1 = new JPanel(new BorderLayout());

    _jTree = new JTree(_rootNode);

    // show leaves with the same icon as closed directories
    DefaultTreeCellRenderer tr  = (DefaultTreeCellRenderer) _jTree.getCellRenderer();
    // Giving leaves the closed-folder icon makes a directory with no subdirectories look like any
    // other directory, since every node holds a directory.
    tr.setLeafIcon(tr.getClosedIcon());
		
    // Single selection lets getLastSelectedPathComponent name the one node that the menu actions
    // work on.
    _jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    _jTree.addTreeSelectionListener(_treeListener);
    _jsp1 = new JScrollPane(_jTree);
    _jsp1.setPreferredSize(new Dimension(150, 300));

    // After the first call setupTable reuses the same JTable and only replaces its model.
    setupTable();
    _jsp2 = new JScrollPane(_jTable);
    _jsp2.setPreferredSize(new Dimension(350, 300));

    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
      _jsp1, _jsp2);

    //Add the split pane to this panel.
    _panel1.add("Center", splitPane);

    _jStatus  = new JLabel(" ");
    _jStatus.setFont(_jStatus.getFont().deriveFont(Font.PLAIN));
    _panel2 = new JPanel(new GridLayout());
    _panel2.add(_jStatus);

    _panel1.setBorder(BorderFactory.createEmptyBorder(5,3,3,3));

    _frame.getContentPane().add("Center", _panel1);
    _frame.getContentPane().add("South",  _panel2);
      
    // setLocation and pack reset the position and size; refresh saves and restores the previous
    // ones around this call.
    _frame.setLocation(100, 100);
    _frame.pack();
    _frame.setVisible(true);

  }



  //--------------------------------------------------------------------
  private
  void setupMenu () {

    JMenuBar mb = new JMenuBar();
    _frame.setJMenuBar(mb);

    _menuFile    = new JMenu   (_sFile);
      _menuExit  = new JMenuItem(_sExit);
    _menuView    = new JMenu           (_sView);
      _menuValue = new JCheckBoxMenuItem(_sValue);


    mb.add(_menuFile);
    // Delete, Import and Export are added only for a local root, and each starts disabled until
    // treeItemSelected sees a selection.
    if (_standalone) {
      _menuDelete = new JMenuItem(_sDelete);
      _menuImport = new JMenuItem(_sImportD);
      _menuExport = new JMenuItem(_sExportD);
      _menuFile.add(_menuDelete);
        _menuDelete.setActionCommand(CMD_DELETE);
        _menuDelete.addActionListener(_actionListener);
        _menuDelete.setEnabled(false);
      _menuFile.add(_menuImport);
        _menuImport.setActionCommand(CMD_IMPORT);
        _menuImport.addActionListener(_actionListener);
        _menuImport.setEnabled(false);
      _menuFile.add(_menuExport);
        _menuExport.setActionCommand(CMD_EXPORT);
        _menuExport.addActionListener(_actionListener);
        _menuExport.setEnabled(false);
      _menuFile.addSeparator();
    }
    _menuFile.add(_menuExit);
      _menuExit.setActionCommand(CMD_EXIT);
      _menuExit.addActionListener(_actionListener);

    mb.add(_menuView);
      _menuView.add(_menuValue);
        _menuValue.setActionCommand(CMD_VALUE);
        _menuValue.addActionListener(_actionListener);

  }


  //--------------------------------------------------------------------
  private
  void setupTable () {
    
    // The JTable is created once and kept across rebuilds; only its model changes.
    if (_jTable == null) {
      _jTable = new JTable();
    }

    // Both branches install an empty model, which drops every row, so callers must run
    // populateList afterwards to refill it. Column 0 gets a preferred width of 30 in either case.
    if (!_showValue) {

      DefaultTableModel tm = new DefaultTableModel(
        new String[][] {  },
        new String[] { _hdrName, _hdrType } );
      _jTable.setModel(tm);
      TableColumn tcolumn = _jTable.getColumnModel().getColumn(0);
      tcolumn.setPreferredWidth(30);
    }
    else {
      DefaultTableModel tm = new DefaultTableModel(
        new String[][] {  },
        new String[] { _hdrName, _hdrType, _hdrValue } );
      _jTable.setModel(tm);
      TableColumn tcolumn = _jTable.getColumnModel().getColumn(0);
      tcolumn.setPreferredWidth(30);
    }
  }

  //--------------------------------------------------------------------
  private
  void initRepo () {


    try {
      // The configuration path is relative to the working directory the program was started from.
      _bootRepo = new BootRepoClient("./config/repoexplorer.ini");
      _repo     = _bootRepo.logon();
      _rootDir  = _bootRepo.getRoot();
      // The root type is checked once here to set _standalone; doDelete, doExport and doImport
      // check _rootDir again on their own.
      if (_rootDir instanceof LocalRepoDirectory) {
        _standalone = true;
        RepoServerDirectory rsDir =
        	     (RepoServerDirectory)((LocalRepoDirectory)_rootDir).getObject();
      }
    }
    catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
      System.exit(0);
    }

  }


  //--------------------------------------------------------------------
  private
  void populateRoot () throws RepositoryException {

    // The root is labelled "/", which treeItemSelected uses as the start of the status-bar path.
    _rootNode = new RepoTreeNode("/", _rootDir);
    populateDir(_rootNode);
  }

  //--------------------------------------------------------------------
  private
  void populateDir (RepoTreeNode dir) throws RepositoryException {

    // Adds a child node for each key whose value is an IRepoDirectory and skips other values, then
    // recurses into those children depth-first. It commits only if at least one get ran, so an
    // empty directory issues no commit. The commit runs before descending, so each directory's
    // reads are committed before its children are read.
    IRepoDirectory  d    = dir.repoDir;

    Enumeration  keys = d.keys();
    Vector subDirs = new Vector();

    boolean anyGetDone = false;

    while(keys.hasMoreElements()) {

      String k = (String) keys.nextElement();
      Object o = d.get(k);

      anyGetDone = true;

      if (o instanceof IRepoDirectory) {
        IRepoDirectory  d1    = (IRepoDirectory) o;
        RepoTreeNode n = new RepoTreeNode(k, d1);
        dir.add(n);
        subDirs.add(n);
      }
    }

    if (anyGetDone) _repo.commit();

    // subDirs is drained as a queue with firstElement and remove(0), so children are visited in
    // key-enumeration order. The size is captured first because the removals shrink the vector.
    int size = subDirs.size();
    for (int i=0; i<size; i++) {
      RepoTreeNode n = (RepoTreeNode) subDirs.firstElement();
      subDirs.remove(0);
      populateDir(n);
    }
  }



  //--------------------------------------------------------------------
  private
  void populateList () {

    // Does nothing when no node is selected; a repository failure ends the program.
    try {
      if (_selectedNode != null) {
        populateList(_selectedNode);
      }
    }
    catch (RepositoryException ex) {
      ex.printStackTrace();
      System.exit(0);
    }

  }


  //--------------------------------------------------------------------
  private
  void populateList (RepoTreeNode n) throws RepositoryException {

    // Records whether any key was listed, so commit runs only after at least one get.
    boolean empty  = true;

    DefaultTableModel m = ((DefaultTableModel)_jTable.getModel());

    // Clears the rows left from the previous selection before listing the new one.
    m.setRowCount(0);

    IRepoDirectory    d  = n.repoDir;

    Object o;
    if (d != null) {
     
      Enumeration       keys = d.keys();
     

      while(keys.hasMoreElements()) {
       
        empty = false;
        String k = (String) keys.nextElement();
        o = d.get(k);
        // Row width must match the columns setupTable built for the current _showValue, which is
        // why both depend on the same flag.
        if (_showValue)
          m.addRow(new String[] { k, getType(o), getString(o) } );
        else
          m.addRow(new String[] { k, getType(o) } );

        // Directory values are only shown as rows and not kept; destroy is called on each one
        // after its row has been built.
        if (o instanceof IRepoDirectory) {
          ((IRepoDirectory)o).destroy();
        }
      }
      if (!empty) {
        _repo.commit();
      }
    }
    else {

      // Reached when the node has no directory of its own. The loop climbs to the nearest ancestor
      // that has one, looks up this node's label as a key there, and shows that single entry. For
      // example, node "x" under directory node "a" shows the row for a's get("x").
      String k = n.toString();

      // NOTE: if d is null, then we are getting a leaf node
      //   n is the leaf node, and it does not have a repoDir
      //   back it up until we hit the root or a subdir
      while (n.repoDir == null) {
        n = (RepoTreeNode) n.getParent(); 
      }
     
      d = n.repoDir; 
      o = d.get(k);
      _repo.commit();
      if (_showValue)
        m.addRow(new String[] { k, getType(o), getString(o) } );
      else
        m.addRow(new String[] { k, getType(o) } );

      if (o instanceof IRepoDirectory) {
        ((IRepoDirectory)o).destroy();
      }

    }

  }


  //--------------------------------------------------------------------
  private
  String getType (Object o) {
    String ret;

    // Tests run in order, with null first so getClass is never called on null. Repository
    // interfaces and primitive arrays get readable fixed names; anything else uses its runtime
    // class name.
    if (o == null)                     ret = "<null>";
    else if (o instanceof IRepoDirectory) ret = REPO_PKG + ".IRepoDirectory";
    else if (o instanceof IRepoQueue)     ret = REPO_PKG + ".IRepoQueue";
    else if (o instanceof IData)          ret = "com.wm.data.IData";
    else if (o instanceof byte   [])      ret = "byte[ ]";
    else if (o instanceof char   [])      ret = "char[ ]";
    else if (o instanceof int    [])      ret = "int[ ]";
    else if (o instanceof long   [])      ret = "long[ ]";
    else if (o instanceof float  [])      ret = "float[ ]";
    else if (o instanceof double [])      ret = "double[ ]";
    else if (o instanceof boolean[])      ret = "boolean[ ]";
    else                                  ret = o.getClass().getName();

    // Single-level object arrays are renamed: "[Ljava.lang.String;" becomes "java.lang.String[ ]".
    // Names of nested arrays start with "[[" and are left as getClass returned them.
    if (ret.startsWith("[L") && ret.endsWith(";")) {
      ret = new String(ret.substring(2, ret.length() - 1) + "[ ]");
    }

    return ret;
  }

  //--------------------------------------------------------------------
  private
  String getString (Object o) {
    String ret;

    // A null value shows as an empty cell in the value column.
    if (o == null)  ret = "";
    else            ret = o.toString();

    return ret;
  }

  //--------------------------------------------------------------------
  private
  void treeItemSelected (TreeSelectionEvent e) {
    StringBuffer sb = new StringBuffer();

    Cursor oldCursor = _frame.getCursor();
    // A wait cursor is shown while the table is refilled from the repository, and it is restored
    // at the end.
    _frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));

    _selectedNode = (RepoTreeNode) _jTree.getLastSelectedPathComponent();

    // Builds the status text: a slash goes after every component except the first and the last.
    // For example, components "/", "a", "b" give "/a/b", and the root alone gives "/". Delete and
    // import later reuse this text to name the directory in their confirmations.
    TreePath path = e.getPath();
    int cnt = path.getPathCount();
    for (int i=0; i<cnt; i++) {
      String s = path.getPathComponent(i).toString();
      sb.append(s);
      if (i != 0 && i+1 != cnt) sb.append("/");
    }

    _jStatus.setText(sb.toString());

    _selectedNode = (RepoTreeNode) _jTree.getLastSelectedPathComponent();
    populateList();
    if (_standalone) {
      if (_selectedNode != null) {
        // The root has no parent, so it can never be deleted, but export and import are allowed on
        // any selected node, including the root.
        if (_selectedNode.getParent() != null)
          _menuDelete.setEnabled(true);
        else
          _menuDelete.setEnabled(false);
        _menuExport.setEnabled(true);
        _menuImport.setEnabled(true);
      }
      else {
        _menuDelete.setEnabled(false);
        _menuExport.setEnabled(false);
        _menuImport.setEnabled(false);
      }
    }

		_frame.setCursor(oldCursor);
  }


  //--------------------------------------------------------------------
  private
  void handleAction (ActionEvent e) {

    String cmd = e.getActionCommand();

    if (cmd.equals(CMD_EXIT)) {
      cleanup();
      System.exit(0);
    }
    // redo the table so the columns match the view setting
    else if (cmd.equals(CMD_VALUE)) {
      // Comparing the flag with the checkbox state means the table is rebuilt only when the
      // setting really changed; the rebuild empties it, so populateList refills it.
      if (_showValue != _menuValue.getState()) {
        _showValue = _menuValue.getState();
        setupTable();
        populateList();
      }
    }
		else if (cmd.equals(CMD_DELETE)) {
			if (_selectedNode != null) {
				doDelete(_selectedNode);
			}
		}
		else if (cmd.equals(CMD_EXPORT)) {
      if (_selectedNode != null) {
        doExport(_selectedNode);
      }
		}
		else if (cmd.equals(CMD_IMPORT)) {
      if (_selectedNode != null) {
        doImport(_selectedNode);
      }
		}
	}


	//--------------------------------------------------------------------
	private
	void doDelete (RepoTreeNode node) {

		// Each file operation checks for a local root itself instead of relying on the menu state
		// alone.
		if (!(_rootDir instanceof LocalRepoDirectory)) {
			JOptionPane.showMessageDialog(_frame, _sNotLocal ,"Error",
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		Cursor oldCursor = _frame.getCursor();
		_frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// Deletion removes this node's label as a key from the parent's directory, so the parent
		// node is required.
		RepoTreeNode parent = (RepoTreeNode)node.getParent();
		if (parent == null) {
			// this should never happen, because the menu item is disabled
			System.out.println("--- you can't delete the root");
			_frame.setCursor(oldCursor);
			return;
		}

		IRepoDirectory dir = parent.repoDir;

		/* A confirmation dialog 
		 */
		int i = JOptionPane.showConfirmDialog(_frame,
			_sDeleteQ + "\n \"" + _jStatus.getText() + "\"", "", JOptionPane.OK_CANCEL_OPTION);

		// Cancel or closing the dialog returns here, restoring the cursor and deleting nothing.
		if (i != JOptionPane.OK_OPTION) {
			_frame.setCursor(oldCursor);
			return;
		}

		String name = node.toString();

		try {
			dir.delete(name);
			// After the commit, refresh rebuilds the whole tree from the repository rather than
			// removing the node in place.
			_repo.commit();
			refresh();
		}
		catch (RepositoryException e) {
			e.printStackTrace();
			System.exit(0);
		}
		_frame.setCursor(oldCursor);
	}


	//--------------------------------------------------------------------
	private
	void doExport (RepoTreeNode node) {

		if (!(_rootDir instanceof LocalRepoDirectory)) {
			JOptionPane.showMessageDialog(_frame, _sNotLocal ,"Error",
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The dialog is modal, so popup blocks until it is hidden. getFile then returns null if
		// the user cancelled or closed the window.
		ExportDlg expDlg = new ExportDlg();
		expDlg.popup();
		File file;
		file = expDlg.getFile();

		// An existing file is overwritten only after an explicit Yes; any other answer drops the
		// chosen file.
		if ((file != null) && (file.exists())) {
			int i = JOptionPane.showConfirmDialog(_frame,
				_sOverlay + "\n \"" + file.getAbsolutePath() + "\"", "", 
				JOptionPane.YES_NO_OPTION);
			if (i != JOptionPane.YES_OPTION) { file = null; }
		}
		if (file == null) { return; }

		Cursor oldCursor = _frame.getCursor();
		_frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try {
			OutputStream os = new FileOutputStream(file);
			RepoDirCodec codec = new RepoDirCodec();
			// The selected node's directory is encoded into the file with a new
			// SimpleReferenceManager for each export.
			codec.encode(node.repoDir, os, new SimpleReferenceManager());
			os.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		_frame.setCursor(oldCursor);
		
	}


	//--------------------------------------------------------------------
	private
	void doImport (RepoTreeNode node) {

		if (!(_rootDir instanceof LocalRepoDirectory)) {
			JOptionPane.showMessageDialog(_frame, _sNotLocal ,"Error",
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		ImportDlg impDlg = new ImportDlg();
		File file;
		// popup blocks until Import, Cancel or window close hides the modal dialog.
		impDlg.popup();
		file = impDlg.getFile();

		// make sure file exists
		if ((file != null) && (!file.exists())) {
			JOptionPane.showMessageDialog(_frame,
				_sNofile + "\n " + file.getAbsolutePath(), "",JOptionPane.ERROR_MESSAGE);
			file = null;
		}
		if (file == null) { return; }

		// make sure user realizes that the contents of the current dir will go away
		if (impDlg.getDirname().equals("")) {
			int i = JOptionPane.showConfirmDialog(_frame,
				_sDirOverlay + "\n \"" + _jStatus.getText() + "\"", "", 
				JOptionPane.OK_CANCEL_OPTION);
			if (i !=JOptionPane.OK_OPTION) { return; }
		}

		IRepoDirectory repoDir = node.repoDir;
		String newName = impDlg.getDirname();

		Cursor guiCursor = _frame.getCursor();
		_frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try {
			// A new subdirectory name must not already be a key in the selected directory;
			// otherwise the import stops with a message.
			if (!(newName.equals(""))) {
				if (repoDir.containsKey(newName)) {
					JOptionPane.showMessageDialog(_frame, _sKeyExists + newName, "",
						JOptionPane.ERROR_MESSAGE);
					_frame.setCursor(guiCursor);
					return;
				}
			}

			InputStream is = new FileInputStream(file);
			RepoDirCodec codec = new RepoDirCodec();
			// The codec is given the target directory and the new name, which is empty for an
			// in-place import, before decoding.
			codec.setDecodeParms(repoDir, newName);
			codec.decode(is, new SimpleReferenceManager());
			is.close();
			// refresh rebuilds the tree so the imported directories appear.
			refresh();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		_frame.setCursor(guiCursor);
	}


	//--------------------------------------------------------------------
	private
	void refresh () {
	
		try {
			// Size and location are saved because setupGui packs the frame and moves it to
			// 100,100; they are restored after the rebuild.
			Dimension fDim = _frame.getSize();
			Point fLoc = _frame.getLocation();
    	// Logging off and on again yields fresh _repo and _rootDir objects before the tree is
    	// walked again.
    	_bootRepo.logoff();
    	_repo     = _bootRepo.logon();
    	_rootDir  = _bootRepo.getRoot();
			populateRoot();
			setupGui();
			_frame.setLocation(fLoc);
			_frame.setSize(fDim); 
			_frame.validate();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}



  //--------------------------------------------------------------------
  //--------------------------------------------------------------------
  //--------------------------------------------------------------------
  // A data structure which is part Tree, and part RepoDirectory

  private class RepoTreeNode extends DefaultMutableTreeNode {
    /**
     * The directory this node stands for. The node's label is its key in the parent's directory,
     * which is what doDelete and the leaf case of populateList rely on.
     */
    IRepoDirectory repoDir;

    private
    RepoTreeNode (String s, IRepoDirectory d) {
      super(s);
      repoDir = d;
    }
  }

	//-------------------------------------------------------------------- 
	abstract
	class ImportExportDlg extends JDialog {
		/**
		 * Stays null until an action button accepts a file name; cancelling or closing resets it
		 * to null.
		 */
		protected File file = null;

		ImportExportDlg () {
			// The dialog is modal on the main frame, so callers call popup and then read getFile
			// once it returns.
			super(_frame, true);
		}

		public void popup () {
			setLocationRelativeTo(_frame);
			setVisible(true);
		}
		public File getFile () { return file; }
	}

	//-------------------------------------------------------------------- 
	class ImportDlg extends ImportExportDlg {
		private JOptionPane optionPane;
		private JTextField tfDirname;
		private JTextField tfFilename = null;
		/**
		 * Stays null until Import is pressed.
		 */
		private String dirName = null;
		private JCheckBox cbDir;
		/**
		 * The panel background colour, reused for the disabled name field and the note text so
		 * they blend into the dialog.
		 */
		private Color bgColor;

		ImportDlg () {
			super(); 
			setTitle(_sImportT);

			tfFilename = new JTextField(20);
			tfDirname = new JTextField(20);
			JButton btnBrowse = new JButton(_sBrowseD);
			JButton btnImport = new JButton(_sImport);
			JButton btnCancel = new JButton(_sCancel);
			JPanel pMain = new JPanel();
				// used for all the components to be laid out vertically
			pMain.setLayout(new BoxLayout(pMain, BoxLayout.Y_AXIS));
			JPanel pDir = new JPanel();
			cbDir = new JCheckBox();
			JPanel pFile = new JPanel();
			JPanel pButtons = new JPanel();

			this.addWindowListener(new WindowAdapter() {
					public void windowClosing (WindowEvent we) {
						file = null;
					}
				} );

			btnImport.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						btnImportAction();
					}
				} );
			btnCancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						btnCancelAction();
					}
				} );
			btnBrowse.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						btnBrowseAction();
					}
				} );
			cbDir.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						cbDirAction();
					}
				} );
			// this is used to keep the text amd background colors the same
				// when a text field is disabled
			bgColor = pMain.getBackground();

			// add the components 
			pFile.add(new JLabel(_sFilename)); 
			pFile.add(tfFilename);
			pFile.add(btnBrowse);
			pMain.add(pFile);

				JTextArea text = new JTextArea();
				HashMap map = new HashMap();
				text.setText(_sImportNote);
				text.setLineWrap(true);
				text.setWrapStyleWord(true); 
				map.put ("style", "Dialog");
				text.setFont(new Font(map));
				text.setBackground(bgColor);
				text.setEditable(false);
				// About one row per 45 characters of the note: for example, a 450-character note
				// gets 10 rows.
				text.setRows(_sImportNote.length() / 45);

		 	pMain.add(text);

			tfDirname = new JTextField(20);
			tfDirname.setEnabled(false);
			tfDirname.setBackground(pMain.getBackground());

			pDir.add(cbDir);
			pDir.add(new JLabel(_sDirname));
			pDir.add(tfDirname);
			pMain.add(pDir);

			pButtons.add(btnImport);
			pButtons.add(btnCancel);
			pMain.add(pButtons);

			setContentPane(pMain);

			pack();
		}
		public String getDirname () { return dirName; }


		// when the checkbox to add a dir is selected, we activate and
			// highlight the text widget
		private void cbDirAction () {
			if (cbDir.isSelected()) {
				tfDirname.setEnabled(true);
				tfDirname.setBackground(Color.white);
			}
			else {
				// Unchecking clears the text, so getDirname yields "" and the import replaces the
				// selected directory's contents.
				tfDirname.setText(null);
				tfDirname.setEnabled(false);
				tfDirname.setBackground(bgColor);
			}
		}

		private void btnBrowseAction () {
			JFileChooser chooser = new JFileChooser();
			File f = null;
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int i = chooser.showDialog(_frame, _sChooseImport);
			// Cancelling leaves the file-name field unchanged. A chosen file is only copied into
			// the field, where the user can still edit it before pressing Import.
			if (i == JFileChooser.CANCEL_OPTION) // user chose not to
				return;
			f = chooser.getSelectedFile();
			tfFilename.setText(f.getPath());
		}

		private void btnCancelAction () {
			file = null;
			setVisible(false);
		}

		private void btnImportAction () {
			String f = tfFilename.getText(), d = tfDirname.getText();
			// An empty file name is ignored and the dialog stays open. Otherwise file and dirName
			// are set together before hiding, so popup returns with both ready.
			if (f.equals("")) return;
			file = new File(f);
			dirName = d;
			setVisible(false);
		}

	}

	//-------------------------------------------------------------------- 
	class ExportDlg extends ImportExportDlg {
		private JOptionPane optionPane;
		private JTextField tfFilename = null;

		ExportDlg () {
			super(); 
			setTitle(_sExportT);

			tfFilename = new JTextField(20);
			JButton btnBrowse = new JButton(_sBrowseD);
			JButton btnXport = new JButton(_sExport);
			JButton btnCancel = new JButton(_sCancel);
			JPanel pMain = new JPanel();
				// used for all the components to be laid out vertically
			pMain.setLayout(new BoxLayout(pMain, BoxLayout.Y_AXIS));
			JPanel pDir = null;
			JPanel pFile = new JPanel();
			JPanel pButtons = new JPanel();

			addWindowListener(new WindowAdapter() {
					public void windowClosing (WindowEvent we) {
						file = null;
					}
				} );

			btnXport.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						String f = tfFilename.getText();
						// As with import, an empty name keeps the dialog open, and a file is
						// recorded only when this button is pressed.
						if (f.equals("")) return;
						file = new File(f);
						setVisible(false);
					}
				} );
			btnCancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						file = null;
						setVisible(false);
					}
				} );
			btnBrowse.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						JFileChooser chooser = new JFileChooser();
						File f = null;
						chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
						int i = chooser.showDialog(_frame, _sChooseExport);
						// Cancelling the chooser leaves the typed file name as it was.
						if (i == JFileChooser.CANCEL_OPTION)
							return;
						f = chooser.getSelectedFile();
						tfFilename.setText(f.getPath());
					}
				} );

			pFile.add(new JLabel(_sFilename)); 
			pFile.add(tfFilename);
			pFile.add(btnBrowse);
			pMain.add(pFile);

			pButtons.add(btnXport);
			pButtons.add(btnCancel);
			pMain.add(pButtons);

			setContentPane(pMain);

			pack();
		}
		public File getFile () { return file; }
	}

}
