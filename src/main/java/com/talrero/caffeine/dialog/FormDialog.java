package com.talrero.caffeine.dialog;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.form.Form;
import com.talrero.caffeine.form.FormSchema;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.NonStringResourceBundle;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.wm.data.IData;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * A dialog that displays a dynamic Form. Optionally the dialog has Load
 * and Save buttons, which read the form values from a file and write
 * them to a file.
 *
 * The showModalForm methods create such a dialog for a FormSchema and
 * IData, run it modally and return the form data if OK was clicked.
 */
public class FormDialog extends Dialog implements ActionListener
{


    private static int INPUT_DIALOGWIDTH;

     private static final String STRING_SAVE =CaffeineStrings.BUTTON_SAVE;
    private static final String STRING_LOAD =CaffeineStrings.BUTTON_LOAD;
    /**
     * Labels appended after the default buttons; their positions must stay 2 and 3 to match
     * BUTTON_LOAD and BUTTON_SAVE.
     */
    static String[] LOADSAVE_BUTTONS = {STRING_LOAD, STRING_SAVE};
    /**
     * Order sets the button numbers: OK 0, Cancel 1, Load 2, Save 3.
     */
    private static String[] FILE_BUTTONS = { STRING_OK, STRING_CANCEL,
                                             STRING_LOAD, STRING_SAVE };

    private static final String KEY_INPUTFIELD = "inputfield";
    static
    {
        try
        {
            ResourceBundle uiLocaleElements = I18NUtil.getUiLocaleElements();
            // If the bundle entry is missing, INPUT_DIALOGWIDTH stays 0 after the handler runs.
            INPUT_DIALOGWIDTH = (
                    (Integer)uiLocaleElements.
                    getObject(
                            NonStringResourceBundle.KEY_DLGFORM_INPUT_WIDTH
                    )
            ).intValue();
        } catch (MissingResourceException mre)
        {
            CaffeineUtils.handleMissingResourceException(mre);
        }
    }

    /**
     * The button number for a SAVE button
     */
    final static int BUTTON_SAVE = 3;

    /**
     * The button number for a LOAD button
     */
    final static int BUTTON_LOAD = 2;
    /**
     * The dynamic form shown in this dialog.
     */
    Form gDynamicForm;

    /**
     * Load the buttons and the ViewPanel together in a single view
     * @see Dialog#Dialog(JFrame, String, boolean, String[], JComponent)
     */
    public FormDialog(JFrame parent, String title, boolean modal,
            String[] buttonLabels, Form v)
    {
        // The form's layout component is passed to the superclass before init stores the form, so
        // v must not be null.
        super(parent, title, modal, buttonLabels, v.getComponentForLayout());
        init(v);

    }

    public FormDialog(JFrame parent, String title, Form v, boolean saveLoad)
    {

        this(parent, title, true, saveLoad ?FILE_BUTTONS : DEFAULT_BUTTONS, v);
    }
    public FormDialog(JFrame parent, String title, boolean modal, Form v, boolean saveLoad)
    {

        this(parent, title, modal, saveLoad ? FILE_BUTTONS : DEFAULT_BUTTONS, v);
    }



    /**
     * @see Dialog#Dialog(Dialog, String, boolean, String[], JComponent)
     */
    public FormDialog(java.awt.Dialog parent, String title,
            Form v, boolean saveLoad)
    {
        this(parent, title, true, saveLoad ? FILE_BUTTONS : DEFAULT_BUTTONS, v);
    }

     /**
     * @see Dialog#Dialog(Dialog, String, boolean, String[], JComponent)
     */
    public FormDialog(java.awt.Dialog parent, String title, boolean modal,
            Form v, boolean saveLoad)
    {
        this(parent, title, modal, saveLoad ? FILE_BUTTONS : DEFAULT_BUTTONS, v);
    }

    /**
     * Load the buttons and the ViewPanel together in a single view
     * @see Dialog#Dialog(Dialog, String, boolean, String[], JComponent)
     */
    FormDialog(java.awt.Dialog parent, String title, boolean modal,
               String[] buttonLabels, Form v)
    {
        super(parent, title, modal,buttonLabels, v.getComponentForLayout() );
        init(v);
    }

    private void init(Form v)
    {
        this.gDynamicForm = v;
        // The dialog listens to the form, so form actions reach this dialog.
        gDynamicForm.addActionListener(this);
        setFirstFocus(gDynamicForm.getForm().getFirstFocusComponent());
    }

    /**
     * Handles the Load and Save buttons; any other numbered button is
     * passed on to the superclass. Non-numeric action names are ignored.
     * @param   actionName  A string representing the actionName of the
     *                      button.
     * @see Dialog#buttonClicked(String)
     * @see Form#addActionListener(ActionListener)
     */
     @Override
	public void buttonClicked(String actionName)
     {
         int button = -1;
         try
         {
             // Button actions arrive as their number in text form; other action names are ignored
             // here.
             button = Integer.parseInt(actionName);
         }
         catch (NumberFormatException nfe)
         {
             //do nothing
             return;
         }
         if (button == BUTTON_LOAD)
         {
              // A null result from the file read leaves the form unchanged.
              IData val = this.getValuesFromFile();
                             if(val != null) {
                                                 this.gDynamicForm.setData(val);
                                             }
         }
         else if (button == BUTTON_SAVE)
         {
              // Save writes the form data but leaves the dialog open.
              this.writeValuesToFile((IData) this.gDynamicForm.getData());

         }
         else
             super.buttonClicked(actionName);

     }

/**
     * A convenience method that creates a modal dialog  containing a dynamic form with the passed-in
     * parameters and executes it. It blocks until the button is clicked. If the dialog is cancelled
     * it returns null. If the dialog is OK'ed, it returns an IData object.
     *
     * @param parent the frame within which the dialog is located
     * @param title the title of the dialog
     * @param buttons the oktext, canceltext (the button titles)
     * @param width the width of the dialog
     * @param height the height of the dialog
     * @param formSchema The schema for the dynamic form to display
     * @param data The IData contents to load on the dialog.
     * @param scrollable whether the form view is scrollable
     *
     */
    public static IData showModalForm(JFrame parent, String title, String[] buttons,
                                      int width, int height,
                                      FormSchema formSchema,IData data, boolean scrollable)
    {
        return showModalForm(parent, title, buttons,
                              width, height, formSchema, data, false, scrollable, false);
    }

    /**
     * A convenience method that creates a modal dialog  containing a dynamic form with the passed-in
     * parameters and executes it. It blocks until the button is clicked. If the dialog is cancelled
     * it returns null. If the dialog is OK'ed, it returns an IData object.
     *
     * @param parent the frame within which the dialog is located
     * @param title the title of the dialog
     * @param buttons the oktext, canceltext (the button titles)
     * @param width the width of the dialog
     * @param height the height of the dialog
     * @param formSchema The schema for the dynamic form to display
     * @param data The IData contents to load on the dialog.
     * @param enableSaveLoad if true, Load and Save buttons are added
     * @param scrollable whether the form view is scrollable
     *
     */
    public static IData showModalForm(JFrame parent, String title, String[] buttons,
                                      int width, int height,
                                      FormSchema formSchema,
                                      IData data, boolean enableSaveLoad,
                                      boolean scrollable)
    {
        return showModalForm(parent, title, buttons, width, height, formSchema,
            data, enableSaveLoad, scrollable, false);
    }

    /**
     * A convenience method that creates a modal dialog  containing a dynamic form with the passed-in
     * parameters and executes it. It blocks until the button is clicked. If the dialog is cancelled
     * it returns null. If the dialog is OK'ed, it returns an IData object.
     *
     * @param parent the frame within which the dialog is located
     * @param title the title of the dialog
     * @param buttons the oktext, canceltext (the button titles)
     * @param width the width of the dialog
     * @param height the height of the dialog
     * @param formSchema The schema for the dynamic form to display
     * @param data The IData contents to load on the dialog.
     * @param enableSaveLoad if true, Load and Save buttons are added
     * @param scrollable whether the form view is scrollable
     *
     */

    public static IData showModalForm(JFrame parent, String title, String[] buttons,
                                      int width, int height,
                                      FormSchema formSchema,
                                      IData data, boolean enableSaveLoad,
                                      boolean scrollable, boolean includeEmpty)
    {
        return showModalForm(parent, title, buttons,width, height, formSchema,
            data, enableSaveLoad, scrollable, includeEmpty, null);

    }
    /**
     * A convenience method that creates a modal dialog  containing a dynamic form with the passed-in
     * parameters and executes it. It blocks until the button is clicked. If the dialog is cancelled
     * it returns null. If the dialog is OK'ed, it returns an IData object.
     *
     * @param parent the frame within which the dialog is located
     * @param title the title of the dialog
     * @param buttons the oktext, canceltext (the button titles)
     * @param width the width of the dialog
     * @param height the height of the dialog
     * @param formSchema The schema for the dynamic form to display
     * @param data The IData contents to load on the dialog.
     * @param enableSaveLoad if true, Load and Save buttons are added
     * @param scrollable whether the form view is scrollable
     * @param helpFileString the htm file that provides help for the
     *                       all readily available components in dynamic form
     *                       dialog.
     *
     */
    public static IData showModalForm(JFrame parent, String title, String[] buttons,
                                      int width, int height,
                                      FormSchema formSchema,
                                      IData data, boolean enableSaveLoad,
                                      boolean scrollable, boolean includeEmpty,
                                      String helpFileString)
    {
        return showModalForm(parent, title, buttons,width, height, formSchema,
            data, enableSaveLoad, scrollable, includeEmpty, helpFileString, true);

    }


    /**
     * A convenience method that creates a modal dialog containing a dynamic form with the passed-in
     * parameters and executes it. It blocks until the button is clicked. If the dialog is cancelled
     * it returns null. If the dialog is OK'ed, it returns an IData object.
     *
     * @param parent the dialog within which this dialog is located
     * @param title the title of the dialog
     * @param buttons the oktext, canceltext (the button titles)
     * @param width the width of the dialog
     * @param height the height of the dialog
     * @param formSchema The schema for the dynamic form to display
     * @param data The IData contents to load on the dialog.
     * @param scrollable whether the form view is scrollable
     *
     */
    public static IData showModalForm(java.awt.Dialog parent, String title,
                                      String[] buttons, int width, int height,
                                      FormSchema formSchema,IData data, boolean scrollable)
    {

        return showModalForm(parent, title, buttons, width, height, formSchema, data, false, scrollable, false);
    }

        /**
     * A convenience method that creates a modal dialog containing a dynamic form with the passed-in
     * parameters and executes it. It blocks until the button is clicked. If the dialog is cancelled
     * it returns null. If the dialog is OK'ed, it returns an IData object.
     *
     * @param parent the dialog within which this dialog is located
     * @param title the title of the dialog
     * @param buttons the oktext, canceltext (the button titles)
     * @param width the width of the dialog
     * @param height the height of the dialog
     * @param formSchema The schema for the dynamic form to display
     * @param data The IData contents to load on the dialog.
     * @param enableSaveLoad if true, Load and Save buttons are added
     * @param scrollable whether the form view is scrollable
     *
     */
    private static IData showModalForm(java.awt.Dialog parent, String title,
                                      String[] buttons, int width, int height,
                                      FormSchema formSchema,
                                      IData data, boolean enableSaveLoad,
                                      boolean scrollable, boolean includeEmpty)
    {
       return showModalForm(parent,title , buttons, width, height,
           formSchema, data, enableSaveLoad, scrollable, includeEmpty, null);
    }

        /**
     * A convenience method that creates a modal dialog containing a dynamic form with the passed-in
     * parameters and executes it. It blocks until the button is clicked. If the dialog is cancelled
     * it returns null. If the dialog is OK'ed, it returns an IData object.
     *
     * @param parent the dialog within which this dialog is located
     * @param title the title of the dialog
     * @param buttons the oktext, canceltext (the button titles)
     * @param width the width of the dialog
     * @param height the height of the dialog
     * @param formSchema The schema for the dynamic form to display
     * @param data The IData contents to load on the dialog.
     * @param enableSaveLoad if true, Load and Save buttons are added
     * @param scrollable whether the form view is scrollable
     * @param helpFileString the htm file that provides help for the
     *                       all readily available components in dynamic form
     *                       dialog.
     *
     */
    private static IData showModalForm(java.awt.Dialog parent, String title,
                                      String[] buttons, int width, int height,
                                      FormSchema formSchema,
                                      IData data, boolean enableSaveLoad,
                                      boolean scrollable, boolean includeEmpty,
                                      String helpFileString)
    {
       return showModalForm(parent,title , buttons, width, height, formSchema, data, enableSaveLoad,
                            scrollable, includeEmpty, helpFileString, true);
    }

    /**
     * A convenience method that creates a modal dialog containing a dynamic form with the passed-in
     * parameters and executes it. It blocks until the button is clicked. If the dialog is cancelled
     * it returns null. If the dialog is OK'ed, it returns an IData object.
     *
     * @param parent the dialog within which this dialog is located
     * @param title the title of the dialog
     * @param buttons the oktext, canceltext (the button titles)
     * @param width the width of the dialog
     * @param height the height of the dialog
     * @param formSchema The schema for the dynamic form to display
     * @param data The IData contents to load on the dialog.
     * @param enableSaveLoad if true, Load and Save buttons are added
     * @param scrollable whether the form view is scrollable
     * @param helpFileString the htm file that provides help for the
     *                       all readily available components in dynamic form
     *                       dialog.
     * @param editable If true, the form will be editable; if false, the form
     *                 will be read only.
     *
     */
    public static IData showModalForm(java.awt.Window parent, String title,
                                      String[] buttons, int width, int height,
                                      FormSchema formSchema,
                                      IData data, boolean enableSaveLoad,
                                      boolean scrollable,
                                      boolean includeEmpty,
                                      String helpFileString,
                                      boolean editable)
    {
        // Load and Save are appended after the given buttons, so they get numbers 2 and 3 only
        // when exactly two buttons come before them.
        if (buttons == null) buttons = DEFAULT_BUTTONS;

        if (enableSaveLoad)
        {
            buttons = CaffeineStrings.concat(buttons, LOADSAVE_BUTTONS);
        }
        Form formPanel = ApplicationMediator.getInstance().createFormView(
        formSchema, data, scrollable, includeEmpty);
        formPanel.setEnabled(editable);
        FormDialog genericDialog;
        // Any parent that is not a java.awt.Dialog is cast to JFrame, so another Window type
        // throws ClassCastException.
        if (parent instanceof java.awt.Dialog)
            genericDialog = new FormDialog( (java.awt.Dialog)parent, title, true, buttons, formPanel);
        else
            genericDialog =  new FormDialog( (JFrame)parent, title, true, buttons, formPanel);
        JComponent component = formPanel.getForm().getFirstFocusComponent();

        // With no focusable form field, focus goes to the default button.
        if(component != null) genericDialog.setFirstFocus(component);
        else genericDialog.setFirstFocus(genericDialog.getDefaultButton());

        if(helpFileString != null) {
            genericDialog.setHelpString(helpFileString);
        }


        int buttonClicked = genericDialog.showDialog(width, height);
        // Only button 0 returns data; Cancel, Load or any other close returns null.
        if (buttonClicked == BUTTON_OK) {
            return (IData) formPanel.getData();
        }
        else return null;
    }

    IData getValuesFromFile()
    {
        // Uses the frame that contains this dialog as the parent of the file chooser.
        return getValuesFromFile(DefaultFrame.getFrame(this));
    }

     /**
     * users have the option to retrieve the input data from a file.
     *
     */
    public static IData getValuesFromFile(DefaultFrame df)
    {
         return CaffeineUtils.retrieveValuesFromAFile(df);
    }

    /**
     * write the form input data to a file so it may be retrieved.
     */
    void writeValuesToFile(IData values)
    {
        writeValuesToFile(values, DefaultFrame.getFrame(this));
    }

    /**
     * write the supplied IData values to a file, so these values may be retrieved later
     * from that file.  This method is for use by external code.  This method is useful if,
     * for instance, you want your users to save a particular state so that they may return
     * to that state at a later time.
     */
    public static void writeValuesToFile(IData values, DefaultFrame df)
    {
        CaffeineUtils.writeValuesToAFile(values, df);
    }

}
