package com.talrero.berkeley.guiutil;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.talrero.berkeley.util.BerkeleyUtil;
import com.talrero.berkeley.util.DatabridgeSystem;
import com.talrero.berkeley.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.tree.TreePath;

/**
 * General purpose static methods for GUIs. <br>
 * Mostly prompts of various kinds. This class presumes
 * it is running on Swing.
 */
public class GuiUtil {
  private static int MSG_LINE_LENGTH = 80;
  private static boolean _dragAndDropFails;
  private static boolean _dragAndDropTested = false;

  /**
   * Show an OK dialog with the exception's text
   * and a Details button to bring up its stack trace.
   */
  public static void reportError(Component parent, Throwable e) {
    reportError(parent, e.toString(), e);
  }

  /**
    * Show an OK dialog with an error message
    */
  public static void reportError(Component parent, String msg) {
    reportError(parent, msg, (Throwable) null);
  }

  /**
   * Show an OK dialog with an error message
   */
  public static void reportError(Component parent, String msg, boolean inDrop) {
    reportError(parent, msg, null, inDrop);
  }

  /**
   * Show an OK dialog with the exception's text, using a dialog
   * that has no parent.
   */
  public static void reportError(Throwable e) {
    reportError(null, e.toString(), e);
  }

  /**
    * Show an OK dialog with an error message, using a dialog
    * that has no parent.
    */
  public static void reportError(String message) {
    reportError(null, message, (Throwable) null);
  }

  /**
   * Show an OK dialog with an error message and a Details
   * button to bring up the stack trace of the error.
   * @param parent the parent window of the dialog.
   */
  public static void reportError(
    Component parent,
    String message,
    Throwable error) {
    reportError(parent, message, error, false);
  }

  /**
   * Show an OK dialog with an error message and a Details
   * button to bring up the stack trace of the error.
   * @param parent the parent window of the dialog.
   */
  public static void reportError(
    Component parent,
    String message,
    Throwable error,
    boolean inDrop) {

    //
    // Break up long lines of text
    //

    if (message.length() > MSG_LINE_LENGTH) {
      StringBuffer newmsg = new StringBuffer();
      int start = 0;
      int end = MSG_LINE_LENGTH;
      while (start < message.length()) {
        if (end >= message.length()) {
          newmsg.append(message.substring(start));
          // Pushes start past the length so the loop ends after the tail is appended.
          start = end;
          continue;
        }
        int i;
        // Scans the characters at end-1 down to end-8. If i reaches 9, no space was found in that
        // window.
        for (i = 1;
          i < 9 && message.charAt(end - i) != ' ';
          i++)
          ;
        // Break just before the space, so the space itself can be skipped below. Example: a space
        // at index 77 gives end = 77, and the next line starts at 78.
        if (i < 9)
          end -= i;

        newmsg.append(message.substring(start, end));
        newmsg.append("\n");
        // Skip the space at the break. After a hard cut no character is dropped.
        if (i < 9)
          start = end + 1;
        else
          start = end;

        end += MSG_LINE_LENGTH;
      }
      message = newmsg.toString();
    }

    // Makes the parent visible before looking up its Frame ancestor.
    if (parent != null)
      parent.setVisible(true);

    //
    // Frame is required even if we use an AWT Dialog
    //
    if (!(parent instanceof Frame)) {
      parent =
        (Component) SwingUtilities.getAncestorOfClass(Frame.class, parent);
    }

    // Inside a drop, the dialog is deferred to a later event instead of blocking the drop handler
    // with a modal dialog.
    if (inDrop) {
      new DelayedMessageBox(
        (Frame) parent,
        BerkeleyUtil.msg("guiutil.error"),
        message,
        error != null ? DatabridgeSystem.getStackTraceString(error) : null);
    } else {
      MessageBox mbox =
        new MessageBox(
          (Frame) parent,
          BerkeleyUtil.msg("guiutil.error"),
          message,
          error != null ? DatabridgeSystem.getStackTraceString(error) : null);

      mbox.show();
    }
    return;
  }

  /**
   * Report an error by setting a label's text, beeping,
   * and then resetting the text after 5 seconds.
   */
  public static void reportErrorInLabel(
    JLabel label,
    Exception error,
    boolean shouldBeep) {
    // Uses getMessage, which may be null for some exceptions.
    reportErrorInLabel(label, error.getMessage(), shouldBeep);
  }

  /**
   * Report an error by setting a label's text, beeping,
   * and then resetting the text after 5 seconds.
   */
  public static void reportErrorInLabel(
    JLabel label,
    String message,
    boolean shouldBeep) {
    // With no label, the message goes only to stderr, with no beep and no reset.
    if (label == null)
      System.err.println(message);
    else {
      // Capture the text now so the timer can restore it after 5 seconds. Overlapping calls
      // restore whatever text was present when each call started.
      String origMessage = label.getText();
      label.setText(message);

      // Beeps whether or not shouldBeep is set.
      Toolkit.getDefaultToolkit().beep();

      //
      // Reset the label's text
      //
      EraseLabelListener eraser = new EraseLabelListener(label, origMessage);
      Timer timer = new Timer(5000, eraser);
      timer.setRepeats(false); // Specify the Timer to fire only once
      timer.start();
    }
  }

  /**
   * Create a StringSelection out of the supplied string and
   * leave it in the system clipboard.
   * @param text text to copy into the clipboard
   */
  public static void copyStringToClipboard(String text) {
    StringSelection selection = new StringSelection(text);
    // The selection also serves as its own clipboard owner.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
      selection,
      selection);
  }

  public static void selectSystemLookAndFeel() {
    // Any failure is ignored, and the current look and feel stays in place.
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
    }
  }

  /*
   * Show a yes/no dialog, with Yes and No buttons.
   */
  public static boolean askUserYesNo(Component parent, String question) {
    String[] options =
      {
        BerkeleyUtil.msg("guiutil.yes"),
        BerkeleyUtil.msg("guiutil.no")};
    // The dialog has no parent, so it is not positioned over the component that was passed in.
    int choice =
      JOptionPane.showOptionDialog(
        null,
        question,
        BerkeleyUtil.msg("guiutil.confirm"),
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,
        options,
        options[0]);

    // With two custom options, the first ("Yes") returns index 0, which equals YES_OPTION. Closing
    // the dialog returns CLOSED_OPTION and is treated as No.
    if (choice == JOptionPane.YES_OPTION)
      return true;

    return false;
  }

  /*
   * Show an OK/Cancel dialog.
   */
  public static boolean askAreYouSure(Component parent, String doWhat) {
    String[] options =
      {
        BerkeleyUtil.msg("guiutil.ok"),
        BerkeleyUtil.msg("guiutil.cancel")};
    int choice =
      JOptionPane.showOptionDialog(
        parent,
        BerkeleyUtil.msg("guiutil.areYouSure", doWhat),
        BerkeleyUtil.msg("guiutil.confirm"),
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        ResourceManager.getIcon("Caution", 0),
        options,
        options[0]);

    // Index 0 is the OK button, which equals YES_OPTION. Cancel or closing the dialog gives false.
    if (choice == JOptionPane.YES_OPTION)
      return true;

    return false;
  }

  /**
   * Take a snapshot of which nodes are expanded in a JTree.
   */
  public static List getExpansionState(JTree tree) {
    // Only rows currently visible are examined, so paths under collapsed ancestors are never
    // recorded.
    LinkedList result = new LinkedList();

    for (int row = 0; row < tree.getRowCount(); row++) {
      if (tree.isExpanded(row)) {
        TreePath pathForRow = tree.getPathForRow(row);
        result.add(pathForRow);
      }
    }
    return result;
  }

  /**
   * Expands the saved paths in list order, so parents recorded before children open first. A path
   * that fails is logged and skipped.
   */
  public static void restoreExpansionState(JTree tree, List expandedRows) {
    // The returned list is not used.
    getTopLevelPaths(tree);
    for (ListIterator iterator = expandedRows.listIterator();
      iterator.hasNext();
    ) {
      try {
        TreePath path = (TreePath) iterator.next();
        tree.expandPath(path);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Converts the provided Image into a byte array Format.
   */
  public static byte[] nodeIconToByteArrayJpeg(ImageIcon icon) {
    // The icon is flattened into a three-byte BGR image, because this encoder does not take an
    // alpha channel.
    BufferedImage image = createBufferedImageJpeg(icon);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(image);
    JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(output, param);
    try {
      encoder.encode(image);
    } catch (Exception e) {
      System.err.println("Couldn't encode image");
    }
    byte[] nodeBytes = output.toByteArray();
    return nodeBytes;
  }

  /**
   * Creates a BufferedImage without alpha from the icon,
   * suitable for JPEG encoding.
   */
  public static BufferedImage createBufferedImageJpeg(ImageIcon icon) {
    BufferedImage source =
      new BufferedImage(
        icon.getIconWidth(),
        icon.getIconHeight(),
        BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D imgG = source.createGraphics();
    imgG.drawImage(icon.getImage(), null, null);
    return source;
  }

  /**
   * Converts the provided Image into a byte array Format.
   */
  public static byte[] nodeIconToByteArrayGif(ImageIcon icon) {
    Image image = createBufferedImageGif(icon);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      GifEncoder encoder = new GifEncoder(image, output);
      encoder.encode();
    } catch (IOException e) {
      System.err.println("couldn't encode: " + e.toString());
    }

    // Returns whatever was written, even after an encoding error.
    byte[] nodeBytes = output.toByteArray();
    return nodeBytes;
  }

  /**
   * A cheat method that creates a BufferedImage that has
   * an alpha.
   */
  public static Image createBufferedImageGif(ImageIcon icon) {
    // ABGR keeps transparency so the GIF encoder can preserve it.
    BufferedImage source =
      new BufferedImage(
        icon.getIconWidth(),
        icon.getIconHeight(),
        BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D imgG = source.createGraphics();
    imgG.drawImage(icon.getImage(), null, null);
    return source;
  }

  /*
   * Wrapped copy of JOptionPane.showInputDialog
   */
  public static Object showInputDialog(
    Component owner,
    String title,
    String message,
    String initialValue) {

    JOptionPane pane =
      new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

    pane.setWantsInput(true);

    if (initialValue != null)
      pane.setInitialSelectionValue(initialValue);

    // createDialog yields a standard JDialog.
    JDialog dialog = pane.createDialog(owner, title);

    // Blocks until the modal dialog closes.
    dialog.show();
    Object val = pane.getInputValue();
    // UNINITIALIZED_VALUE means the user cancelled or closed the dialog, so null is returned for
    // both.
    if (val == JOptionPane.UNINITIALIZED_VALUE)
      return null;
    else
      return val;
  }

  // Hashtable is synchronized, so this should be alright
  private static Map _pathMemory = new Hashtable();
  /**
   * Select a file using an AWT FileDialog, filtered by the first
   * extension. The last directory used is remembered per title.
   * <p>FileDialogs don't do multiselect, so at most one file is returned.
   *
   * @return null if user hit Cancel, or an array of strings representing
   * the file to load.
   */
  public static String[] selectFiles(
    String[] extensions,
    String title,
    Component parent) {
    // A throwaway Frame owns the FileDialog, so the parent argument is not used. The Frame is
    // disposed after the dialog returns.
    Frame parentF = new Frame();
    FileDialog chooser = new FileDialog(parentF, title, FileDialog.LOAD);
    // The last directory is remembered per title, so dialogs that share a title share a directory.
    if (_pathMemory.get(title) != null)
      chooser.setDirectory((String) _pathMemory.get(title));
    // Only the first extension is used as a filter, and extensions must hold at least one element.
    for (int i = 0; i < 1; i++) {
      ExtensionFilter filter = new ExtensionFilter(extensions[i], extensions[i]);
      chooser.setFilenameFilter(filter);

    }
    chooser.show();
    parentF.dispose();
    String fileName = chooser.getFile();
    if (fileName != null) {
      String dir = chooser.getDirectory();
      // Stored only when a file was chosen, so cancelling keeps the previous directory.
      _pathMemory.put(title, dir);

      return new String[] { dir + File.separatorChar + fileName };
    } else
      return null;

  }

  /**
   * Pan the view to the last line.
   * @param text the text area
   */
  public static void showLastLine(JTextArea text) {
    // Texts of five lines or fewer are left alone.
    if (text.getLineCount() > 5) {
      int lastPos = text.getDocument().getEndPosition().getOffset();
      Rectangle rect = null;

      try {
        // The result is not used; only the caret move below scrolls the view.
        rect = text.modelToView(lastPos);
      } catch (BadLocationException e) {
        System.err.println(
          BerkeleyUtil.msg("guiutil.badLocation", e.getMessage()));
      }
      try {
        // Moving the caret to the start of the last line scrolls the area to it. Errors are
        // ignored.
        text.setCaretPosition(
          text.getLineStartOffset(
            text.getLineCount() - 1));
      } catch (Exception e) {
      }
    }
  }

  /**
   * Make a JFrame standard, such as adding a status line,
   * toolbar (optional), window icon, and menu (optional).
   * @param menu a JMenuBar. null if no menubar.
   * @param toolbar the toolbar, if any.
   * @return a label that serves as the status bar.
   */
  public static JLabel addStandardFrameDecoration(
    JFrame jframe,
    JMenuBar menu,
    Component toolbar) {
    if (menu != null)
      jframe.setJMenuBar(menu);

    GuiUtil.addAlierWindowIcon(jframe);

    Container cpane = jframe.getContentPane();
    // Replaces any existing layout on the content pane. Callers add their main content at CENTER.
    cpane.setLayout(new BorderLayout());

    if (toolbar != null) {
      cpane.add(toolbar, BorderLayout.NORTH);
    }

    JPanel statusPanel = new JPanel(new BorderLayout());
    // The non-empty placeholder text gives the label a height before any status is shown.
    JLabel status = new JLabel("   ");
    status.setBorder(BorderFactory.createLoweredBevelBorder());
    statusPanel.add(status, BorderLayout.CENTER);
    cpane.add(statusPanel, BorderLayout.SOUTH);

    return status;
  }

  public static void addAlierWindowIcon(JFrame jframe) {
    ImageIcon icon = ResourceManager.getIcon("A", 1);
    if (icon != null)
      jframe.setIconImage(icon.getImage());
  }

  public static void setWindowIcon(JFrame jframe, String iconName) {
    ImageIcon icon = ResourceManager.getIcon(iconName, 1);
    // Falls back to the default "A" icon. If that is missing too, the window icon stays unchanged.
    if (icon == null)
      icon = ResourceManager.getIcon("A", 1);

    if (icon != null)
      jframe.setIconImage(icon.getImage());
  }

  /**
   * Modal error dialog with an OK button, plus a Details button when detail text exists. The
   * caller must call show().
   */
  public static class MessageBox extends WmDialog {
    JPanel _detailsPanel;
    String _details;

    public MessageBox(
      Frame owner,
      String title,
      String message,
      String details) {
      super(owner, title, true);
      _details = details;

      Container container = getContentPane();
      container.setLayout(new BorderLayout());

      JPanel top = new JPanel();
      top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

      ColumnLayout _2col = new ColumnLayout(0, 2);
      JPanel messagePanel = new JPanel(_2col);
      // The first column holds the icon and the second the wrapped message.
      _2col.setColumnWidths(new int[] { 40, 120 });
      ImageIcon icon =
        ResourceManager.getIcon("20x20/Caution.gif", 0);
      if (icon != null) {
        messagePanel.add(new JLabel(icon));
      } else
        messagePanel.add(
          new JLabel(BerkeleyUtil.msg("guiutil.exclamation")));

      JTextArea label = new JTextArea(message);
      label.setWrapStyleWord(true);
      label.setLineWrap(true);
      label.setEditable(false);
      // Copies a label's background so the read-only text area looks like a plain label.
      label.setBackground(new JLabel().getBackground());
      label.setColumns(20);
      label.setForeground(Color.black);
      label.setFont(label.getFont().deriveFont(Font.BOLD));
      label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      messagePanel.add(label);

      top.add(messagePanel);

      JPanel buttonPanel = new JPanel();
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      buttonPanel.setPreferredSize(new Dimension(300, 60));
      JButton button = new JButton(BerkeleyUtil.msg("guiutil.ok"));
      button.setMnemonic(BerkeleyUtil.getInt("guiutil.ok.mnemonic"));
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dispose();
        }
      });
      buttonPanel.add(button);

      // No Details button is shown for null or empty details.
      if (_details != null && _details.length() > 0) {
        button = new JButton(BerkeleyUtil.msg("guiutil.details"));
        button.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            ScrollTextDialog msgBox =
              new ScrollTextDialog(
                MessageBox.this,
                BerkeleyUtil.msg("guiutil.errorDetails"),
                _details);

            msgBox.show();
          }
        });
        buttonPanel.add(button);
      }

      top.add(buttonPanel);

      container.add(top, BorderLayout.NORTH);
      pack();

      // With no owner, the dialog is centered on the screen instead.
      if (owner != null) {
        setLocationRelativeTo(owner);
      } else {
        GuiUtil.centerWindow(this);
      }
    }
  }

  /**
   * Delay the message box until the event queue is ready.
   * This runs the message box in the event dispatch thread.
   */
  public static class DelayedMessageBox implements Runnable, ActionListener {
    Frame _owner;
    String _title;
    String _message;
    String _details;

    public DelayedMessageBox(
      Frame owner,
      String title,
      String message,
      String details) {
      _owner = owner;
      _title = title;
      _message = message;
      _details = details;

      EventQueue.invokeLater(this);
    }

    public void actionPerformed(ActionEvent event) {
      MessageBox mb = new MessageBox(_owner, _title, _message, _details);
      mb.show();
    }

    /**
     * Runs on the event thread. It beeps, then waits one more timer tick before opening the modal
     * box, so the current event (such as a drop) can finish first.
     */
    public void run() {
      Toolkit.getDefaultToolkit().beep();
      Timer timer = new Timer(1, this);
      timer.setRepeats(false); // Specify the Timer to fire only once
      timer.start();
    }
  }

  /**
   * Modal dialog showing long text, such as a stack trace, in a scrollable 20x60 area.
   */
  public static class ScrollTextDialog extends WmDialog {
    public ScrollTextDialog(Dialog owner, String title, String text) {
      super(owner);
      setTitle(title);
      setModal(true);
      Container container = getContentPane();
      container.setLayout(new BorderLayout());

      JTextArea tarea = new JTextArea(text, 20, 60);
      JScrollPane scroll = new JScrollPane(tarea);
      container.add(scroll, BorderLayout.CENTER);

      JButton ok = new JButton(BerkeleyUtil.msg("guiutil.ok"));
      ok.setMnemonic(BerkeleyUtil.getInt("guiutil.ok.mnemonic"));
      ok.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          dispose();
        }
      });
      JPanel buttonPanel = new JPanel();
      buttonPanel.add(ok);
      container.add(buttonPanel, BorderLayout.SOUTH);

      pack();
      setLocationRelativeTo(owner);
    }
  }

  /**
   * Center a window on the screen.
   */
  public static void centerWindow(Window window) {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = window.getSize();

    // Clamp to the screen size so an oversized window is placed at 0 instead of a negative
    // coordinate.
    if (frameSize.height > screenSize.height)
      frameSize.height = screenSize.height;

    if (frameSize.width > screenSize.width)
      frameSize.width = screenSize.width;

    window.setLocation(
      (screenSize.width - frameSize.width) / 2,
      (screenSize.height - frameSize.height) / 2);
  }

  public static void addRowSpacingToTree(JTree tree) {
    tree.setRowHeight(tree.getRowHeight() + 1);
  }

  public static void setupAlierKindOfSplitPane(JSplitPane splitPane) {
    splitPane.setContinuousLayout(true);
    splitPane.setOneTouchExpandable(true);
    splitPane.setDividerSize(5);
  }

  /**
   * Find the center of a component's bounding box,
   * in screen coordinates.
   */
  public static Point getCenterOfComponent(Component c) {
    // getBounds is relative to the parent, so the center is converted using the parent's
    // coordinate space.
    Rectangle bounds = c.getBounds();
    Point loc =
      new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
    Component parent = c.getParent();

    if (parent != null) {
      SwingUtilities.convertPointToScreen(loc, parent);
    }
    return loc;
  }

  /**
   * Move a component so that it is centered over a point.
   * The supplied point is modified.
   */
  public static void moveComponentOverPoint(Point center, Component c) {
    Point loc = center;
    Dimension dim = c.getPreferredSize();

    // Falls back to the actual size when no preferred width is reported.
    if (dim.width == 0)
      dim = c.getSize();

    // The point passed in is modified in place. Example: center (100,100) with size 40x20 becomes
    // (80,90).
    loc.x -= dim.width / 2;
    loc.y -= dim.height / 2;

    c.setLocation(loc);
  }

  /**
   * Move one component over another one.
   */
  public static void centerComponentOverParent(
    Component target,
    Component parent) {
    Point center = getCenterOfComponent(parent);
    moveComponentOverPoint(center, target);
  }

  public static void drawCurvedLine(
    Graphics g,
    int x1,
    int y1,
    int x2,
    int y2,
    boolean drawArrow) {
    Graphics2D g2 = (Graphics2D) g;
    // Equal x values divide by zero. Float division then gives infinity or NaN, not an exception.
    float slope = (float) (y2 - y1) / (x2 - x1);
    float ctrlLen1 = 0.66f;
    float ctrlLen2 = 0.33f;
    // For steep downward lines, the control points lie at the ends, which gives a different bend.
    if (slope > 3) {
      ctrlLen1 = 1.0f;
      ctrlLen2 = 0.f;
    }
    float ctrlx1 = x1 + (x2 - x1) * ctrlLen1;
    float ctrlx2 = x1 + (x2 - x1) * ctrlLen2;
    // Control points keep the start and end heights, so the curve leaves and enters horizontally.
    float ctrly1 = y1;
    float ctrly2 = y2;
    GeneralPath arrow = new GeneralPath();
    arrow.append(
      new CubicCurve2D.Float(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2),
      false);

    if (drawArrow) {
      // Arrow head at the end point
      arrow.lineTo(x2 - 6, y2 - 4);
      arrow.moveTo(x2, y2);
      arrow.lineTo(x2 - 6, y2 + 4);
    }

    // The antialiasing hint is saved and restored so the caller's Graphics state is left
    // unchanged.
    Object oldHint =
      g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

    g2.setRenderingHint(
      RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON);

    g2.draw(arrow);
    g2.setRenderingHint(
      RenderingHints.KEY_ANTIALIASING,
      oldHint);
  }

  /**
   * A hack flag to discover whether the drag and drop of
   * AWT data flavors work.
   */
  public static boolean dragAndDropFails() {
    // The result is computed once and cached. Unsynchronized callers may compute it twice, with
    // the same result.
    if (_dragAndDropTested)
      return _dragAndDropFails;

    String currentVersion = System.getProperty("java.version");
    String platform = System.getProperty("os.name").toLowerCase();

    if (((platform.indexOf("sun") >= 0)
      && (currentVersion.equals("1.2.2")
        || currentVersion.equals("1.2.1")
        || currentVersion.equals("1.2")))
      || ((platform.indexOf("hp") >= 0)
        && (currentVersion.startsWith("1.2.2")
          || currentVersion.equals("1.2.1")
          || currentVersion.equals("1.2")))) {
      _dragAndDropFails = true; // disabled on old Java 1.2 runtimes on Sun and HP platforms
    } else
      _dragAndDropFails = false;

    _dragAndDropTested = true;
    return _dragAndDropFails;
  }

  public static void expandAllTopLevelPaths(JTree aTree) {
    List topLevelPaths = getTopLevelPaths(aTree);
    expandAllTopLevelPaths(topLevelPaths, aTree);
  }

  /**
   * Despite the name, this returns the path for every visible row, not only the roots.
   */
  public static List getTopLevelPaths(JTree aTree) {
    List topLevelPaths = new ArrayList();
    int rowCount = aTree.getRowCount();
    for (int row = 0; row < rowCount; row++) {
      TreePath path = aTree.getPathForRow(row);
      topLevelPaths.add(path);
    }
    return topLevelPaths;
  }

  /**
   * Expands each path in the order collected. Expanding adds rows, but the list was gathered
   * beforehand, so newly shown children are not expanded.
   */
  private static void expandAllTopLevelPaths(List topLevelPaths, JTree aTree) {
    for (Iterator iterator = topLevelPaths.iterator(); iterator.hasNext();
    ) {
      TreePath topLevelPath = (TreePath) iterator.next();
      aTree.expandPath(topLevelPath);
    }
  }
}
