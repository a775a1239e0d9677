/*
 * Builds modal Swing dialogs: a body component over a centered row of equally sized buttons, plus
 * static helpers for confirmations, yes/no questions, warnings, errors and scrolling detail text.
 * Each button's action command is its index; a click stores it, hides and disposes the window, and
 * the blocking showDialog returns it, while closing the window reports the Cancel index. Helpers
 * follow one order: construct (which builds the buttons), set body and default button, set first
 * focus, showDialog, then cleanup. showDialog mixes packed and requested sizes and caps them by
 * screen and owner before showing.
 */
package com.talrero.caffeine.dialog;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.help.CaffeineHelpFormatter;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.NonStringResourceBundle;
import com.talrero.caffeine.text.CaffeineTextArea;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.FormattedException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.Collator;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Dialog is reusable dialog window that functions a lot like a JOptionPane, but
 * offers better support for error windows and other text-heavy dialogs. Buttons
 * are equally sized, and text body can have a variable width and height and
 * will scroll when necessary. Text can also be wrapped or not depending on
 * whether it shows exception text or other message types.
 */
public class Dialog extends BaseDialog implements ActionListener {

  /**
   * Preferred widths in pixels for confirmation, error and error-detail dialogs, read once from
   * the locale resources by the static block below.
   */
  public static int CONFIRMATION_WIDTH;
  public static int ERROR_WIDTH;
  public static int ERRORDETAIL_WIDTH;

  static {
    try {
      ResourceBundle uiLocaleElements = I18NUtil.getUiLocaleElements();
      CONFIRMATION_WIDTH = (Integer)uiLocaleElements.getObject(NonStringResourceBundle.KEY_CONFIRMATION_DIALOG_WIDTH);
      ERROR_WIDTH = (Integer)uiLocaleElements.getObject(NonStringResourceBundle.KEY_ERROR_DIALOG_WIDTH);
      ERRORDETAIL_WIDTH = (Integer)uiLocaleElements.getObject(NonStringResourceBundle.KEY_ERROR_DETAILS_DIALOG_WIDTH);
    } catch (MissingResourceException mre) {
      // If the handler returns, any width not yet assigned keeps its default 0, which showDialog
      // treats as PACKED_WIDTH and so packs that width.
      CaffeineUtils.handleMissingResourceException(mre);
    }
  };

  public static final String STRING_OK = CaffeineStrings.BUTTON_OK;
  public static final String STRING_CANCEL = CaffeineStrings.BUTTON_CANCEL;
  public static final String STRING_HELP = CaffeineStrings.BUTTON_HELP;
  public static final String STRING_YES = CaffeineStrings.BUTTON_YES;
  public static final String STRING_NO = CaffeineStrings.BUTTON_NO;
  public static final String STRING_DETAILS = CaffeineStrings.BUTTON_DETAILS;

  /**
   * Keys looked up with UIManager.getIcon to get the look-and-feel's option pane icon shown beside
   * the message.
   */
  public static final String ICON_QUESTION = "OptionPane.questionIcon";
  public static final String ICON_WARNING = "OptionPane.warningIcon";
  public static final String ICON_INFO = "OptionPane.informationIcon";
  public static final String ICON_ERROR = "OptionPane.errorIcon";

  /**
   * A button's position in its array becomes its index, which is what showDialog and the show
   * helpers return.
   */
  public static String[] DEFAULT_BUTTONS = { STRING_OK, STRING_CANCEL };
  public static String[] OK_BUTTONS = { STRING_OK };
  /**
   * Details sits at index 1, matching BUTTON_DETAIL, so showMessage can tell a Details click from
   * OK.
   */
  public static String[] ERROR_BUTTONS = { STRING_OK, STRING_DETAILS };
  private static String[] YESNOCANCEL_BUTTONS = { STRING_YES, STRING_NO, STRING_CANCEL };
  public static String[] YESNO_BUTTONS = { STRING_YES, STRING_NO };

  // Default index of creation-time button
  public static final int BUTTON_OK = 0;
  public static final int BUTTON_CANCEL = 1;

  // Default index of user buttons
  public static final int BUTTON_DETAIL = 1;
  
  // Default index of yes/no buttons
  public final static int BUTTON_YES = 0;
  public final static int BUTTON_NO = 1;
  public final static int BUTTON_YN_CANCEL = 2;

  // Width/height value meaning "use the packed size"
  public static final int PACKED_WIDTH = 0;
  public static final int PACKED_HEIGHT = 0;

  /**
   * Index of the last clicked button; starts at BUTTON_CANCEL so a dialog hidden without a click
   * or close still reports that index.
   */
  int gButtonClicked = BUTTON_CANCEL;
  /**
   * Buttons in creation order, so a button's position here equals the index in its action command;
   * a help button added later is appended.
   */
  private Vector gButtons = new Vector();
  /**
   * Set only by the window-closing handler; lets callers tell a close from a click that returned
   * the same index.
   */
  private boolean gWindowClosed = false;
  public JComponent gFirstFocus; // when dialog comes up

  /**
   * Help target used when no help topic is set; a non-null helpTopic takes precedence in
   * showHelpFile.
   */
  private String gHelpString;
  JButton gHelpButton;
  /**
   * When set, the help button runs this action instead of opening a help page.
   */
  private Action gAlternateHelpAction = null;
  private JPanel gButtonPanel;
  private JComponent gBody;
  private WindowAdapter gWindowAdapter;
  private String helpTopic;
  /**
   * Shared by every dialog to turn a help topic into a URL string; must be set before showHelpFile
   * runs with a topic.
   */
  public static CaffeineHelpFormatter helpFormatter;

	public static void setHelpFormatter(CaffeineHelpFormatter helpFormatter) {
  	Dialog.helpFormatter = helpFormatter;
  }

  public static boolean showConfirmationDialog(String title, String message) {
    int buttonPressed = showMessage(null, title, message, null, ICON_QUESTION,
        CONFIRMATION_WIDTH, DEFAULT_BUTTONS);
    // Only the OK button (index 0) counts as confirmation; Cancel or closing the window gives
    // false.
    return buttonPressed == BUTTON_OK;
  }

  public static int showYesNoCancelDialog(String title, String question) {
		 // Returns 0 for Yes, 1 for No, 2 for Cancel; closing the window also returns 2, the
		 // Cancel button's position.
		 return showMessage(null, title, question, null, ICON_QUESTION, CONFIRMATION_WIDTH, YESNOCANCEL_BUTTONS);
	}

  public static int showYesNoDialog(String title, String question) {
    // Closing the window returns BUTTON_CANCEL (1) because no button is labeled Cancel, the same
    // value as BUTTON_NO.
    return showMessage(null, title, question, null, ICON_QUESTION, CONFIRMATION_WIDTH, YESNO_BUTTONS);
  }
  public static int showYesNoDialog(String title, String question, String ICON_CONSTANT) {
    return showMessage(null, title, question, null, ICON_CONSTANT, CONFIRMATION_WIDTH, YESNO_BUTTONS);
  }
  public static int showYesNoDialog(String title, String question, String ICON_CONSTANT, String[] buttonNames) {
    // Caller-supplied labels replace Yes/No; the result is the index of the clicked label in
    // buttonNames.
    return showMessage(null, title, question, null, ICON_CONSTANT, CONFIRMATION_WIDTH, buttonNames);
  }
  public static void showInformationDialog(String title, String message) {
    showMessage(null, title, message, null, ICON_INFO, CONFIRMATION_WIDTH, OK_BUTTONS);
  }

  /** Show an error for a given exception and its details. */
  public static void showError(Window parent, String title, FormattedException x) {
    // With non-null details the buttons default to OK and Details, so the user can open the detail
    // text in a second window.
    showMessage(parent, title, x.getMessage(), x.getDetails(), ICON_ERROR, ERROR_WIDTH);
  }

  public static void showError(JFrame container, String title, String problem, String reason) {
    // Builds the text as problem, a blank line, then reason.
    StringBuffer msgBuffer = new StringBuffer(problem);
    msgBuffer.append(CaffeineStrings.LINE_SEPARATOR);
    msgBuffer.append(CaffeineStrings.LINE_SEPARATOR);
    msgBuffer.append(reason.toString());
    showMessage(container, title, msgBuffer.toString(), null, ICON_ERROR, ERROR_WIDTH);
  }

  public static int showMessage(Window parent, String title, String msg, String details, String icon, int width) {
    // Passing null buttons lets the full overload choose OK alone or OK/Details depending on
    // whether details is null.
    return showMessage(parent, title, msg, details, icon, width, null);
  }

  public static int showMessage(Window parent, String title, String msg, String details, String icon, int width, String[] buttonNames) {
  	// -1 keeps the first button as default, as set when the buttons are built.
  	return showMessage(parent, title, msg, details, icon, width, buttonNames, false, -1);
  }
  public static int showMessage(Window parent, String title, String msg, String details, String icon, int width, String[] buttonNames, 
      boolean detailsAreLineWrapped, int defaultButton) {

    JFrame frameParent = null;
    Dialog dialogParent = null;

    if (buttonNames == null) {
      buttonNames = details != null ? ERROR_BUTTONS : OK_BUTTONS;
    }

    Dialog dialog = null;
    // A JFrame or one of these Dialogs is used as owner directly, so a message raised from a
    // Dialog stays over it; null and any other window fall back to the application's dialog parent
    // frame.
    if (parent == null) {
      frameParent = ApplicationMediator.getInstance().getParentForDialog();
      dialog = new Dialog(frameParent, title, true, buttonNames, null);
    } else if (parent instanceof JFrame) {
      frameParent = (JFrame)parent;
      dialog = new Dialog(frameParent, title, true, buttonNames, null);
    } else if (parent instanceof Dialog) {
      dialogParent = (Dialog)parent;
      dialog = new Dialog(dialogParent, title, true, buttonNames, null);
    } else {
      frameParent = ApplicationMediator.getInstance().getParentForDialog();
      dialog = new Dialog(frameParent, title, true, buttonNames, null);
    }

    // Create the usual message panel
    dialog.setBody(createMessageBody(msg, icon));
    if (defaultButton != -1) {
    	dialog.setDefaultButton(defaultButton);
    }
    
    // Focus starts on whichever button is now the default, so Enter and initial focus agree.
    dialog.setFirstFocus(dialog.getRootPane().getDefaultButton());
    // Blocks until the modal dialog is hidden; PACKED_HEIGHT lets the height follow the wrapped
    // text at the given width.
    int result = dialog.showDialog(width, PACKED_HEIGHT);

    // And show a scrolled second if detail was requested
    if (result == BUTTON_DETAIL && details != null && !dialog.gWindowClosed) {
    	// Closing an OK/Details dialog also reports index 1, so the gWindowClosed check keeps a
    	// close from opening details. The detail window is sized from ERRORDETAIL_WIDTH: for 600
    	// it is 480 wide and 300 high.
    	showMessageWithScrollbar(null, title, details, ERRORDETAIL_WIDTH - (ERRORDETAIL_WIDTH / 5), ERRORDETAIL_WIDTH / 2, icon, detailsAreLineWrapped);
    }

    // Releases listeners and references once the result, and any detail window, is done.
    dialog.cleanup();
    return result;
  }

  /**
   * Dialog with Cancel/OK in which the center of the dialog has some custom
   * content.
   */
  public static int showOkCancelMessage(JFrame parent, String title, String msg, String icon, JComponent body) {
    // A null parent falls back to the application's dialog parent frame.
    if (parent == null) {
      parent = ApplicationMediator.getInstance().getParentForDialog();
    }

    // The constructor already installs body through setBody; addMessageBody then moves it, since a
    // Swing component has one parent, into a new center panel under the message.
    Dialog dialog = new Dialog(parent, title, true, DEFAULT_BUTTONS, body);
    dialog.addMessageBody(msg, icon, body);
    
    // Cancel is made the default, so Enter and initial focus pick Cancel rather than OK.
    dialog.setDefaultButton(BUTTON_CANCEL);
    
    dialog.setFirstFocus(dialog.getRootPane().getDefaultButton());
    int result = dialog.showDialog(CONFIRMATION_WIDTH, PACKED_HEIGHT);
    dialog.cleanup();
    return result;
  }

  /** Add a centered body to this dialog. */
  private void addMessageBody(String msg, String icon, JComponent body) {
    // Puts the icon and message at the top and the caller's component below it, with the same
    // border as setBody.
    JPanel bodyPanel = new JPanel(new BorderLayout());
    bodyPanel.setBorder(new EmptyBorder(3, 3, 5, 3));

    JPanel north = createMessageBody(msg, icon);
    bodyPanel.add(north, BorderLayout.NORTH);
    bodyPanel.add(body, BorderLayout.CENTER);

    getContentPane().add(bodyPanel, BorderLayout.CENTER);
  }

  public static void showMessageWithScrollbar(JFrame parent, String title, String msg, int width, int height, String icon) {
  	showMessageWithScrollbar(parent, title, msg, width, height, icon, false);
  }

  public static void showMessageWithScrollbar(JFrame parent, String title, String msg, 
                                              int width, int height, String icon, boolean msgIsLineWrapped) {
    if (parent == null) {
      parent = ApplicationMediator.getInstance().getParentForDialog();
    }
    String[] buttonNames = OK_BUTTONS;
    JPanel messagePanel = new JPanel(new GridBagLayout());
    // The message goes in a label-styled text area; wrapping is off unless requested, so exception
    // text keeps its lines.
    JTextArea textArea = CaffeineUtils.createTextAreaAsLabel(msg);
    textArea.setLineWrap(msgIsLineWrapped);
    textArea.setTabSize(4);
    textArea.setBorder(new EmptyBorder(10, 10, 10, 10));

    GridBagConstraints gbc = new GridBagConstraints();
    // Column 0 holds the icon at its own size, anchored top-left, with no horizontal weight.
    JLabel image = new JLabel(UIManager.getIcon(icon));
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(10, 10, 10, 0);
    gbc.weightx = 0.0;
    ((GridBagLayout)messagePanel.getLayout()).setConstraints(image, gbc);
    messagePanel.add(image);

    // Column 1 takes all extra width and height so the text grows with the window.
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(10, 10, 10, 10);
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;

    ((GridBagLayout)messagePanel.getLayout()).setConstraints(
        ((CaffeineTextArea)textArea).getComponentForLayout(), gbc);
    // The component from getComponentForLayout, not the text area itself, is laid out; this needs
    // createTextAreaAsLabel to return a CaffeineTextArea, or the cast throws ClassCastException.
    messagePanel.add(((CaffeineTextArea)textArea).getComponentForLayout());
    // Fixes the panel's preferred size to the requested width and height.
    messagePanel.setPreferredSize(new Dimension(width, height));

    Dialog dialog = new Dialog(parent, title, true, buttonNames, messagePanel);

    dialog.setFirstFocus(dialog.getRootPane().getDefaultButton());
    // Both dimensions are given, so showDialog packs only if one of them is 0; the screen and
    // owner caps still apply.
    dialog.showDialog(width, height);
    dialog.cleanup();

  }

  public static void showWarningDialog(String aTitle, String aWarning) {
    showMessage(null, aTitle, aWarning, null, ICON_WARNING, CONFIRMATION_WIDTH, OK_BUTTONS);
  }

  public Dialog(JFrame parent, String title, boolean modal, String[] buttonNames, JComponent body) {
    // A null parent is replaced inside the super call, since nothing may run before the superclass
    // constructor.
    super(parent != null ? parent : ApplicationMediator.getInstance().getParentForDialog(), title, modal);
    init(buttonNames, body);
  }

  public Dialog(java.awt.Dialog parent, String title, boolean modal, String[] buttonNames, JComponent body) {
    super(parent, title, modal);
    init(buttonNames, body);
  }

  /**
   * Shared by both constructors: null buttons become OK/Cancel, the body goes in the center and
   * the buttons at the bottom. The window listener turns closing into a Cancel result and moves
   * focus on activation.
   */
  protected void init(String[] buttonNames, JComponent body) {
    if (buttonNames == null) {
      buttonNames = DEFAULT_BUTTONS;
    }
    getContentPane().setLayout(new BorderLayout());
    setResizable(true);
    gWindowAdapter = new DialogWindowAdapter();
    addWindowListener(gWindowAdapter);

    if (body != null) {
      setBody(body);
    }

    getContentPane().add(createButtonPanel(buttonNames), BorderLayout.SOUTH);
  }

  /** Set the body component of this dialog. */
  public void setBody(JComponent body) {
    // Kept for getBody; the body itself sits inside a padded panel in the content pane's center.
    gBody = body;
    JPanel bodyPanel = new JPanel(new BorderLayout());
    bodyPanel.setBorder(new EmptyBorder(3, 3, 5, 3));
    bodyPanel.add(body, BorderLayout.CENTER);
    getContentPane().add(bodyPanel, BorderLayout.CENTER);
  }

  public JComponent getBody() {
    return gBody;
  }

 /**  Set field to receive focus first
  * @param firstFocus  call if you have a  specific component you want focus set on
  */
  public void setFirstFocus(JComponent firstFocus) {
    // Stored for setFocusJComponent, and also made the initial component of the focus policy.
    gFirstFocus = firstFocus;
    setFocusTraversalPolicy(new MyLayoutFocusTraversalPolicy(gFirstFocus));
  }

  /**
   * Focus policy that keeps layout order but starts at the given component when the window first
   * gets focus.
   */
  private static class MyLayoutFocusTraversalPolicy extends LayoutFocusTraversalPolicy {

    private final JComponent component;

    public MyLayoutFocusTraversalPolicy(JComponent component) {
      this.component = component;
    }

    public Component getInitialComponent(Window window) {
      return component;
    }
  }

  /**
   * Builds one row of buttons whose action commands are their indexes, making the first one the
   * default and first focus. A button labeled STRING_HELP also becomes the help button, which
   * actionPerformed routes to help instead of closing the dialog.
   */
  JComponent createButtonPanel(String[] buttonNames) {
    // grid panel so buttons are equal in size
    JPanel buttonSubPanel = new JPanel(new GridLayout(1, buttonNames.length, 5, 0));
    buttonSubPanel.getLayout();
    JButton button;
    for (int i = 0; i < buttonNames.length; i++) {
      button = new JButton(buttonNames[i]);
      if (CaffeineStrings.equals(buttonNames[i], STRING_HELP)) {
        gHelpButton = button;
      }
      button.addActionListener(this);
      // This index string is what buttonClicked parses into the result.
      button.setActionCommand(Integer.toString(i));

      if (i == BUTTON_OK) {
        getRootPane().setDefaultButton(button);
        setFirstFocus(button);
      }

      buttonSubPanel.add(button);
      gButtons.addElement(button);
    }
    // Wrapping the grid in a centered FlowLayout keeps the buttons at preferred size instead of
    // stretching across the bottom edge.
    gButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
    gButtonPanel.add(buttonSubPanel);
    return gButtonPanel;
  }

  /**
   * Each help setter adds a Help button if there is none yet.
   */
  public void setHelpString(String helpFile) {
    gHelpString = helpFile;
    setupHelpButton();
  }

  public void setHelpTopic(String helpTopic) {
    this.helpTopic = helpTopic;
    setupHelpButton();
  }

  /**
   * The added button goes in the outer flow panel after the grid, so it is not sized with the
   * others; its action command is not a number, so only the help branch of actionPerformed handles
   * it. Needs gButtonPanel, so call before cleanup.
   */
  private void setupHelpButton() {
    if (gHelpButton == null) {
      gHelpButton = new JButton(STRING_HELP);
      gHelpButton.addActionListener(this);
      gHelpButton.setActionCommand(STRING_HELP);
      gButtonPanel.add(gHelpButton);
      gButtons.add(gHelpButton);
    }
  }

  public void setAlternateHelp(Action alternateHelp) {
    gAlternateHelpAction = alternateHelp;
  }

  public void setDefaultButton(int index) {
    // The index counts buttons in creation order; one outside the list makes Vector.elementAt
    // throw.
    getRootPane().setDefaultButton((JButton)gButtons.elementAt(index));
  }

  public JButton getDefaultButton() {
    return getRootPane().getDefaultButton();
  }

  /**
   * Enables or disables every button whose label the locale's collator rates equal to buttonName,
   * not only the first.
   */
  public void setEnabled(String buttonName, boolean value) {
    // gButtons is null after cleanup, so the call then does nothing.
    if (gButtons == null) {
      return;
    }

    for (int i = 0; i < gButtons.size(); i++) {
      JButton button = (JButton)gButtons.elementAt(i);
      Collator coll = Collator.getInstance();
      if (coll.compare(button.getText(), buttonName) == 0) {
        button.setEnabled(value);
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source instanceof JButton) {
      // The help button is handled before buttonClicked so it never closes the dialog.
      if (source == gHelpButton) {
        if (gAlternateHelpAction == null) {
          showHelpFile();
        } else {
          gAlternateHelpAction.actionPerformed(e);
        }
        return;
      }
      buttonClicked(((JButton)source).getActionCommand());
    } else if (source instanceof JTextField) {
      // do not close the dialog if the textfield is contained by a combobox.
      if (((Component)source).getParent() instanceof JComboBox) {
        return;
      }
      // Enter in a text field clicks the default button; the root pane is null once dispose has
      // run.
      if (getRootPane() == null) {
        return;
      }
      JButton button = getRootPane().getDefaultButton();
      if (button != null) {
        button.doClick(); // notify dialog
      }
    }
  }

  public void buttonClicked(String actionName) {
    try {
      // The index from the action command becomes the result; the modal setVisible in showDialog
      // returns once the dialog is hidden here.
      gButtonClicked = Integer.parseInt(actionName);
    } catch (NumberFormatException e) {
      return; // impossible--our buttons only send numbers
    }
    setVisible(false);
    dispose();
    return;
  }

  public boolean isWindowClosed() {
    return gWindowClosed;
  }

  /**
   * Drops listeners and references after the dialog has been shown; buttons lose this listener and
   * the list becomes null, so getButtonNamed and setDefaultButton cannot be used afterwards.
   */
  public void cleanup() {
    super.cleanup();
    if (gWindowAdapter != null) {
      removeWindowListener(gWindowAdapter);
      gWindowAdapter = null;
    }

    if (gBody != null) {
      gBody = null;
    }

    if (gButtonPanel != null) {
      gButtonPanel = null;
    }

    if (gButtons != null) {
      int buttonCount = gButtons.size();
      if (buttonCount > 0) {
        for (int i = 0; i < buttonCount; i++) {
          ((JButton)gButtons.get(i)).removeActionListener(this);
        }
      }
      gButtons.removeAllElements();
      gButtons = null;
    }

    if (gFirstFocus != null) {
      gFirstFocus = null;
    }
  }

  public void dispose() {
    // Make sure that for JComponents using Tool tip will get correctly destroyed
    setRootPane(null);

    // A synthetic MOUSE_EXITED at (0,0) with the current time is sent to this window before the
    // superclass releases it.
    long now = System.currentTimeMillis();
    MouseEvent event = new MouseEvent(this, MouseEvent.MOUSE_EXITED, now, 0, 0, 0, 0, false);
    dispatchEvent(event);
    super.dispose();
  }

  /**  Use the saved preferred size, or the packed size, to show the dialog
  *
  */
  public int showDialog() {
    // Prefers a size remembered by the base dialog; with none, both dimensions are packed.
    Dimension size = getSavedPreferredSize();
    if (size == null) {
      return showDialog(PACKED_WIDTH, PACKED_HEIGHT);
    } else {
      return showDialog(size.width, size.height);
    }
  }

  /**  Use the given preferred width and height to show dialog. The size is
  *    reduced to fit the screen if it is greater than the available
  *    screen size.
  *  @param width  preferred dialog width
  *  @param height preferred dialog height
  */
  public int showDialog(int width, int height) {
    // 0 in either dimension means use the packed size for that dimension.
    boolean widthSpecified = width != PACKED_WIDTH;
    boolean heightSpecified = height != PACKED_HEIGHT;
    Dimension size = new Dimension(width, height);

    // if a dimension is left to the packed size, pack to get a good size
    if (!widthSpecified || !heightSpecified) {
      pack();

      // use the preferred size but overrride either dimension if requested
      size = getSize();
      if (widthSpecified) {
        size.width = width;
      }

      if (heightSpecified) {
        size.height = height;
      }

      if (widthSpecified && !heightSpecified) {
        // if width was specified, but not height, we want to use the
        // packed height, but it is side effected by the width
        // so re-pack the dialog to have correct height for input width
        setSize(size);
        validate(); // recalculate the preferred size
        Dimension preferredSize = getPreferredSize();
        size.height = preferredSize.height;
      }
    }

    // If the content needs more width than chosen, the width grows to the preferred width but at
    // most 5/8 of the screen: on a 1600 pixel screen a preferred 1200 becomes 1000.
    Dimension preferredSize = getPreferredSize();
    if (preferredSize.width > size.width) {
      size.width = sizeWidthToScreen(preferredSize.width);
    }

    // Either dimension that exceeds the screen, or the owner window, is reset to 2/3 of the
    // screen: 1066 wide on a 1600 pixel screen.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Component parentFrame = getOwner();
    if (size.width > screenSize.width || (parentFrame != null && size.width > parentFrame.getSize().width)) {
      size.width = screenSize.width * 2 / 3;
    }

    if (size.height > screenSize.height || (parentFrame != null && size.height > parentFrame.getSize().height)) {
      size.height = screenSize.height * 2 / 3;
    }

    setSize(size);
    validate();
    // Centers over the parent, then blocks in setVisible until a click or close hides the dialog.
    setLocationRelativeTo(getParent());
    setVisible(true); // block until user makes choice
    // Holds the clicked index, or the Cancel index after a close.
    return gButtonClicked;
  }

  /** Modify a proposed width to conform to the screen constraints. */
  public static int sizeWidthToScreen(int proposedWidth) {
    // Caps the width at 5/8 of the screen width using integer division; smaller widths pass
    // through unchanged.
    int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
    int calculatedWidth = Math.min(proposedWidth, (screenWidth * 5) / 8);
    return calculatedWidth;
  }

  /**  Center dialog over its parent.
  */
  public void center() {
    setLocationRelativeTo(getParent());
  }

  /** Create a panel containing the icon and the message text. */
  public static JPanel createMessageBody(String msg, String icon) {
    // Same two-column layout as showMessageWithScrollbar, but the text area is added directly
    // rather than through getComponentForLayout.
    JPanel messagePanel = new JPanel(new GridBagLayout());
    JTextArea textArea = CaffeineUtils.createTextAreaAsLabel(msg);

    GridBagConstraints gbc = new GridBagConstraints();
    JLabel image = new JLabel(UIManager.getIcon(icon));
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(10, 10, 10, 0);
    gbc.weightx = 0.0;
    ((GridBagLayout)messagePanel.getLayout()).setConstraints(image, gbc);
    messagePanel.add(image);

    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(10, 10, 10, 10);
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;

    ((GridBagLayout)messagePanel.getLayout()).setConstraints(textArea, gbc);

    messagePanel.add(textArea);

    return messagePanel;
  }

  /**  After showDialog returns, caller calls to find out which button was clicked
  *  @return the button index of the button that was clicked (starting from 0).
  */
  public int getButtonClicked() {
    return gButtonClicked;
  }

  public void showHelpFile() {
    String helpURLString;
    // A help topic wins over the help string and is turned into a URL by the shared helpFormatter.
    if (helpTopic != null) {
      helpURLString = helpFormatter.getURLStringFor(helpTopic);
    } else {
      helpURLString = gHelpString;
    }

		// Either value is passed to the browser as is; a dialog with neither set passes null.
		ApplicationMediator.getInstance().showURLInBrowser(helpURLString);
	} 

  /**  Make the first specified component in the dialog request focus
  *    It should be called by users  only if they  want specific component
  *    to receive focus.
  */
  public void setFocusJComponent() {
    // Only requests focus when the chosen component does not already have it.
    if (gFirstFocus != null && !gFirstFocus.hasFocus()) {
      gFirstFocus.requestFocusInWindow();
    }
  }

  /**
   * Makes closing the window act like Cancel and restores the chosen focus each time the window is
   * activated.
   */
  private class DialogWindowAdapter extends WindowAdapter {

    public void windowClosing(WindowEvent e) {
      gWindowClosed = true;
      JButton cancelButton = getButtonNamed(STRING_CANCEL);
      // Uses the index of a button labeled Cancel; without one, BUTTON_CANCEL (1) is reported,
      // which for OK/Details is Details and for Yes/No is No.
      gButtonClicked = cancelButton != null ? gButtons.indexOf(cancelButton) : BUTTON_CANCEL;
      setVisible(false);
      dispose();
    }

    public void windowActivated(WindowEvent e) {
      // Deferred to the event queue so the focus request runs after the activation event has been
      // processed.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setFocusJComponent();
        }
      });
    }
  }

  public static void main(String[] args) {
    ApplicationMediator.create();

    try {
      final int TEST_SIMPLE = 0;
      final int TEST_OPTION_PANE = 2;
      final int TEST_ERROR = 3;
      final int TEST_SHOWRESULTS = 4;

      // Selects which manual test runs; 0 shows a plain OK/Cancel dialog and prints the returned
      // index.
      int testType = 0;

      switch (testType) {
      case TEST_SIMPLE: {
        Dialog dialog = new Dialog(ApplicationMediator.getInstance().getParentForDialog(), "Hello", true, DEFAULT_BUTTONS, null);
        System.out.println(dialog.showDialog());
        break;
      }

      case TEST_OPTION_PANE: {
        JOptionPane.showInputDialog("Hello");
        break;
      }

      case TEST_ERROR: {
        JOptionPane.showMessageDialog(null, "Could not do that.\n\nBecause I said so.", "JOptionPane Error",
                                      JOptionPane.ERROR_MESSAGE);

        showMessage(null, "Dialog Error", "Could not do that.\n\nBecause I said so.", "Details", ICON_ERROR, ERROR_WIDTH);
        break;
      }

      case TEST_SHOWRESULTS: {
        String[] buttons = { "Show", "Cancel" };
        System.out.println(showMessage(null, "Service Completed", "Service 'Random' has finished.\n\nDo you want to view the results?",
                                       null, ICON_INFO, 350, buttons));
        break;
      }

      }
    }

    catch (Exception e) {
      e.printStackTrace();

    }
  }

  public void setVisible(boolean b) {
    super.setVisible(b);

    // Restore an iconified owner so the dialog is not hidden with it
    Window owner = getOwner();
    if (owner != null && owner instanceof Frame) {
      if (((Frame)owner).getState() == Frame.ICONIFIED) {
        ((Frame)owner).setState(Frame.NORMAL);
      }
    }
  }

  public JButton getButtonNamed(String aString) {
    Enumeration buttons = gButtons.elements();
    while (buttons.hasMoreElements()) {
      JButton button = (JButton)buttons.nextElement();
      // Returns the first button whose label matches, or null if none does.
      if (CaffeineStrings.equals(button.getText(), aString)) {
        return button;
      }
    }
    return null;
  }

  public static Dialog getDialog(Component component) {
    // Starts at the parent, so a Dialog passed in is not returned itself; null means no enclosing
    // Dialog.
    Component parent = component.getParent();
    while (parent != null && !(parent instanceof Dialog)) {
      parent = parent.getParent();
    }
    return (Dialog)parent;
  }

  /**
   * Shows a modal OK/Cancel text input over showInFrame, which must be non-null, and returns the
   * pane so the caller can read its value after it closes.
   */
  public static JOptionPane showInputDialog(String message, String title, final JFrame showInFrame) {
    JOptionPane inputDialog = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
                                              JOptionPane.OK_CANCEL_OPTION, null, null, null);
    inputDialog.setWantsInput(true);
    inputDialog.setSelectionValues(null);
    inputDialog.setInitialSelectionValue(null);
    inputDialog.setComponentOrientation(showInFrame.getComponentOrientation());
    
    JDialog dialog = inputDialog.createDialog(showInFrame, title);
    // Puts focus in the input field before the dialog blocks in show().
    inputDialog.selectInitialValue();
    dialog.show();
    dialog.dispose();
    return inputDialog;
  }
}
