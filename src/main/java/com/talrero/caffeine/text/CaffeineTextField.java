/*
 * Swing text field with a right-click edit menu (cut, copy, paste and, if asked for, a large-text
 * dialog), undo and redo, and optional input validation. The constructor wires the listeners.
 * Caret moves, document edits, undo and redo all feed updateActionList, which turns the edit
 * actions on or off from the selection, the clipboard, whether the field is editable, and the undo
 * state. setText detaches the field's own listeners while it replaces the text, then clears the
 * undo history. A validation type creates a TextFieldValidator, which can also run on focus loss,
 * and numeric types install a validating document that reports bad characters back through
 * displayValidationError.
 */
package com.talrero.caffeine.text;

import com.talrero.berkeley.beans.JTreeTable;
import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.action.ActionKeys;
import com.talrero.caffeine.action.ActionList;
import com.talrero.caffeine.action.DefaultActionList;
import com.talrero.caffeine.action.UndoManager;
import com.talrero.caffeine.dialog.Dialog;
import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.DocumentValidationErrorListener;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.i18n.TextFieldValidator;
import com.talrero.caffeine.i18n.ValidatingNumericDocument;
import com.talrero.caffeine.i18n.ValidatorFocusAdapter;
import com.talrero.caffeine.menu.PopupMenuGestureRecognizer;
import com.talrero.caffeine.menu.PopupMenuInvoker;
import com.talrero.caffeine.menu.PopupMenuSpec;
import com.talrero.caffeine.pref.CaffeinePreferences;
import com.talrero.caffeine.table.StringListTable;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.utils.NonLocalizableConstants;
import com.wm.validator.Validatable;
import com.wm.validator.ValidatorFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;

/**
 * text field enhanced with popups, undo/cut/paste, and
 *         validation for numeric fields and general validators.
 */
public
class CaffeineTextField extends JTextField
        implements PopupMenuInvoker, ActionCoordinator.ActionHandler, DocumentListener, Validatable,
                   DocumentValidationErrorListener, CaretListener
{
    /**
     * Pixel height passed to showDialog for the large editor; the width comes from
     * Dialog.ERRORDETAIL_WIDTH.
     */
    private static final int TEXT_DIALOG_HEIGHT = 400;
    /**
     * Serves both as the name of the large-editor action and as the component name given to the
     * dialog that showTextDialog builds.
     */
    public static final String SHOW_LARGE_EDITOR = "ShowLargeArea";
    private static final String LARGE_EDITOR_TITLE = CaffeineStrings.LARGE_EDITOR_TITLE;
    private static final String USE_LARGE_EDITOR = CaffeineStrings.USE_LARGE_EDITOR;
    
    /**
     * Holds the large-editor and select-all actions; undo and redo are built with a null list and
     * reach the coordinator only through registerActions.
     */
    private DefaultActionList gActions = new DefaultActionList();

    /**
     * Read only by getPopupMenuSpec, which adds the large-editor item when this is true.
     */
    private boolean gShouldAllowLargeEditor = false;
    /**
     * Cleared on every setText, so text set from code never becomes an undoable step.
     */
    private com.talrero.caffeine.action.UndoManager gUndoManager = new com.talrero.caffeine.action.UndoManager(true);
    /**
     * Non-null only when the validation type is numeric; this field is registered as its error
     * listener.
     */
    private ValidatingNumericDocument gNumericValidationDoc;
    /**
     * Stays null unless validation is enabled and the caller asked to validate on focus loss.
     */
    private ValidatorFocusAdapter gValidatorFocusAdapter;
    /**
     * Null means validation is off: validateText then returns true and addNotify skips its focus
     * simulation.
     */
    private TextFieldValidator validator;

    /**
     * creates a text field
     */
    public
    CaffeineTextField()
    {
        // Unknown validation type means shouldEnableValidation returns false, so a plain field has
        // no validator.
        this(false, null, ValidatorFactory.VALIDATOR_TYPE_UNKNOWN, null, null, true);
    }

    /**
     * creates a text field with the given text
     */
    public
    CaffeineTextField(String text)
    {
        this(false, text, ValidatorFactory.VALIDATOR_TYPE_UNKNOWN, null, null, true);
    }

    /**
     * creates a text field, optionally offering the large editor
     */
    public
    CaffeineTextField(boolean shouldAllowLargeEditor)
    {
        this(shouldAllowLargeEditor, null, ValidatorFactory.VALIDATOR_TYPE_UNKNOWN, null, null, true);
    }


    /**
     * creates a text field with the given validation type
     */
    public
    CaffeineTextField(boolean shouldAllowLargeEditor, Integer validationType)
    {
        this(shouldAllowLargeEditor, null, validationType, null, null, true);
    }


    /**
     * creates a text field with optional large editor, initial text and validation
     */
    public
    CaffeineTextField(boolean shouldAllowLargeEditor,
                      String text,
                      Integer validationType, String displayName, String validationTypeString,
                      boolean validateOnFocusLoss)
    {
        gShouldAllowLargeEditor = shouldAllowLargeEditor;

        PopupMenuGestureRecognizer.addListenerTo(this);
        // Registers on the document that exists now; a document installed later by setDocument
        // does not get this listener from the constructor.
        getDocument().addDocumentListener(this);
        setHorizontalAlignment(LEFT);

        updateActionsOnCaretChange();
        // Null or empty text leaves the document as it is; otherwise setText runs and clears the
        // undo history.
        setTextIfNotNullAndNotEmptyString(text);
        initializeValidation(validationType, displayName, validationTypeString, validateOnFocusLoss);

        // Undo is attached after the initial text and after any numeric document swap.
        addUndoSupport();

        // Sets the starting enabled state of cut, copy, paste, undo, redo and select-all.
        updateActionList();
    }

    private
    void addUndoSupport()
    {
    
        gUndoManager.addUndo(this);
    }

    private
    void setTextIfNotNullAndNotEmptyString(String text)
    {
        if ((text != null) && (text.length() != 0)) {
            setText(text);
        }
    }

    private
    void updateActionsOnCaretChange()
    {
        addCaretListener(this);
    }

    public
    void caretUpdate(CaretEvent e)
    {
        // Moving the caret or changing the selection changes which of cut and copy apply, so the
        // actions are recomputed here.
        updateActionList();
    }

    private static
    boolean shouldEnableValidation(Integer validationType)
    {
        // Returns true only for a non-null type that is neither the unknown type nor the
        // not-validated type.
        boolean nullValidationType = validationType == null;
        boolean unknownValidationType = validationType == ValidatorFactory.VALIDATOR_TYPE_UNKNOWN;
        if (nullValidationType || unknownValidationType) {
            return false;
        }
    
        boolean shouldNotValidate = validationType == ValidatorFactory.VALIDATOR_TYPE_NOT_VALIDATED;
    
        if (shouldNotValidate) {
            return false;
        }
        return true;
    }

    private
    void initializeValidation(Integer validationType, String displayName, String validationTypeString, boolean validateOnFocusLoss)
    {
        gValidatorFocusAdapter = null;

        if (!shouldEnableValidation(validationType)) {
            return;  //no validation needed case
        }

        // Created even when focus-loss validation is off, because validateText and addNotify both
        // depend on it.
        validator = new TextFieldValidator(this, validationType, displayName, validationTypeString);

        if (validateOnFocusLoss) {
            gValidatorFocusAdapter = new ValidatorFocusAdapter(this);
            addFocusListener(gValidatorFocusAdapter);
        }

        initializeNumericValidation(validationType);
    }

    private
    void initializeNumericValidation(Integer validationType)
    {
        // Any exception from the factory or the locale lookup is printed; the field keeps its
        // plain document but still has its validator.
        try {
            ValidatorFactory aValidatorFactory = ValidatorFactory.getInstance();

            // numeric validators use a validating document
        
            if (aValidatorFactory.checkIfValidatorInstanceIsNumeric(validationType,
                            ApplicationMediator.getInstance().getLocale())) {
                gNumericValidationDoc = new ValidatingNumericDocument();
                // Goes through the setDocument override, which also turns off newline filtering on
                // the new document.
                setDocument(gNumericValidationDoc);

                // Rejected characters reach displayValidationError on this field.
                gNumericValidationDoc.addErrorListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds direct Ctrl+Z (undo) and Ctrl+Y (redo) handling for fields used as table cell editors.
     */
    public
    void enableKeyMapsForCellEditors()
    {
        addKeyListener(new KeyAdapter() {
            public
            void keyPressed(KeyEvent e)
            {
                // Key presses without Ctrl are ignored; other Ctrl combinations fall through
                // untouched.
                if ((e.getModifiers() & KeyEvent.CTRL_MASK) == 0) {
                    return;
                }

                if (e.getKeyCode() == KeyEvent.VK_Z) {
                    gUndoAction.actionPerformed();
                } else if (e.getKeyCode() == KeyEvent.VK_Y) {
                    gRedoAction.actionPerformed();
                }
            }
        });
    }           //end public void enableKeyMapsForCellEditors

    public
    void displayValidationError(String invalidChars)
    {
        // The rejected characters go into the message text, and the mediator shows the error.
        String reason =
                CaffeineStrings.formatError(CaffeineErrors.INVALID_CHARACTERS_ERROR, invalidChars);
        String problem = CaffeineStrings.PROBLEM_INVALID_NUMBER;
        FormattedException uie = new FormattedException(null, problem, reason);
        ApplicationMediator.getInstance().showErrorLater(uie);
    }

    /**
     * for layout components
     */
    public
    JComponent getComponentForLayout()
    {
        // Returns the field itself, whereas CaffeineTextArea returns a scroll pane for layout.
        return this;
    }

    /**
     * display large area editor on specified text.
     *
     * @param  isEditable  true iff changes to text allowed
     *
     * @return  new text
     */
    public static
    String showTextDialog(String title, String text, boolean isEditable)
    {
        JFrame parentFrame = ApplicationMediator.getInstance().getParentForDialog();
        String[] buttons = Dialog.DEFAULT_BUTTONS;
        // A read-only dialog offers only the OK buttons.
        if (!isEditable) {
            buttons = Dialog.OK_BUTTONS;
        }
        Dialog dialog = new Dialog(parentFrame, title, true, buttons, null);

        dialog.setName(SHOW_LARGE_EDITOR);
        CaffeineTextArea textArea = new CaffeineTextArea(text);
        JScrollPane textAreaSP = textArea.getComponentForLayout();
        // Width is fixed to the error-detail width while the text area keeps its own preferred
        // height.
        textAreaSP.setPreferredSize(new Dimension(Dialog.ERRORDETAIL_WIDTH, textAreaSP.getPreferredSize().height));
        dialog.setBody(textAreaSP);
        dialog.setFirstFocus(dialog.getRootPane().getDefaultButton());
        // Turns editing on or off across the whole scroll-pane tree, so read-only text cannot be
        // changed.
        CaffeineUtils.deepEnable(textAreaSP, isEditable);
        int buttonPressed = dialog.showDialog(Dialog.ERRORDETAIL_WIDTH, TEXT_DIALOG_HEIGHT);
        // Button index 1 counts as cancel and returns the original text unchanged; any other index
        // returns the edited text.
        if (buttonPressed == 1) {
            return text;
        }
        return textArea.getText();
    }

    public
    Object getValueToValidate()
    {
        return getText();
    }

    private
    void invokeLargeEditor()
    {
        // setText clears the undo history, so a change made in the large editor cannot be undone;
        // the caret goes to 0 so the start of the text is shown.
        String newText, oldText = getText();
        newText = showTextDialog(LARGE_EDITOR_TITLE, oldText, isEditable());
        setText(newText);
        setCaretPosition(0);
    }


    private ActionKeys showTextAreaAction = new ActionKeys(gActions, SHOW_LARGE_EDITOR) {
        public
        void actionPerformed(ActionEvent e)
        {
            invokeLargeEditor();
        }
    };

    public
    PopupMenuSpec getPopupMenuSpec()
    {
        // These entries use DefaultEditorKit action names, and updateActionList enables them by
        // those names.
        PopupMenuSpec menuSpec = PopupMenuGestureRecognizer.createMenuSpec();

        menuSpec.add(CaffeineStrings.EDIT_CUT, DefaultEditorKit.cutAction, Icons.ICON_CUT);
        menuSpec.add(CaffeineStrings.EDIT_COPY, DefaultEditorKit.copyAction, Icons.ICON_COPY);
        menuSpec.add(CaffeineStrings.EDIT_PASTE, DefaultEditorKit.pasteAction, Icons.ICON_PASTE);
        if (gShouldAllowLargeEditor) {
            menuSpec.addSeparator();
            menuSpec.add(USE_LARGE_EDITOR, showTextAreaAction);
        }

        return menuSpec;
    }

    public
    void preShowPopup(Point location)
    {
        // do nothing for this popup
    }

    public
    void postShowPopup()
    {
        // do nothing for this popup
    }

    public
    void registerActions(ActionCoordinator coordinator)
    {
        // Registers the field itself plus the undo and redo actions; unregisterActions must undo
        // exactly these three calls.
        coordinator.register(this, this, 0);
        coordinator.register(gUndoAction, this, 0);
        coordinator.register(gRedoAction, this, 0);
    }

    public
    void unregisterActions(ActionCoordinator coordinator)
    {
        coordinator.unregister(this, this, 0);
        coordinator.unregister(gUndoAction, this, 0);
        coordinator.unregister(gRedoAction, this, 0);
    }

    public
    void updateAllActionLists()
    {
        ActionCoordinator.updateAllActionLists(this);
    }

    public
    void updateActionList()
    {
        // Editor-kit actions are matched by their Action.NAME string.
        Action[] actions = getActions();
        boolean textIsSelected = getSelectionStart() != getSelectionEnd();
        boolean clipboardHasText = false;
        // do not throw exception to parent
        try {
            clipboardHasText =
                    (Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this) != null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        boolean editingIsAllowed = isEditable();

        for (int i = 0; i < actions.length; i++) {
            String actionName = (String) actions[i].getValue(Action.NAME);
            Action action = actions[i];

            if (DefaultEditorKit.copyAction.equals(actionName)) {
                action.setEnabled(textIsSelected);
            } else if (DefaultEditorKit.cutAction.equals(actionName)) {
                action.setEnabled(textIsSelected && editingIsAllowed);
            } else if (DefaultEditorKit.pasteAction.equals(actionName)) {
                action.setEnabled(clipboardHasText && editingIsAllowed);
            }
        }

        gUndoAction.setEnabled(gUndoManager.canUndo());
        gRedoAction.setEnabled(gUndoManager.canRedo());
        // from JTextComponent
        gEditSelectAllAction.setEnabled(getText() != null && getText().length() > 0);
        // The large editor stays enabled even on read-only fields, where it opens with only an OK
        // button.
        showTextAreaAction.setEnabled(true);
    }

    public
    void setEditable(boolean editable)
    {
        // The background follows the new state: the app's field colour when editable, the
        // look-and-feel inactive colour otherwise.
        super.setEditable(editable);

        if (isEditable()) {
            setBackground(NonLocalizableConstants.TEXTFIELD_BACKGROUND_COLOR);
        } else {
            setBackground(UIManager.getColor("TextField.inactiveBackground"));
        }
    }

    public
    void insertUpdate(DocumentEvent e)
    {
        updateActionList();
    }

    public
    void removeUpdate(DocumentEvent e)
    {
        updateActionList();
    }

    public
    void changedUpdate(DocumentEvent e)
    {
        updateActionList();
    }

    /**
     * Built with a null ActionList, so it is reachable only through registerActions or the
     * cell-editor key bindings.
     */
    private ActionKeys gUndoAction = new UndoAction(null, "ui-undo");
    class UndoAction extends ActionKeys
    {
        private UndoAction(ActionList list, String name)
        {
            super(list, name);
        }

        public
        void actionPerformed(ActionEvent e)
        {
            gUndoManager.undo();
            // Undo changes canUndo and canRedo, so the enabled states are refreshed.
            updateActionList();
        }
    }

    /**
     * Enabled in updateActionList only while the field has text.
     */
    protected ActionKeys gEditSelectAllAction =
                              new ActionKeys(gActions, DefaultEditorKit.selectAllAction) {
                                  public
                                  void actionPerformed(ActionEvent e)
                                  {
                                      selectAll();
                                  }
                              };
    private ActionKeys gRedoAction = new RedoAction(null, "ui-redo");
    class RedoAction extends ActionKeys
    {
        private RedoAction(ActionList list, String name)
        {
            super(list, name);
        }

        public
        void actionPerformed(ActionEvent e)
        {
            gUndoManager.redo();
            updateActionList();
        }
    }

    public
    void setText(String text)
    {
        // Detaching the listeners stops updateActionList from running on each insert and remove
        // during the replace; they are attached again afterwards.
        getDocument().removeDocumentListener(this); //Do not generate events for internal changes.
        removeCaretListener(this);

        super.setText(text);    // actually performs the set text logic

        addCaretListener(this);
        getDocument().addDocumentListener(this);

        gUndoManager.clear();
    }

    public
    void setDocument(Document doc)
    {
        // JTextField.setDocument marks the new document to filter out newlines, so the flag is
        // reset after every document change.
        super.setDocument(doc);
        ensureThatNewLinesArePreserved();
    }

    private
    void ensureThatNewLinesArePreserved()
    {
        // preserve crlf various definitions of end of line char
        String filterNewLinesKey = "filterNewlines";
        // Setting filterNewlines to false keeps line breaks, for example in multi-line text coming
        // back from the large editor.
        if (!getDocument().getProperty(filterNewLinesKey).equals(Boolean.FALSE)) {
            getDocument().putProperty(filterNewLinesKey, Boolean.FALSE);
        }
    }

    /** if any parent implements DocumentListener, deregister
     */
    public
    void removeParentDocumentListener()
    {
        // Walks up to the top ancestor and detaches each ancestor that listens to this field's
        // document.
        Container node = getParent();

        while (node != null) {
            if (node instanceof DocumentListener) {
                getDocument().removeDocumentListener((DocumentListener) node);
            }
            node = node.getParent();
        }
    }

    /** On Windows with validation enabled, dispatches focus events up the lightweight parent chain;
     *  skipped when the field is inside a StringListTable or JTreeTable.
     */
    public
    void addNotify()
    {
        super.addNotify();

        // Fields placed directly in these tables skip the focus simulation.
        if (getParent() instanceof StringListTable || getParent() instanceof JTreeTable) {
            return;
        }
        // Windows is detected by a substring match on os.name; a missing property counts as not
        // Windows.
        String osName = System.getProperty("os.name");
        boolean isWindowOS = false;
        if (osName != null) {
            isWindowOS = (osName.indexOf("Windows") != -1);
        }
        if (isWindowOS && isValidationEnabled()) {  //If this is windows OS, that way simulate a FocusEvent.

            // Sends a temporary FOCUS_GAINED event to each lightweight ancestor and stops at the
            // first heavyweight container.
            for (Container c = getParent(); c.isLightweight(); c = c.getParent()) {
                FocusEvent aFocusEvent = new FocusEvent(c, FocusEvent.FOCUS_GAINED, true);
                c.dispatchEvent(aFocusEvent);
            }
        }
    }

    private
    boolean isValidationEnabled()
    {
        return validator != null;
    }

    public static
    void main(String[] args)
    {
        // Stand-alone harness: initialises the application services and shows a field with buttons
        // that toggle its enabled and editable state.
        ApplicationMediator app = ApplicationMediator.create();
        app.setProductionBuild(false);
        app.processArgs(args);

        Icons.create();
        CaffeinePreferences.create();

        DefaultFrame frame = new DefaultFrame("CaffeineTextField tester");
        frame.getContentPane().setLayout(new BorderLayout());

        // Built with the large editor allowed, so the popup includes that item.
        final CaffeineTextField instance = new CaffeineTextField(true);
        instance.setText("Hello world");
        JButton getDataButton = new JButton("setDisabled");
        getDataButton.addActionListener(new ActionListener() {
            public
            void actionPerformed(ActionEvent e)
            {
                instance.setEnabled(false);
                instance.setEditable(false);
            }
        });

        JButton setDataButton = new JButton("setEnabled");
        setDataButton.addActionListener(new ActionListener() {
            public
            void actionPerformed(ActionEvent e)
            {
                instance.setEnabled(true);
                instance.setEditable(true);
            }
        });

        frame.getContentPane().add(instance.getComponentForLayout(), BorderLayout.CENTER);
        frame.getContentPane().add(getDataButton, BorderLayout.SOUTH);
        frame.getContentPane().add(setDataButton, BorderLayout.NORTH);

        frame.setSize(500, 500);
        frame.addAppCloser();
        frame.setVisible(true);
    }

    public
    boolean validateText()
    {
        // A field without a validator always passes.
        if (validator == null) {
            return true;
        }
        return validator.validateText();
    }

    public static
    void validateFocusedComponentIn(Component aContainingComponent)
    {
        // Can be null when no frame or dialog contains the component, and validate then does
        // nothing.
        Component focusedComponent = getFocusedComponentIn(aContainingComponent); //Get the component that gains the focus

        validate(focusedComponent); //Validate the lost focus component, if it is a CaffeineTextField
    }

    private static
    Component getFocusedComponentIn(Component aContainingComponent)
    {
        // A containing DefaultFrame is checked first; the Dialog lookup runs only when there is no
        // frame.
        if (DefaultFrame.getFrame(aContainingComponent) != null) {
            return DefaultFrame.getFrame(aContainingComponent).getFocusOwner();
        }
        if (Dialog.getDialog(aContainingComponent) != null) {
            return Dialog.getDialog(aContainingComponent).getFocusOwner();
        }
        return null;
    }

    private static
    void validate(Component focusedComponent)
    {
        // Skips null and any component that is not one of these fields.
        if (!(focusedComponent instanceof CaffeineTextField)) {
            return;
        }
        ((CaffeineTextField) focusedComponent).validateText();    //Validate the Lost Focus Component.
    }

}
