package com.talrero.caffeine.form;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.i18n.NonStringResourceBundle;
import com.talrero.caffeine.i18n.ValidatingIDataListTable;
import com.talrero.caffeine.obsolete.DynamicForm;
import com.talrero.caffeine.panel.DefaultPanel;
import com.talrero.caffeine.panel.RadioButtonPanel;
import com.talrero.caffeine.panel.TextAreaPanel;
import com.talrero.caffeine.pref.CaffeinePreferences;
import com.talrero.caffeine.table.BooleanStringListTable;
import com.talrero.caffeine.table.CaffeineTableModel;
import com.talrero.caffeine.table.IDataListTable;
import com.talrero.caffeine.table.IDataTable;
import com.talrero.caffeine.table.LocalizableIDataListTable;
import com.talrero.caffeine.table.StringListTable;
import com.talrero.caffeine.table.StringTable;
import com.talrero.caffeine.table.ToolBarTable;
import com.talrero.caffeine.text.AsciiTextField;
import com.talrero.caffeine.text.BooleanCaffeineTextField;
import com.talrero.caffeine.text.CaffeineTextField;
import com.talrero.caffeine.text.PasswordField;
import com.talrero.caffeine.text.ReadOnlyTextArea;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.ComboBoxUtils;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.utils.NonLocalizableConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.formatter.FormatFactory;
import com.wm.formatter.UiFormatter;
import com.wm.util.Values;
import com.wm.validator.AbstractValidator;
import com.wm.validator.ValidationResults;
import com.wm.validator.Validator;
import com.wm.validator.ValidatorFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Schema-driven form panel; it is its own ActionListener, DocumentListener, ItemListener and
 * KeyListener for every editor it creates, so one object both owns the editors and reacts to their
 * events.
 */
public class Form  extends DefaultPanel implements DynamicForm,ActionListener,DocumentListener,ItemListener,KeyListener {
    
    /**
     * Height cap for the scroll pane's preferred size when no explicit size is stored; read from
     * the UI locale bundle in the static block and left at the int default of zero if that lookup
     * fails.
     */
    private static int DEFAULT_HEIGHT;
    
    /**
     * The type-name strings below are copied from CaffeineStrings once in the static block; they
     * serve as label tooltips and as the type name in conversion-error messages.
     */
    private static String JAVA_BYTE_TYPE;
    
    private static String JAVA_BOOLEAN_TYPE;
    
    private static String JAVA_CHARACTER_TYPE;
    
    private static String JAVA_DOUBLE_TYPE;
    
    private static String JAVA_FLOAT_TYPE;
    
    private static String JAVA_INTEGER_TYPE;
    
    private static String JAVA_LONG_TYPE;
    
    private static String JAVA_SHORT_TYPE;
    
    private static String JAVA_DATE_TYPE;
    
    private static String JAVA_UNKNOWN_TYPE;
    
    private static String JAVA_STRING_TYPE;
    
    private static String JAVA_DOCUMENT_TYPE;
    
    /**
     * Text shown in place of an editor for field types the user cannot edit.
     */
    private static String NOT_EDITABLE_BY_USER;
    
    /**
     * Problem text given to the FormattedException created on the first conversion error of a
     * getData pass.
     */
    private static String DATA_ENTRY_ERROR_PROBLEM;
    /**
     * Default constraints for a field's editor cell; setConstraints and the per-field constraint
     * table may override them.
     */
    private static final int DEFAULT_ANCHOR = GridBagConstraints.NORTHWEST;
    private static final int DEFAULT_FILL = GridBagConstraints.BOTH;
    private static final double DEFAULT_WEIGHTX = 1;
    private static final double DEFAULT_WEIGHTY = 0;
    /**
     * Kept next to the other layout constants; the per-type switch in setConstraints uses
     * GridBagConstraints.NONE directly.
     */
    private static final int FILL_NONE = GridBagConstraints.NONE;
    /**
     * Vertical weight given to list, table and text-area editors so they take extra height when
     * the form grows.
     */
    private static final double RESIZABLE_WEIGHTY = 1;
    
    // application-level
    public static final int FILL = 0;
    /**
     * Keys into a FormField's constraint Hashtable, read in setForm. Values for FILL, ANCHOR,
     * GRIDX, GRIDY and GRIDHEIGHT must be Integer and values for WEIGHTX and WEIGHTY must be
     * Double, or the casts in setForm throw ClassCastException.
     */
    private static final int ANCHOR = 1;
    public static final int GRIDHEIGHT = 2;
    private static final int GRIDX = 4;
    private static final int GRIDY = 5;
    private static final int WEIGHTX = 6;
    public static final int WEIGHTY = 7;
    
    // fields
    private com.talrero.caffeine.form.FormSchema gForm;
    /**
     * The IData last passed to setData; cleared to null when setData runs without a schema.
     */
    private com.wm.data.IData gData;
    
    /**
     * Single action listener; addActionListener replaces it, so only the latest caller receives
     * forwarded events.
     */
    private ActionListener gActionListener;
    /**
     * Single document listener; addDocumentListener ignores calls once one is set, so the first
     * caller keeps it.
     */
    private DocumentListener gDocumentListener;
    
    /**
     * Created only while the form is scrollable; getComponentForLayout hands this wrapper to the
     * parent instead of the panel itself.
     */
    private JScrollPane gScrollPane;
    private boolean gScrollable;
    /**
     * Explicit preferred size for the scroll pane; while null, MyScrollPane caps the height at
     * DEFAULT_HEIGHT instead.
     */
    private java.awt.Dimension gPrefSize;
    
    /**
     * Sum of the weighty values of all rows placed by setForm, excluding the filler panel; a
     * parent form reads it through getTotalWeightY to weight the row holding this form.
     */
    private double gTotalWeightY;
    
    /**
     * When true, getData writes empty fields as typed empty values instead of leaving their keys
     * out.
     */
    private boolean gIncludeEmptyValues;
    /**
     * Only has an effect together with gIncludeEmptyValues: then keys whose value is still null
     * are written with a null value.
     */
    private boolean gNullForEmpty;
    
    /**
     * Present only when setForm was asked for the include-empty checkbox; getData copies its state
     * into gIncludeEmptyValues before reading fields.
     */
    private JCheckBox gEmptyBox;
    
    private StringListTable gLastOneWithFocus;
    
    
    // conversion error state collected while getting data
    private FormattedException dataConversionUiException = null;
    
    /**
     * The component whose text could not be converted during the last getData call.
     * It is set in showObjectCastError.
     */
    private JComponent dataConversionComponent;
    
    /**
     * Returns the exception describing the data conversion errors of a getData call.
     */
    public FormattedException getDataConversionUiException(){
        // Returns null until showObjectCastError records an error here or getData takes one over
        // from a nested form.
        return dataConversionUiException;
    }
    /**
     * Set the DataConversionUiException to null in order to reset the error checks for getting data.
     * Forms that contain nested forms reset the errors of those nested forms.
     */
    public void resetDataConversionUiException(){
        // Clears both error markers, then walks the fields so nested Form editors are cleared too;
        // without the recursion a nested form would keep reporting its old error on the next
        // getData.
        dataConversionUiException = null;
        dataConversionErrorFlag = false;
        if (gForm!=null) {
            Enumeration fields = gForm.getFields();
            while (fields.hasMoreElements()) {
                FormField field = (FormField) fields.nextElement();
                // Only FIELD_FORM and FIELD_BORDERLESS_FORM store a Form in gComponent, so only
                // those fields recurse.
                if (field.gComponent instanceof Form) ((Form)field.gComponent).resetDataConversionUiException();
            }
        }
    }
    /**
     * This flag gets set in the event there is a data conversion error while getting data.
     * It is reset only in resetDataConversionUiException.
     * If a nested form has the flag set, the containing Form takes over its error, or appends
     * the nested reason to its own error reason.
     */
    private boolean dataConversionErrorFlag = false;
    
    /**
     * Call this to check if there was a data conversion error during a getData call.
     */
    public boolean hadDataConversionError(){
        // Set by showObjectCastError when it creates the exception, or copied from a nested form
        // in getData(FormField).
        return dataConversionErrorFlag;
    }
    
    
    /**
     * Constructor for Form.
     */
    public Form() {
        // Empty, scrollable form with no schema; setForm and setData can fill it later.
        this(null, null, true);
    }
    
    
    public Form(FormSchema form) {
        // Scrollable form built from the schema with all fields cleared, since setData turns null
        // into an empty IData.
        this(form, null, true);
    }
    
    
    public Form(FormSchema form, IData data) {
        this(form, data, true);
    }
    
    
    /**
     * Nested forms use this with scrollable false so they are placed directly inside the parent's
     * grid.
     */
    public Form(FormSchema form, IData data, boolean scrollable) {
        this(form, data, scrollable, false);
    }
    
    
    /**
     * emptyValue decides whether setForm adds the include-empty checkbox row.
     */
    public Form(FormSchema form, IData data, boolean scrollable, boolean emptyValue) {
        super();
        
        // setForm casts getLayout() to GridBagLayout, so this layout must be in place before the
        // first setForm call below.
        setLayout(new GridBagLayout());
        
        gScrollable = scrollable;
        // The scroll pane wraps this panel itself; MyScrollPane is an inner class so it can read
        // gScrollable and gPrefSize.
        if (gScrollable) gScrollPane = new MyScrollPane(Form.this, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
        // Adds four pixels below the last row and no space on the other sides.
        setBorder(new EmptyBorder(0, 0, 4, 0));
        // The schema goes in first because setData returns early while gForm is null and needs the
        // editors that setForm creates.
        setForm(form, emptyValue);
        // Passing null still loads an empty IData, which attaches the document and item listeners
        // that setData(FormField, Object) adds back after each load.
        setData(data);
    }
    
    
    public void setScrollable(boolean b) {
        // Turning scrolling on reuses an existing pane or makes one; turning it off drops the
        // pane, so the next getComponentForLayout returns the panel itself.
        gScrollable = b;
        if (gScrollable && gScrollPane==null) gScrollPane = new MyScrollPane(Form.this, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        if (!gScrollable) gScrollPane = null;
    }
    
    
    @Override
    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }
    
    
    //The Scroll FORM uses this (default) implementation.
    class MyScrollPane extends JScrollPane {
        
        /**
         * Private constructor; only this class creates it, always with this form as the view.
         */
        private MyScrollPane(Component panel, int vPolicy, int hPolicy) {
            super(panel, vPolicy, hPolicy);
            
            // One scroll step equals one default row height in both directions.
            getHorizontalScrollBar().setUnitIncrement(ApplicationMediator.DEFAULT_ROW_HEIGHT);
            getVerticalScrollBar().setUnitIncrement(ApplicationMediator.DEFAULT_ROW_HEIGHT);
        }
        
        
        @Override
        public Dimension getPreferredSize() {
            // When the form is not scrollable the pane gives its normal preferred size.
            if (!gScrollable) return super.getPreferredSize();
            Dimension size = super.getPreferredSize();
            
            // Without an explicit size only the height is capped: with a content height of 900 and
            // DEFAULT_HEIGHT 300 the pane asks for 300 and shows a scroll bar; a content height of
            // 120 is kept.
            if (gPrefSize==null) {
                if (size.height>DEFAULT_HEIGHT) size.height = DEFAULT_HEIGHT;
            }
            else size = gPrefSize;
            
            return size;
        }
    }
    
    
    public void setIncludeEmptyValues(boolean includeEmptyValues) {
        // Keeps the flag and the checkbox in step; getData later reads the checkbox again when it
        // exists.
        gIncludeEmptyValues = includeEmptyValues;
        
        if (gEmptyBox!=null) gEmptyBox.setSelected(includeEmptyValues);
    }
    
    
    public void setNullForEmpty(boolean nullForEmpty) {
        gNullForEmpty = nullForEmpty;
    }
    
    
    /**
     * Sets the schema of the form without the "include empty values" checkbox.
     */
    public void setForm(FormSchema form) {
        // Same as setForm(form, false).
        setForm(form, false);
    }
    
    
    /**
     * return the tooltip string for a Form Field.
     */
    private static String getToolTipForDynamicFormField(FormField field) {
        
        // Maps a field type to the tooltip shown on its label: each list type shares its element
        // type's text, string-like editors get the string type, nested-form types get the document
        // type, and label, button, checkbox and radio types get none. Types not listed in the
        // switch also return null.
        String theToolTipString = null;
        int theFieldType = field.gType;
        switch (theFieldType) {
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE_LIST:
                theToolTipString = JAVA_BYTE_TYPE;
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN_LIST:
                theToolTipString = JAVA_BOOLEAN_TYPE;
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER_LIST:
                theToolTipString = JAVA_CHARACTER_TYPE;
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE_LIST:
                theToolTipString = JAVA_DOUBLE_TYPE;
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT_LIST:
                theToolTipString = JAVA_FLOAT_TYPE;
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER_LIST:
                theToolTipString = JAVA_INTEGER_TYPE;
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG_LIST:
                theToolTipString = JAVA_LONG_TYPE;
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT_LIST:
                theToolTipString = JAVA_SHORT_TYPE;
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE_LIST:
                theToolTipString = JAVA_DATE_TYPE;
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_UNKNOWN:
                theToolTipString = JAVA_UNKNOWN_TYPE;
                break;
            case FormFactory.FIELD_STRING:
            case FormFactory.FIELD_PASSWORD:
            case FormFactory.FIELD_COMBOBOX:
            case FormFactory.FIELD_STRINGLIST:
            case FormFactory.FIELD_STRINGTABLE:
            case FormFactory.FIELD_TEXTAREA:
            case FormFactory.FIELD_EDITCOMBOBOX:
            case FormFactory.FIELD_RO_TEXTAREA:
            case FormFactory.FIELD_RO_STRINGLIST:
            case FormFactory.FIELD_RO_STRING:
            case FormFactory.FIELD_ASCII_STRING:
            case FormFactory.FIELD_NON_EMPTY_STRING:
                theToolTipString = JAVA_STRING_TYPE;
                break;
            case FormFactory.FIELD_FORM:
            case FormFactory.FIELD_FORMLIST:
            case FormFactory.FIELD_ARBITRARY_FORM:
            case FormFactory.FIELD_BORDERLESS_FORM:
            case FormFactory.FIELD_LOCALIZABLE_FORMLIST:
                theToolTipString = JAVA_DOCUMENT_TYPE;
                break;
            case FormFactory.FIELD_CHECKBOX:
            case FormFactory.FIELD_RADIOBUTTONS:
            case FormFactory.FIELD_LEFTLABEL:
            case FormFactory.FIELD_TOPLABEL:
            case FormFactory.FIELD_TOPREADONLY:
            case FormFactory.FIELD_BUTTON:
            case FormFactory.FIELD_SCROLLABLE_LABLE:
            case FormFactory.FIELD_HORIZONTAL_RADIOBUTTONS:
                theToolTipString = null;
                break;
        }
        return theToolTipString;
    }
    
    
    @SuppressWarnings("unchecked")
    public void setForm(FormSchema form, boolean addIncludeEmptyCheckbox) {
        try {
            // The schema is stored before the null check, so getForm returns null after clearing
            // with a null schema.
            gForm = form;
            
            // remove any lingering listeners
            removeListeners();
            
            // Runs after removeListeners, which needs getComponents() to still list the old
            // editors to detach this panel from them.
            removeAll();
            
            // Reset so weights from the previous schema are not carried into the new total.
            gTotalWeightY = 0;
            
            // A null schema leaves an empty panel; the finally block still validates and repaints.
            if (form==null) return;
            
            Enumeration fields = form.getFields();
            
            // Next free grid row; it advances once per placed editor, and further when a
            // GRIDHEIGHT constraint spans rows.
            int yPos = 0;
            FormField field = null;
            GridBagConstraints gbc = null;
            GridBagLayout layout = (GridBagLayout)getLayout();
            JComponent component = null;
            
            while (fields.hasMoreElements()) {
                field= (FormField) fields.nextElement();
                
                // if there is a label, insert it
                if (field.gLabel!=null && field.usesLabel()) {
                    // A label goes in column 0 only when the field has label text and usesLabel()
                    // is true; top labels and similar types are drawn by createComponent instead.
                    JLabel label = CaffeineUtils.createLabel(field.gLabel);
                    label.setHorizontalTextPosition(SwingConstants.RIGHT);
                    if (field.gFont!=null) label.setFont(field.gFont);
                    // create the gbc
                    gbc = new GridBagConstraints();
                    // Labels sit right-aligned at their natural size and never take extra width,
                    // so column 1 gets all horizontal growth.
                    gbc.gridx = 0;
                    gbc.gridy = yPos;
                    gbc.anchor = GridBagConstraints.NORTHEAST;
                    gbc.fill = GridBagConstraints.NONE;
                    // A top inset of 7 against the editor's 5 moves the label text two pixels
                    // lower than the top of its editor.
                    gbc.insets = new Insets(7, 5, 0, 0);
                    gbc.weightx = 0;
                    layout.setConstraints(label, gbc);
                    
                    // Tooltips only appear when the schema allows them; createComponent passes
                    // this setting on to nested schemas.
                    if(form.canShowToolTip()) {
                        String theToolTipString = getToolTipForDynamicFormField(field);
                        if (theToolTipString != null) {
                            label.setToolTipText(theToolTipString);
                        }
                    }
                    
                    add(label);
                    // Stored so getFieldLabelKeyed can find the label by the field's key.
                    field.gLabelComponent = label;
                }
                
                // create the component
                component = createComponent(field);
                // createComponent returns null for types it does not handle; then no editor is
                // added and the row counter does not move, so the next field's label and editor
                // land on the same row as this label.
                if (component!=null) {
                    gbc = new GridBagConstraints();
                    gbc.gridx = 1;
                    // Post-increment: this editor takes row yPos and the next field starts one row
                    // lower.
                    gbc.gridy = yPos++;
                    gbc.anchor = DEFAULT_ANCHOR;
                    gbc.fill = DEFAULT_FILL;
                    gbc.insets = new Insets(5, 5, 0, 5);
                    gbc.weightx = DEFAULT_WEIGHTX;
                    gbc.weighty = DEFAULT_WEIGHTY;
                    
                    // Per-type defaults are applied first so the field's own constraint table,
                    // read next, can override them.
                    setConstraints(field, gbc);
                    if ((field.getConstraints()) != null) {
                        Hashtable constraints = field.getConstraints();
                        // Hashtable keys come in no fixed order, but each key sets a different
                        // constraint, so the order does not change the result.
                        Enumeration keys = field.getConstraints().keys();
                        while (keys.hasMoreElements()) {
                            Integer currentKey = ((Integer)(keys.nextElement()));
                            Object currentValue = constraints.get(currentKey);
                            switch (currentKey.intValue()) {
                                case GRIDX:
                                    gbc.gridx =  ((Integer)currentValue).intValue();
                                    break;
                                case GRIDY:
                                    gbc.gridy = ((Integer)currentValue).intValue();
                                    break;
                                case ANCHOR:
                                    gbc.anchor = ((Integer)currentValue).intValue();
                                    break;
                                case FILL:
                                    gbc.fill =  ((Integer)currentValue).intValue();
                                    break;
                                case GRIDHEIGHT:
                                    // A span of n rows moves the counter n-1 further: an editor at
                                    // row 3 with gridheight 3 leaves yPos at 4 after the
                                    // post-increment, and this step makes it 6, so the next field
                                    // starts below rows 3 to 5. A GRIDY override does not move the
                                    // counter.
                                    gbc.gridheight = ((Integer)currentValue).intValue();
                                    //Make room for the extra rows:
                                    yPos = yPos+gbc.gridheight-1;
                                    break;
                                case WEIGHTX:
                                    gbc.weightx = ((Double)currentValue).doubleValue();
                                    break;
                                case WEIGHTY:
                                    gbc.weighty = ((Double)currentValue).doubleValue();
                                    break;
                                
                            }
                        }
                    }
                    // Added after the overrides so the total matches the weight the editor is
                    // actually placed with.
                    gTotalWeightY+=gbc.weighty;
                    layout.setConstraints(component, gbc);
                    
                    add(component);
                }
                
            }
            
            // The checkbox takes the row after the last field and starts in the state of
            // gIncludeEmptyValues.
            if (addIncludeEmptyCheckbox) {
                gEmptyBox = new JCheckBox(CaffeineStrings.UIFORM_EMPTY_VALUE);
                gEmptyBox.setSelected(gIncludeEmptyValues);
                
                gbc = new GridBagConstraints();
                gbc.gridx = 1;
                gbc.gridy = yPos++;
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(5, 5, 0, 5);
                gbc.weightx = 1;
                gbc.weighty = 0;
                
                // Adds zero; the total only decides whether the filler row below is needed.
                gTotalWeightY+=gbc.weighty;
                
                layout.setConstraints(gEmptyBox, gbc);
                
                add(gEmptyBox);
            }
            
            // When no row has vertical weight, GridBagLayout would center the grid in a taller
            // panel; a blank panel with weighty 1 takes the spare height so the rows stay at the
            // top. Its weight is not added to gTotalWeightY, so a parent still sees zero.
            if (gTotalWeightY==0) {
                component = new JPanel();
                
                gbc = new GridBagConstraints();
                gbc.gridx = 1;
                gbc.gridy = yPos++;
                gbc.anchor = GridBagConstraints.NORTHEAST;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.weightx = 1;
                gbc.weighty = 1;
                layout.setConstraints(component, gbc);
                
                add(component);
            }
        }
        finally {
            // Runs on every exit, including the early return for a null schema, so the panel is
            // laid out again.
            validate();
            repaint();
        }
    }
    
    
    /**
     * Remove the listeners that we may have added in setForm().
     */
    private void removeListeners() {
        // Only direct children are checked, so editors placed inside a wrapper from
        // getComponentForLayout are not reached here; nested forms are handled by recursion below.
        Component[] comps = getComponents();
        for (int i=0; i<comps.length; i++) {
            Component comp = comps[i];
            
            // Editable combo boxes get listeners on their editor text field in createComponent, so
            // the editor is cleaned up along with the item listener.
            if (comp instanceof JComboBox) {
                JComboBox comboBox = (JComboBox)comp;
                comboBox.removeItemListener(this);
                
                // combo box edit field?
                Component editorComponent = comboBox.getEditor().getEditorComponent();
                if (editorComponent instanceof JTextField) {
                    JTextField editorTextField = (JTextField)editorComponent;
                    editorTextField.removeActionListener(this);
                    editorTextField.removeKeyListener(this);
                }
            }
            
            if (comp instanceof JCheckBox) {
                ((JCheckBox)comp).removeItemListener(this);
            }
            
            // Covers the document and action listeners that createComponent and setData(FormField,
            // Object) attach to text fields.
            if (comp instanceof JTextField) {
                JTextField textField = (JTextField)comp;
                textField.getDocument().removeDocumentListener(this);
                textField.removeActionListener(this);
            }
            
            if (comp instanceof JButton) {
                ((JButton)comp).removeActionListener(this);
            }
            
            // A nested form only drops this panel as its action listener if it is still the
            // current one, then cleans up its own editors.
            if (comp instanceof Form) {
                Form dynamicForm = (Form)comp;
                dynamicForm.removeActionListener(this);
                dynamicForm.removeListeners();
            }
        }
    }
    
    
    /**
     * Get the FormSchema that was passed into setForm().
     */
    public FormSchema getForm() {
        return gForm;
    }
    
    
    /**
     * Returns the component of the field at the given index.
     */
    public JComponent getFieldComponent(int index) {
        // Index is the position in the schema's field vector, counting label-only and keyless
        // fields too; an index out of range throws from Vector.elementAt. Returns null without a
        // schema.
        JComponent comp = null;
        
        // Returns the stored editor, which for lists, tables and nested forms can differ from the
        // wrapper that was placed in the grid.
        if (gForm!=null) comp = ((FormField)gForm.getFieldsVector().elementAt(index)).gComponent;
        
        return comp;
    }
    
    
    /**
     * Returns the first component with the specified label on it.
     */
    public JComponent getFieldComponentLabeled(String label) {
        // Needs a schema, since gForm is read without a null check. Labels are compared with the
        // default-locale Collator, so equality follows its collation rules rather than
        // String.equals; the first match in schema order wins.
        Enumeration fields = gForm.getFields();
        Collator coll = Collator.getInstance();
        CollationKey labelKey = coll.getCollationKey(label);
        
        FormField field = null;
        while (fields.hasMoreElements()) {
            field = (FormField)fields.nextElement();
            if (field.gLabel!=null && labelKey.compareTo(coll.getCollationKey(field.gLabel))==0) return field.gComponent;
        }
        
        return null;
    }
    
    
    /**
     * Returns the component the with specified key.
     */
    public JComponent getFieldComponentKeyed(String key) {
        // Same collator lookup as getFieldComponentLabeled, keyed by the field key; fields with a
        // null key are skipped.
        Enumeration fields = gForm.getFields();
        Collator coll = Collator.getInstance();
        CollationKey collKey = coll.getCollationKey(key);
        
        while (fields.hasMoreElements()) {
            FormField field = (FormField)fields.nextElement();
            if (field.gKey!=null && collKey.compareTo(coll.getCollationKey(field.gKey))==0) return field.gComponent;
        }
        
        return null;
    }
    
    
    /**
     * Returns the label component with the specified key.
     */
    public JLabel getFieldLabelKeyed(String key) {
        // Returns null when the matching field has no label component, for example when
        // usesLabel() was false in setForm.
        Enumeration fields = gForm.getFields();
        Collator coll = Collator.getInstance();
        CollationKey collKey = coll.getCollationKey(key);
        
        while (fields.hasMoreElements()) {
            FormField field = (FormField)fields.nextElement();
            if (field.gKey!=null && collKey.compareTo(coll.getCollationKey(field.gKey))==0) return field.gLabelComponent;
        }
        
        return null;
    }
    
    /**
     * Returns the scroll pane when the form is scrollable, otherwise the form itself.
     */
    @Override
    public JComponent getComponentForLayout() {
        // Parents must add this component rather than the form when the form is scrollable, or the
        // scroll pane is never shown.
        if (gScrollable) return gScrollPane;
        return this;
    }
    
    
    /**
     * Invoked when a key has been typed.
     * See the class description for KeyEvent for a definition of a key typed event.
     */
    public void keyTyped(KeyEvent e) {
        // treat typing as if it were a document change
        setModified(true);
    }
    
    
    /**
     * Invoked when a key has been pressed.
     * See the class description for KeyEvent for a definition of a key pressed event.
     */
    public void keyPressed(KeyEvent e) {
    }
    
    
    /**
     * Invoked when a key has been released.
     * See the class description for KeyEvent for a definition of a key released event.
     */
    public void keyReleased(KeyEvent e) {
    }
    
    
    /**
     * Gives notification that there was an insert into the document.  The
     * range given by the DocumentEvent bounds the freshly inserted region.
     *
     * @param e the document event
     */
    public void insertUpdate(DocumentEvent e) {
        // Marks the form edited before forwarding, so the registered listener already sees the new
        // state.
        setModified(true);
        
        if (gDocumentListener!=null) gDocumentListener.insertUpdate(e);
    }
    
    
    /**
     * Gives notification that a portion of the document has been
     * removed.  The range is given in terms of what the view last
     * saw (that is, before updating sticky positions).
     *
     * @param e the document event
     */
    public void removeUpdate(DocumentEvent e) {
        // Same pattern as insertUpdate for removed text.
        setModified(true);
        
        if (gDocumentListener!=null) gDocumentListener.removeUpdate(e);
    }
    
    
    /**
     * Gives notification that an attribute or set of attributes changed.
     *
     * @param e the document event
     */
    public void changedUpdate(DocumentEvent e) {
        // Same pattern for attribute changes.
        setModified(true);
        
        if (gDocumentListener!=null) gDocumentListener.changedUpdate(e);
    }
    
    
    //track item state deselects vs. selects
    private boolean gItemWasDeselected = false;
    
    
    static {
        
        // Copies the localized type names and messages into the static fields once when the class
        // loads.
        JAVA_BYTE_TYPE = CaffeineStrings.JAVA_BYTE_TYPE;
        JAVA_BOOLEAN_TYPE = CaffeineStrings.JAVA_BOOLEAN_TYPE;
        JAVA_CHARACTER_TYPE = CaffeineStrings.JAVA_CHARACTER_TYPE;
        JAVA_DOUBLE_TYPE = CaffeineStrings.JAVA_DOUBLE_TYPE;
        JAVA_FLOAT_TYPE = CaffeineStrings.JAVA_FLOAT_TYPE;
        JAVA_INTEGER_TYPE = CaffeineStrings.JAVA_INTEGER_TYPE;
        JAVA_LONG_TYPE = CaffeineStrings.JAVA_LONG_TYPE;
        JAVA_SHORT_TYPE = CaffeineStrings.JAVA_SHORT_TYPE;
        JAVA_DATE_TYPE = CaffeineStrings.JAVA_DATE_TYPE;
        JAVA_UNKNOWN_TYPE = CaffeineStrings.JAVA_UNKNOWN_TYPE;
        JAVA_STRING_TYPE = CaffeineStrings.JAVA_STRING_TYPE;
        JAVA_DOCUMENT_TYPE = CaffeineStrings.JAVA_DOCUMENT_TYPE;
        NOT_EDITABLE_BY_USER = CaffeineStrings.NOT_EDITABLE_BY_USER;
        DATA_ENTRY_ERROR_PROBLEM = CaffeineStrings.DATA_ENTRY_ERROR_PROBLEM;
        try {
            // The default height is not a string, so it comes from a non-string resource bundle
            // and must be an Integer.
            ResourceBundle rb = I18NUtil.getUiLocaleElements();
            DEFAULT_HEIGHT = ((Integer) rb.getObject(NonStringResourceBundle.KEY_DYNAMICFORM_DEFAULT_HEIGHT)).intValue();
        }
        catch (MissingResourceException mre) {
            // On a missing key DEFAULT_HEIGHT keeps its default of zero.
            CaffeineUtils.handleMissingResourceException(mre);
        }
    }
    
    // =============== ItemListener ===========================================
    
    
    /**
     * This event occurs for each of the ItemSelectable objects in the ItemEvent state
     * change enumeration. It is invoked after the component's data model has been updated.
     *
     * @param the ItemEvent to handle
     */
    public void itemStateChanged(ItemEvent e) {
        
        // A deselect only sets a marker; the change is judged on the select that follows.
        if (e.getStateChange()==ItemEvent.DESELECTED)
            gItemWasDeselected=true;
        //A selection that follows a deselection always counts as a change; a selection
        //without a preceding deselection only counts if the item is a non-empty string.
        else if (e.getStateChange()==ItemEvent.SELECTED) {
            
            // Changing a combo from "a" to "b" fires DESELECTED for "a" and then SELECTED for "b",
            // so the marker is set and the form is marked edited.
            if(gItemWasDeselected) {
                
                setModified(true);
                
            } else {
                // A select with no deselect before it counts only for a non-empty String item:
                // selecting "" on an empty combo is ignored, selecting "x" is marked as an edit.
                if( (e.getItem() instanceof String) && ((String) e.getItem()).length() > 0 ){
                    
                    setModified(true);
                }
                //item did not change from ""
            }
            // Cleared after every select so the next change is judged on its own events.
            gItemWasDeselected = false;
            
        }
        
    }
    
    
    /**
     * Read by a parent form's setConstraints; it is valid there because the parent calls
     * createComponent, which builds this form, before setConstraints.
     */
    private double getTotalWeightY() {
        return gTotalWeightY;
    }
    
    
    // =============== Implements the DynamicForm interface ===================
    
    
    /**
     * Returns the data of the form. Empty values are left out unless empty values are included.
     *
     * @return A IData describes the current data of the form.
     */
    @Override
    public Object getData() {
        // Builds a fresh IData on each call; the cursor is moved to the end so each insertAfter
        // appends and keys keep schema order.
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        cursor.last();
        
        if (gForm!=null) {
            
            // set the include empty values flag
            if (gEmptyBox!=null) gIncludeEmptyValues = gEmptyBox.isSelected();
            
            // Conversion errors from the fields below are added to any earlier error; callers call
            // resetDataConversionUiException before this method when they want a clean check.
            Enumeration fields = gForm.getFields();
            
            FormField field = null;
            
            while (fields.hasMoreElements()) {
                field = (FormField) fields.nextElement();
                
                // Keyless fields such as labels and buttons are never written.
                if (field.gKey!=null) {
                    Object fieldData = getData(field);
                    // Empty strings, empty Values and empty IData are all treated as missing, so
                    // the rules below treat them the same.
                    if (fieldData instanceof String && ((String)fieldData).length()==0) fieldData = null;
                    if (fieldData instanceof Values && ((Values)fieldData).isEmpty()) fieldData = null;
                    if (fieldData instanceof IData && CaffeineUtils.isEmpty((IData)fieldData)) fieldData = null;
                    
                    // With empty values included, missing fields get a typed empty value: an empty
                    // string field gives "", a string list gives String[0], a nested form gives a
                    // new empty IData. Types not listed, such as passwords or constrained objects,
                    // stay null.
                    if (fieldData==null && gIncludeEmptyValues) {
                        switch (field.gType) {
                            case FormFactory.FIELD_STRING:
                            case FormFactory.FIELD_EDITCOMBOBOX:
                            case FormFactory.FIELD_RO_STRING:
                            case FormFactory.FIELD_ASCII_STRING:
                                fieldData = "";
                                break;
                                
                            case FormFactory.FIELD_STRINGLIST:
                            case FormFactory.FIELD_RO_STRINGLIST:
                                fieldData = new String[0];
                                break;
                                
                            case FormFactory.FIELD_STRINGTABLE:
                                fieldData = new String[0][0];
                                break;
                                
                            case FormFactory.FIELD_FORM:
                            case FormFactory.FIELD_ARBITRARY_FORM:
                            case FormFactory.FIELD_BORDERLESS_FORM:
                                fieldData = IDataFactory.create();
                                break;
                                
                            case FormFactory.FIELD_FORMLIST:
                                fieldData = new IData[0];
                                break;
                                
                            case FormFactory.FIELD_TEXTAREA:
                                fieldData = "";
                                break;
                        }
                    }
                    // Example: an empty text field is left out by default, written as "" when
                    // empty values are included, and a still-null password is written only when
                    // both gIncludeEmptyValues and gNullForEmpty are set.
                    if (fieldData!=null || (gIncludeEmptyValues && gNullForEmpty)) cursor.insertAfter(field.gKey, fieldData);
                }
                
            }
            
        }
        
        // The cursor is released before the IData is returned.
        cursor.destroy();
        
        return data;
    }
    
    
    /**
     * Sets the data of the form. Keys that are not defined in the FormSchema are ignored.
     *
     * @param data  A IData that matches the in setForm defined FormSchema.
     */
    @Override
    public void setData(Object data) {
        // Without a schema there is nothing to fill, so the stored data is dropped.
        if (gForm==null) {
            gData = null;
            return;
        }
        
        // Null is handled as an empty IData, so every keyed field is cleared rather than left with
        // old contents.
        if (data==null) data = IDataFactory.create();
        
        // Values that are not IData are ignored and gData keeps its previous value.
        if (data instanceof IData) {
            gData = (IData) data;
            
            FormField field = null;
            JComponent component = null;
            
            Enumeration fields = gForm.getFields();
            IDataCursor cursor = gData.getCursor();
            
            while (fields.hasMoreElements()) {
                field = (FormField) fields.nextElement();
                
                // Keyless fields are skipped; every keyed field is set, with null when its key is
                // absent, so old values are cleared.
                if (field.gKey!=null) {
                    Object value = null;
                    
                    // Position -1 or 0 means the first value under the key.
                    if (field.gPosition==-1 || field.gPosition==0) {
                        if (cursor.first(field.gKey)) value = cursor.getValue();
                    }
                    else {
                        // Otherwise the loop steps through further entries with the same key: for
                        // position 2, first() finds entry 0, i=1 moves to entry 1 and i=2 moves to
                        // entry 2, whose value is taken. If there are fewer entries, next fails,
                        // the loop stops and the value stays null.
                        if (cursor.first(field.gKey)) for (int i=1; i<=field.gPosition && cursor.next(field.gKey); i++) if (i==field.gPosition) value = cursor.getValue();
                    }
                    
                    setData(field, value);
                }
            }
            
            // The cursor is released before the form is marked unedited.
            cursor.destroy();
            
            // Not every per-field setter detaches this panel's listeners, so the form is marked
            // unedited after the whole load.
            setModified(false);
        }
    }
    
    
    /**
     * Sets the ActionListener that will be informed about all actions performed in this panel.
     *
     * @param l  The ActionListener that will be informed about ActionEvents.
     */
    public void addActionListener(ActionListener l) {
        // Replaces any listener set before; this panel receives the editors' actions and forwards
        // them here.
        gActionListener = l;
    }
    
    
    /**
     * Removes the ActionListener if it is the current one.
     *
     * @param l  The ActionListener that will be removed.
     */
    private void removeActionListener(ActionListener l) {
        // Only clears the listener when it is the given one, so a parent does not remove a
        // listener someone else set.
        if (gActionListener==l) gActionListener = null;
    }
    
    
    public void addDocumentListener(DocumentListener l) {
        // The first listener stays; later calls are ignored until none is set.
        if (gDocumentListener!=null) return;
        
        gDocumentListener = l;
    }
    
    
    // =============== ActionListener =========================================
    
    
    /**
     * Invoked when an action occurs.
     *
     * @param e  The ActionEvent describes what happened.
     */
    public void actionPerformed(ActionEvent e) {
        // Actions from text fields, buttons, combo editors and nested forms all arrive here and
        // are forwarded unchanged.
        if (gActionListener!=null) gActionListener.actionPerformed(e);
    }
    
    
    // =================== Other methods ======================================
    
    @Override
    public void setEnabled(boolean b) {
        // Only changes the field editors of the current schema; the panel's own enabled state is
        // not passed to the superclass.
        setEnabled(gForm, b);
    }
    
    
    /**
     * Enables or disables the field components of the given schema.
     * @param form - the schema whose components are changed.
     * @param b - the flag to turn on/off the component
     */
    private void setEnabled(FormSchema form, boolean b) {
        // Text components stay enabled and only their editability follows b, with the background
        // showing which it is; read-only types stay non-editable whatever b is. Tables, combos and
        // other editors are enabled or disabled instead.
        if (form!=null) {
            Enumeration e = form.getFields();
            FormField f = null;
            JComponent component;
            
            int fieldType = -1;
            while (e.hasMoreElements()) {
                f = (FormField) e.nextElement();
                fieldType = f.gType;
                component = f.gComponent;
                // Top labels and the labels shown for non-editable types have nothing to enable.
                if (component==null || component instanceof JLabel) {
                    continue;
                }
                
                //Highlight the background when enabled or editable, turn off the background otherwise:
                if (component instanceof JTextArea) {
                    JTextArea textArea = (JTextArea)component;
                    
                    // Kept enabled so the text can still be selected and copied when not editable.
                    component.setEnabled(true);
                    
                    // Read-only areas never become editable, even when the form is enabled.
                    if (fieldType==FormFactory.FIELD_TOPREADONLY
                            || fieldType==FormFactory.FIELD_RO_TEXTAREA) textArea.setEditable(false);
                    else textArea.setEditable(b);
                    
                    // The background is picked from the result of setEditable, so it matches the
                    // state the area really ended in.
                    if (textArea.isEditable()) component.setBackground(NonLocalizableConstants.TEXTAREA_BACKGROUND_COLOR);
                    else component.setBackground(UIManager.getColor("TextArea.inactiveBackground"));
                }
                else if (component instanceof JTextField) {
                    JTextField field = (JTextField)component;
                    
                    // Same rules as text areas: always enabled, editability follows b unless the
                    // field is read-only.
                    field.setEnabled(true);
                    
                    if (fieldType==FormFactory.FIELD_RO_STRING) field.setEditable(false);
                    else field.setEditable(b);
                    
                    if (field.isEditable()) component.setBackground(NonLocalizableConstants.TEXTFIELD_BACKGROUND_COLOR);
                    else component.setBackground(UIManager.getColor("TextField.inactiveBackground"));
                }
                else if (fieldType==FormFactory.FIELD_RO_STRINGLIST) {
                    // A read-only string list stays disabled whatever b is.
                    component.setEnabled(false);
                }
                else if (component instanceof ToolBarTable) {
                    ToolBarTable table = (ToolBarTable)f.gComponent;
                    // Tables keep their own read-only logic and receive the flag unchanged.
                    table.setReadOnlyState(b);
                }
                else if (component instanceof JComboBox) {
                    // The combo is enabled or disabled, and its editor background is changed to
                    // match.
                    component.setEnabled(b);
                    
                    // check combo box edit field
                    JComboBox comboBox = (JComboBox)component;
                    // Only editable combos built by createComponent have listeners on their
                    // editor, but every combo is checked.
                    if (comboBox.getEditor() != null) {
                        Component editorComponent = comboBox.getEditor().getEditorComponent();
                        if (editorComponent instanceof JTextField) {
                            JTextField editorTextField = (JTextField)editorComponent;
                            if (b) editorComponent.setBackground(NonLocalizableConstants.TEXTFIELD_BACKGROUND_COLOR);
                            else {
                                editorComponent.setBackground(UIManager.getColor("TextField.inactiveBackground"));
                                
                                // get the current key listeners and remove them.
                                EventListener[] keyListeners = editorTextField.getListeners(KeyListener.class);
                                // When disabling, the key listeners found on the editor field are
                                // looked up and each is passed to removeKeyListener on the combo
                                // box; enabling again does not add any back.
                                for (int i=0; i<keyListeners.length; i++) {
                                    component.removeKeyListener((KeyListener)keyListeners[i]);
                                }
                            }
                        }
                    }
                }
                else {
                    // Remaining editors, such as checkboxes, radio panels and nested forms, are
                    // enabled or disabled as a whole.
                    component.setEnabled(b);
                    // deepEnable is called for containers so child components follow too.
                    if (component instanceof Container) CaffeineUtils.deepEnable(component, b);
                }
                
            }
        }
    }
    
    
    /**
     * for the given fieldType create a component.
     *
     * @param the field for which the component should be created.
     * @return the component that represents the FormField.gType.
     */
    @SuppressWarnings({"cast", "unchecked"})
    protected JComponent createComponent(FormField field) {
        // Used by three of the cases below to build a read-only text area.
        ReadOnlyTextArea readOnly = null;
        
        // Each case builds the editor for one field type, stores it in field.gComponent and
        // returns the component to place in the grid; for lists, tables and nested forms this is
        // their getComponentForLayout wrapper. FIELD_LEFTLABEL stores nothing and unknown types
        // return null.
        switch (field.gType) {
            case FormFactory.FIELD_STRING:
            case FormFactory.FIELD_RO_STRING:
            case FormFactory.FIELD_NON_EMPTY_STRING: {
                // single-line
                JTextField textField = new CaffeineTextField(true, ValidatorFactory.VALIDATOR_TYPE_NOT_VALIDATED);
                
                // Read-only strings are both non-editable and disabled here; setEnabled later
                // turns them enabled again but keeps them non-editable.
                if (field.gType==FormFactory.FIELD_RO_STRING) {
                    textField.setEditable(false);
                    textField.setEnabled(false);
                }
                
                // Enter in the field fires an action that this form forwards; the document
                // listener is added later in setData(FormField, Object).
                textField.addActionListener(Form.this);
                
                // A preferred size of 100 by 19 pixels keeps the row at one line; the horizontal
                // fill from setConstraints still stretches the width.
                textField.setPreferredSize(new Dimension(100, 19));
                
                field.gComponent = textField;
                
                return textField;
            }
            case FormFactory.FIELD_PASSWORD: {
                // single-line
                PasswordField pswdField = new PasswordField();
                pswdField.addActionListener(Form.this);
                
                field.gComponent = pswdField;
                
                return pswdField;
            }
            case FormFactory.FIELD_COMBOBOX:
            case FormFactory.FIELD_EDITCOMBOBOX: {
                // combo box
                JComboBox comboBox = new JComboBox();
                // Only FIELD_EDITCOMBOBOX lets the user type a value.
                comboBox.setEditable(field.gType==FormFactory.FIELD_EDITCOMBOBOX);
                field.gComponent = comboBox;
                
                // The choices come from a ComboBoxModel given as the field parameter; without one
                // the combo is empty.
                if (field.gParm instanceof ComboBoxModel) comboBox.setModel((ComboBoxModel)field.gParm);
                
                // Plain combos get no listeners here; setData(FormField, Object) attaches the item
                // listener on the first load.
                if (field.gType==FormFactory.FIELD_COMBOBOX) return comboBox;
                
                // combo box edit field: accept key / action
                ComboBoxUtils.addCutCopyAndPaste(comboBox);
                // Typing in an editable combo marks the form edited through keyTyped, and Enter is
                // forwarded as an action.
                Component editorComponent = comboBox.getEditor().getEditorComponent();
                if (editorComponent instanceof JTextField) {
                    JTextField editorTextField = (JTextField)editorComponent;
                    editorTextField.addActionListener(this);
                    editorTextField.addKeyListener(this);
                }
                
                return comboBox;
            }
            case FormFactory.FIELD_STRINGLIST: {
                // editable string list
                StringListTable stringList = new StringListTable();
                // The list table is stored, but its layout wrapper is what goes into the grid.
                field.gComponent = stringList;
                return stringList.getComponentForLayout();
            }
            case FormFactory.FIELD_STRINGTABLE: {
                // table
                StringTable stringTable = new StringTable();
                field.gComponent = stringTable;
                return stringTable.getComponentForLayout();
            }
            case FormFactory.FIELD_FORM:
            case FormFactory.FIELD_BORDERLESS_FORM: {
                // nested, non-scrollable form built from the FormSchema parameter
                ((FormSchema) field.gParm).setShowToolTip(gForm.canShowToolTip());
                // The nested form gets no scroll pane of its own so it grows inside the parent's
                // grid; the schema parameter must be a FormSchema, which gets this form's tooltip
                // setting first.
                Form dynamicForm = new Form((FormSchema)field.gParm, null, false);
                // Only FIELD_FORM gets the text-field border around its own empty border; the
                // borderless type keeps just the empty border.
                if (field.gType==FormFactory.FIELD_FORM) dynamicForm.setBorder(new CompoundBorder(UIManager.getBorder("TextField.border"), dynamicForm.getBorder()));
                
                // Actions inside the nested form go up through this form to its listener.
                dynamicForm.addActionListener(this);
                field.gComponent = dynamicForm;
                
                return dynamicForm.getComponentForLayout();
            }
            // Unknown object types show a fixed text instead of an editor; getData(FormField)
            // returns null for them.
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_UNKNOWN: {
                JLabel emptyFormLabel = new JLabel();
                emptyFormLabel.setPreferredSize(new Dimension(100, 19));
                emptyFormLabel.setText(NOT_EDITABLE_BY_USER);
                
                field.gComponent = emptyFormLabel;
                return emptyFormLabel;
            }
            case FormFactory.FIELD_FORMLIST: {
                // list of documents
                ((FormSchema) field.gParm).setShowToolTip(gForm.canShowToolTip());
                // The field parameter must be the FormSchema of each list entry; it gets this
                // form's tooltip setting before the table is built.
                ValidatingIDataListTable valuesList = new ValidatingIDataListTable((FormSchema)field.gParm);
                
                field.gComponent = valuesList;
                
                return valuesList.getComponentForLayout();
            }
            case FormFactory.FIELD_ASCII_STRING: {
                JTextField asciiField = new AsciiTextField();
                
                asciiField.addActionListener(Form.this);
                asciiField.setPreferredSize(new Dimension(100, 19));
                
                field.gComponent = asciiField;
                
                return asciiField;
            }
            case FormFactory.FIELD_TEXTAREA: {
                TextAreaPanel textArea = new TextAreaPanel();
                JTextArea component = textArea.getTextComponent();
                
                // Tab size 4 and a fixed-width font make tabbed text line up.
                component.setTabSize(4);
                component.setFont(ApplicationMediator.FONT_FIXEDWIDTH);
                
                field.gComponent = textArea;
                
                return textArea;
            }
            case FormFactory.FIELD_CHECKBOX: {
                JCheckBox checkBox = null;
                
                // A String parameter becomes the checkbox text; its item listener is added on the
                // first setData.
                if (field.gParm instanceof String) checkBox = new JCheckBox((String)field.gParm);
                else checkBox = new JCheckBox();
                
                field.gComponent = checkBox;
                
                return checkBox;
            }
            case FormFactory.FIELD_RADIOBUTTONS:
            case FormFactory.FIELD_HORIZONTAL_RADIOBUTTONS: {
                RadioButtonPanel buttonPanel;
                
                // RadioButtonPanel(0) is used for the horizontal type and the no-argument
                // constructor for the vertical one.
                if (field.gType==FormFactory.FIELD_RADIOBUTTONS) buttonPanel = new RadioButtonPanel();
                else buttonPanel = new RadioButtonPanel(0);
                
                field.gComponent = buttonPanel;
                
                // A String array parameter gives the button choices.
                if (field.gParm instanceof String[]) buttonPanel.setForm((String[]) field.gParm);
                
                return buttonPanel;
            }
            case FormFactory.FIELD_LEFTLABEL: {
                // A blank panel fills column 1 so the row shows only its left label; gComponent
                // stays unset and setEnabled skips the field.
                JPanel blankPanel = new JPanel();
                return blankPanel;
            }
            case FormFactory.FIELD_TOPLABEL: {
                // The label text is drawn in the editor column instead of column 0; a Font
                // parameter overrides its font.
                JLabel label = CaffeineUtils.createLabel(field.gLabel);
                
                field.gComponent = label;
                
                if (field.gParm instanceof Font) label.setFont((Font) field.gParm);
                
                return label;
            }
            case FormFactory.FIELD_TOPREADONLY: {
                // Shows the field's label text as read-only content, in the field's font if set,
                // otherwise fixed-width.
                readOnly = new ReadOnlyTextArea(field.gLabel);
                readOnly.setTabSize(4);
                
                if (field.gFont!=null) readOnly.setFont(field.gFont);
                else readOnly.setFont(ApplicationMediator.FONT_FIXEDWIDTH);
                
                field.gComponent = readOnly;
                
                return readOnly;
            }
            case FormFactory.FIELD_BUTTON: {
                // The button text is the field label, and clicks are forwarded as actions.
                JButton button = new JButton(field.gLabel);
                button.addActionListener(this);
                
                field.gComponent = button;
                
                return button;
            }
            case FormFactory.FIELD_RO_TEXTAREA: {
                readOnly = new ReadOnlyTextArea(field.gLabel);
                readOnly.setTabSize(4);
                readOnly.setFont(ApplicationMediator.FONT_FIXEDWIDTH);
                
                // Stores the layout component of the read-only area, the same object that is
                // placed in the grid.
                field.gComponent = readOnly.getComponentForLayout();
                
                return readOnly.getComponentForLayout();
            }
            case FormFactory.FIELD_SCROLLABLE_LABLE: {
                readOnly = new ReadOnlyTextArea(field.gLabel);
                readOnly.setTabSize(4);
                
                if (field.gFont!=null) readOnly.setFont(field.gFont);
                else readOnly.setFont(ApplicationMediator.FONT_FIXEDWIDTH);
                
                field.gComponent = readOnly.getComponentForLayout();
                
                return readOnly.getComponentForLayout();
            }
            case FormFactory.FIELD_LOCALIZABLE_FORMLIST: {
                ((FormSchema) field.gParm).setShowToolTip(gForm.canShowToolTip());
                LocalizableIDataListTable lValuesList = new LocalizableIDataListTable((FormSchema)field.gParm);
                
                field.gComponent = lValuesList;
                
                return lValuesList.getComponentForLayout();
            }
            case FormFactory.FIELD_ARBITRARY_FORM: {
                // The field parameter must be the IData that builds the table.
                IDataTable valuesTable = new IDataTable((IData)field.gParm);
                
                field.gComponent = valuesTable;
                
                return valuesTable.getComponentForLayout();
            }
            // Same fixed non-editable text as the unknown object type.
            case FormFactory.FIELD_EMPTY_FORMLIST: {
                JLabel labelObject = new JLabel();
                labelObject.setPreferredSize(new Dimension(100, 19));
                labelObject.setText(NOT_EDITABLE_BY_USER);
                
                field.gComponent = labelObject;
                return labelObject;
            }
            case FormFactory.FIELD_RO_STRINGLIST: {
                StringListTable roStringList = new StringListTable();
                
                // Removing Delete, Insert and Enter stops the list from adding, deleting or
                // editing rows from the keyboard.
                roStringList.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false));
                roStringList.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0, false));
                roStringList.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false));
                
                // Buttons, selection and cell editing are all turned off so the list only shows
                // its values.
                roStringList.setButtonsEnabled(false);
                roStringList.setColumnSelectionAllowed(false);
                roStringList.setCellSelectionEnabled(false);
                roStringList.setRowSelectionAllowed(false);
                
                ((CaffeineTableModel)roStringList.getModel()).setCellEditable(false);
                
                field.gComponent = roStringList;
                
                return roStringList.getComponentForLayout();
                
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE: {
                // Each scalar constrained type gets a text field with the matching validator type,
                // the field label and the type name.
                JTextField textFieldConstrainedObjectByte = new CaffeineTextField(false, null, ValidatorFactory.VALIDATOR_TYPE_BYTE, field.gLabel, JAVA_BYTE_TYPE, true);
                textFieldConstrainedObjectByte.addActionListener(Form.this);
                
                textFieldConstrainedObjectByte.setPreferredSize(new Dimension(100, 19));
                
                field.gComponent = textFieldConstrainedObjectByte;
                
                return textFieldConstrainedObjectByte;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN: {
                // The boolean type uses its own text field class, with the boolean validator.
                JTextField textFieldConstrainedObjectBoolean = new BooleanCaffeineTextField(true, ValidatorFactory.VALIDATOR_TYPE_BOOLEAN);
                textFieldConstrainedObjectBoolean.addActionListener(Form.this);
                
                textFieldConstrainedObjectBoolean.setPreferredSize(new Dimension(100, 19));
                
                field.gComponent = textFieldConstrainedObjectBoolean;
                
                return textFieldConstrainedObjectBoolean;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER: {
                JTextField textFieldConstrainedObjectCharacter = new CaffeineTextField(false, null, ValidatorFactory.VALIDATOR_TYPE_CHARACTER, field.gLabel, JAVA_CHARACTER_TYPE, true);
                textFieldConstrainedObjectCharacter.addActionListener(Form.this);
                
                textFieldConstrainedObjectCharacter.setPreferredSize(new Dimension(100, 19));
                
                field.gComponent = textFieldConstrainedObjectCharacter;
                
                return textFieldConstrainedObjectCharacter;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE: {
                JTextField textFieldConstrainedObjectDouble = new CaffeineTextField(false, null, ValidatorFactory.VALIDATOR_TYPE_DOUBLE, field.gLabel, JAVA_DOUBLE_TYPE, true);
                textFieldConstrainedObjectDouble.addActionListener(Form.this);
                
                textFieldConstrainedObjectDouble.setPreferredSize(new Dimension(100, 19));
                
                field.gComponent = textFieldConstrainedObjectDouble;
                
                return textFieldConstrainedObjectDouble;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT: {
                JTextField textFieldConstrainedObject_Float = new CaffeineTextField(false, null, ValidatorFactory.VALIDATOR_TYPE_FLOAT, field.gLabel, JAVA_FLOAT_TYPE, true);
                textFieldConstrainedObject_Float.addActionListener(Form.this);
                
                textFieldConstrainedObject_Float.setPreferredSize(new Dimension(100, 19));
                
                field.gComponent = textFieldConstrainedObject_Float;
                
                return textFieldConstrainedObject_Float;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER: {
                JTextField textFieldConstrainedObject_Integer = new CaffeineTextField(false, null, ValidatorFactory.VALIDATOR_TYPE_INTEGER, field.gLabel, JAVA_INTEGER_TYPE, true);
                textFieldConstrainedObject_Integer.addActionListener(Form.this);
                
                textFieldConstrainedObject_Integer.setPreferredSize(new Dimension(100, 19));
                
                field.gComponent = textFieldConstrainedObject_Integer;
                
                return textFieldConstrainedObject_Integer;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG: {
                JTextField textFieldConstrainedObject_Long = new CaffeineTextField(false, null, ValidatorFactory.VALIDATOR_TYPE_LONG, field.gLabel, JAVA_LONG_TYPE, true);
                textFieldConstrainedObject_Long.addActionListener(Form.this);
                
                textFieldConstrainedObject_Long.setPreferredSize(new Dimension(100, 19));
                
                field.gComponent = textFieldConstrainedObject_Long;
                
                return textFieldConstrainedObject_Long;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT: {
                JTextField textFieldConstrainedObject_Short= new CaffeineTextField(false, null, ValidatorFactory.VALIDATOR_TYPE_SHORT, field.gLabel, JAVA_SHORT_TYPE, true);
                textFieldConstrainedObject_Short.addActionListener(Form.this);
                
                textFieldConstrainedObject_Short.setPreferredSize(new Dimension(100, 19));
                
                field.gComponent = textFieldConstrainedObject_Short;
                
                return textFieldConstrainedObject_Short;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE: {
                JTextField textFieldConstrainedObjectDate = new CaffeineTextField(false, null, ValidatorFactory.VALIDATOR_TYPE_DATE, field.gLabel, JAVA_DATE_TYPE, true);
                textFieldConstrainedObjectDate.addActionListener(Form.this);
                
                textFieldConstrainedObjectDate.setPreferredSize(new Dimension(100, 19));
                field.gComponent = textFieldConstrainedObjectDate;
                
                return textFieldConstrainedObjectDate;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE_LIST: {
                // Each list constrained type gets a string list validated per entry, with the
                // field label and the type name.
                StringListTable byte_List = new StringListTable(ValidatorFactory.VALIDATOR_TYPE_BYTE, field.gLabel, JAVA_BYTE_TYPE);
                
                field.gComponent = byte_List;
                
                return byte_List.getComponentForLayout();
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN_LIST: {
                // Boolean lists use a separate table class, matching the special boolean handling
                // in getData(FormField).
                BooleanStringListTable booleanList = new BooleanStringListTable(ValidatorFactory.VALIDATOR_TYPE_BOOLEAN, field.gLabel, JAVA_BOOLEAN_TYPE);
                
                field.gComponent = booleanList;
                
                return booleanList.getComponentForLayout();
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER_LIST: {
                StringListTable character_List = new StringListTable(ValidatorFactory.VALIDATOR_TYPE_CHARACTER, field.gLabel, JAVA_CHARACTER_TYPE);
                
                field.gComponent = character_List;
                
                return character_List.getComponentForLayout();
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE_LIST: {
                StringListTable double_List = new StringListTable(ValidatorFactory.VALIDATOR_TYPE_DOUBLE, field.gLabel, JAVA_DOUBLE_TYPE);
                field.gComponent = double_List;
                
                return double_List.getComponentForLayout();
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT_LIST: {
                StringListTable float_List = new StringListTable(ValidatorFactory.VALIDATOR_TYPE_FLOAT, field.gLabel, JAVA_FLOAT_TYPE);
                
                field.gComponent = float_List;
                
                return float_List.getComponentForLayout();
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER_LIST: {
                StringListTable integer_List = new StringListTable(ValidatorFactory.VALIDATOR_TYPE_INTEGER, field.gLabel, JAVA_INTEGER_TYPE);
                
                field.gComponent = integer_List;
                
                return integer_List.getComponentForLayout();
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG_LIST: {
                StringListTable long_List = new StringListTable(ValidatorFactory.VALIDATOR_TYPE_LONG, field.gLabel, JAVA_LONG_TYPE);
                field.gComponent = long_List;
                
                return long_List.getComponentForLayout();
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT_LIST: {
                StringListTable short_List = new StringListTable(ValidatorFactory.VALIDATOR_TYPE_SHORT, field.gLabel, JAVA_SHORT_TYPE);
                field.gComponent = short_List;
                
                return short_List.getComponentForLayout();
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE_LIST: {
                StringListTable date_List = new StringListTable(ValidatorFactory.VALIDATOR_TYPE_DATE, field.gLabel, JAVA_DATE_TYPE);
                field.gComponent = date_List;
                
                return date_List.getComponentForLayout();
            }
        }
        return null;
    }
    
    /**
     * set the data for the given fieldType.
     *
     * @param field - the field whose component gets the value.
     * @param value - the value.
     *
     */
    @SuppressWarnings({"unchecked", "unchecked"})
    protected void setData(FormField field, Object value) {
        
        // Puts one value into one field's editor; a value of the wrong type is treated like null,
        // so the editor is cleared. This method also attaches the document and item listeners,
        // because createComponent does not.
        switch (field.gType) {
            case FormFactory.FIELD_STRING:
            case FormFactory.FIELD_RO_STRING:
            case FormFactory.FIELD_ASCII_STRING:
            case FormFactory.FIELD_NON_EMPTY_STRING: {
                // The cast only holds for single-line text editors, as createComponent builds them
                // for these types.
                JTextField textField = (JTextField)field.gComponent;
                
                // remove document listener because otherwise setModified(true) gets called
                textField.getDocument().removeDocumentListener(this);
                // Non-empty string fields are cleared with setText(null); the others get an empty
                // string.
                if (field.gType==FormFactory.FIELD_NON_EMPTY_STRING) {
                    textField.setText((value!=null && value instanceof String ? value.toString() : null));
                } else {
                    textField.setText((value!=null && value instanceof String ? value.toString() : ""));
                }
                // Added back after the text is set so only user edits reach insertUpdate and
                // removeUpdate.
                textField.getDocument().addDocumentListener(this);
                
                break;
            }
            case FormFactory.FIELD_PASSWORD: {
                PasswordField pswdField = (PasswordField)field.gComponent;
                
                // remove document listener because otherwise setModified(true) gets called
                pswdField.getDocument().removeDocumentListener(this);
                // A non-String value shows an empty password field.
                pswdField.setText((value!=null && value instanceof String ? (String) value : ""));
                pswdField.getDocument().addDocumentListener(this);
                
                break;
            }
            case FormFactory.FIELD_TEXTAREA:
            case FormFactory.FIELD_RO_TEXTAREA: {
                TextAreaPanel textArea = (TextAreaPanel)field.gComponent;
                
                // Text areas keep this panel's listeners during the load; setData(Object) marks
                // the form unedited afterwards.
                textArea.setText((value!=null && value instanceof String ? value.toString() : ""));
                
                break;
            }
            case FormFactory.FIELD_COMBOBOX:
            case FormFactory.FIELD_EDITCOMBOBOX: {
                // combo box, combo box edit field
                JComboBox comboBox = (JComboBox)field.gComponent;
                
                // remove item listener because otherwise setModified(true) gets called
                comboBox.removeItemListener(this);
                
                // A null value on a plain combo selects the first item when there is one; editable
                // combos get setSelectedItem(null), which leaves their editor text empty.
                if (value!=null || field.gType==FormFactory.FIELD_EDITCOMBOBOX) comboBox.setSelectedItem(value);
                else if (value==null && field.gType!=FormFactory.FIELD_EDITCOMBOBOX && comboBox.getItemCount()>0) comboBox.setSelectedIndex(0);
                
                // Added back after selecting, so the load does not mark the form edited.
                comboBox.addItemListener(this);
                
                break;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE: {
                // Scalar constrained values are shown as formatted text.
                setConstrainedObjectData(field, value);
                break;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN: {
                JTextField boolean_Display = (JTextField)field.gComponent;
                
                // remove document listener because otherwise setModified(true) gets called
                boolean_Display.getDocument().removeDocumentListener(this);
                // The value's toString is shown; getData turns the text back into a Boolean.
                boolean_Display.setText((value==null? null : value.toString()));
                boolean_Display.getDocument().addDocumentListener(this);
                break;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE_LIST: {
                // Constrained lists are shown as rows of formatted text.
                setConstrainedObjectListData(field, value);
                break;
            }
            case FormFactory.FIELD_FORM:
            case FormFactory.FIELD_BORDERLESS_FORM: {
                Form dynamicForm = (Form)field.gComponent;
                // A non-IData value passes null to the nested form, which clears all its fields.
                dynamicForm.setData((value==null || !(value instanceof IData) ? null :(IData)value));
                
                break;
            }
            case FormFactory.FIELD_FORMLIST:
            case FormFactory.FIELD_LOCALIZABLE_FORMLIST: {
                
                JComponent theFieldGComponent = field.gComponent;
                // Both list table classes get the same data; values that are not IData arrays
                // clear the list.
                if (theFieldGComponent instanceof IDataListTable) {
                    IDataListTable valuesList = (IDataListTable)field.gComponent;
                    valuesList.setData((value==null || !(value instanceof IData[]) ? null : (IData[])value));
                } else {  ValidatingIDataListTable valuesList = (ValidatingIDataListTable)field.gComponent;
                valuesList.setData((value==null || !(value instanceof IData[]) ? null : (IData[])value));
                }
                break;
            }
            case FormFactory.FIELD_ARBITRARY_FORM: {
                IDataTable valuesTable = (IDataTable)field.gComponent;
                valuesTable.setData((value==null || !(value instanceof IData) ? null : (IData)value));
                break;
            }
            case FormFactory.FIELD_CHECKBOX: {
                JCheckBox checkBox = (JCheckBox)field.gComponent;
                checkBox.removeItemListener(this);
                // Only the String "true" selects the box; a Boolean.TRUE object or "TRUE" leave it
                // unchecked. getData(FormField) writes back the strings "true" and "false".
                checkBox.setSelected(Boolean.TRUE.toString().equals(value));
                checkBox.addItemListener(this);
                break;
            }
            case FormFactory.FIELD_STRINGLIST:
            case FormFactory.FIELD_RO_STRINGLIST: {
                StringListTable stringList = (StringListTable)field.gComponent;
                // Anything other than a String array or null clears the list.
                stringList.setData((value==null || value instanceof String[]) ? (String[])value : null);
                break;
            }
            case FormFactory.FIELD_STRINGTABLE: {
                StringTable stringTable = (StringTable)field.gComponent;
                // Anything other than a String[][] or null clears the table.
                stringTable.setData((value==null || value instanceof String[][]) ? (String[][])value : null);
                break;
            }
            case FormFactory.FIELD_RADIOBUTTONS:
            case FormFactory.FIELD_HORIZONTAL_RADIOBUTTONS: {
                RadioButtonPanel buttonPanel = (RadioButtonPanel)field.gComponent;
                // The radio panel gets the raw value and decides itself what to select.
                buttonPanel.setData(value);
                break;
            }
        }
        
    }
    
    private void setConstrainedObjectData(FormField field, Object value){
        // Null stays null, so setText(null) clears the field.
        String display_String = null;
        if(value!=null){
            try{
                // Formats with the default locale for the field's type; any exception falls back
                // to the value's toString.
                UiFormatter focusLostFormatter = getUiFormatter(field.gType);
                display_String = focusLostFormatter.format(value);
            } catch(Exception e){
                display_String = value.toString();
            }
        }
        
        JTextField constrainedObject_Display = (JTextField)field.gComponent;
        // The listener is detached while setting the text so the load does not mark the form
        // edited.
        constrainedObject_Display.getDocument().removeDocumentListener(this);
        constrainedObject_Display.setText(display_String);
        constrainedObject_Display.getDocument().addDocumentListener(this);
    }
    
    private static UiFormatter getUiFormatter(int fieldType) throws Exception{
        
        UiFormatter focusLostFormatter = null;
        // Formatters use the JVM default locale, not the UI resource bundle.
        Locale localToFormatTo = Locale.getDefault();
        // Scalar and list types share a formatter; booleans and other types return null.
        switch(fieldType){
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE_LIST:
                focusLostFormatter = FormatFactory.getFormatterInstance(FormatFactory.FORMAT_TYPE_BYTE, localToFormatTo);
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER_LIST:
                focusLostFormatter = FormatFactory.getFormatterInstance(FormatFactory.FORMAT_TYPE_CHARACTER, localToFormatTo);
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE_LIST:
                focusLostFormatter = FormatFactory.getFormatterInstance(FormatFactory.FORMAT_TYPE_DOUBLE, localToFormatTo);
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT_LIST:
                focusLostFormatter = FormatFactory.getFormatterInstance(FormatFactory.FORMAT_TYPE_FLOAT, localToFormatTo);
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER_LIST:
                focusLostFormatter = FormatFactory.getFormatterInstance(FormatFactory.FORMAT_TYPE_INTEGER, localToFormatTo);
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG_LIST:
                focusLostFormatter = FormatFactory.getFormatterInstance(FormatFactory.FORMAT_TYPE_LONG, localToFormatTo);
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT_LIST:
                focusLostFormatter = FormatFactory.getFormatterInstance(FormatFactory.FORMAT_TYPE_SHORT, localToFormatTo);
                break;
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE_LIST:
                focusLostFormatter = FormatFactory.getFormatterInstance(FormatFactory.FORMAT_TYPE_DATE, localToFormatTo);
                break;
        }
        return focusLostFormatter;
    }
    
    private void setConstrainedObjectListData(FormField field, Object value){
        // The value must be an Object array, or the cast below throws ClassCastException; each
        // element becomes one row of text.
        StringListTable stringList = (StringListTable)field.gComponent;
        if(value!=null){
            Object[] theData = (Object[])value;
            Vector holdData = new Vector();
            if (theData!=null) {
                // Boolean lists are shown with toString, without a formatter.
                if(field.gType==FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN_LIST){
                    holdData = getConstrainedObjectListDataVector (theData, null);
                }else{
                    UiFormatter focusLostFormatter = null;
                    try{
                        focusLostFormatter = getUiFormatter(field.gType);
                        holdData = getConstrainedObjectListDataVector (theData, focusLostFormatter);
                        
                    } catch(Exception e){
                        // If the formatter cannot be created, every element falls back to
                        // toString.
                        holdData = getConstrainedObjectListDataVector(theData, null);
                    }
                }
            }
            // An empty array clears the list instead of showing zero rows.
            if(holdData.size()==0)
                stringList.setData(null);
            else
                stringList.setData( (String[])holdData.toArray(new String[0]));
        }else
            stringList.setData( null );
    }
    
    private Vector getConstrainedObjectListDataVector (Object[] theData, UiFormatter focusLostFormatter){
        
        Vector holdData = new Vector();
        // Keeps one row per element, in order; a null element becomes an empty row so positions do
        // not shift.
        for(int x=0; x<theData.length; x++){
            Object currentObject = theData[x];
            if(currentObject!=null){
                String currentString = null;
                // Formats each element separately, so one bad element falls back to toString
                // without affecting the others.
                if(focusLostFormatter!=null){
                    try{
                        currentString = focusLostFormatter.format(currentObject);
                    } catch(Exception e){
                        currentString = currentObject.toString();
                    }
                } else{
                    currentString = currentObject.toString();
                }
                holdData.add( currentString );
            } else{
                holdData.add("");
            }
        }
        return holdData;
    }
    
    /**
     * get the data for this sub object.
     *
     * @param field - the field whose value is read.
     * @return the value of the field.
     *
     */
    @SuppressWarnings({"unchecked", "unchecked"})
    protected Object getData(FormField field) {
        // Reads one field's value back. Plain text comes back as typed, constrained types go
        // through validators, and types with no value, such as labels and buttons, return null.
        switch (field.gType) {
            case FormFactory.FIELD_STRING:
            case FormFactory.FIELD_ASCII_STRING:
            case FormFactory.FIELD_NON_EMPTY_STRING: {
                JTextField textField = (JTextField)field.gComponent;
                
                // An empty field returns "", which getData() treats as missing.
                return textField.getText();
            }
            case FormFactory.FIELD_PASSWORD: {
                PasswordField pswdField = (PasswordField)field.gComponent;
                
                // The password is read as a char array and turned into a String.
                char[] text = pswdField.getPassword();
                if (text==null) return null;
                
                return new String(text);
            }
            case FormFactory.FIELD_TEXTAREA: {
                TextAreaPanel textArea = (TextAreaPanel)field.gComponent;
                return textArea.getText();
            }
            case FormFactory.FIELD_COMBOBOX: {
                // combo box
                JComboBox comboBox = (JComboBox)field.gComponent;
                // Returns the selected model item as it is, which need not be a String.
                return comboBox.getModel().getSelectedItem();
            }
            case FormFactory.FIELD_EDITCOMBOBOX: {
                // combo box edit field
                JComboBox comboBox = (JComboBox)field.gComponent;
                
                // The text typed in the editor is the value; pushing it into the model keeps the
                // selection in step with what was typed.
                JTextField editorField = (JTextField)comboBox.getEditor().getEditorComponent();
                String selectedItem = editorField.getText();
                comboBox.getModel().setSelectedItem(selectedItem);
                
                return selectedItem;
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE: {
                // Each scalar constrained type is validated and converted; failures are recorded
                // through showObjectCastError.
                return validateUiTextField(field, ValidatorFactory.VALIDATOR_TYPE_BYTE, JAVA_BYTE_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN: {
                JTextField currentBooleanInputArea = (JTextField)field.gComponent;
                String currentBooleanData = currentBooleanInputArea.getText();
                // Empty text gives null; other text becomes a Boolean, "True" in any case gives
                // true and anything else false.
                return getBooleanConstrainedObjectsData(currentBooleanData);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER: {
                return validateUiTextField(field, ValidatorFactory.VALIDATOR_TYPE_CHARACTER, JAVA_CHARACTER_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE: {
                
                return validateUiTextField(field, ValidatorFactory.VALIDATOR_TYPE_DOUBLE, JAVA_DOUBLE_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT: {
                return validateUiTextField(field, ValidatorFactory.VALIDATOR_TYPE_FLOAT, JAVA_FLOAT_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER: {
                return validateUiTextField(field, ValidatorFactory.VALIDATOR_TYPE_INTEGER, JAVA_INTEGER_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG: {
                return validateUiTextField(field, ValidatorFactory.VALIDATOR_TYPE_LONG, JAVA_LONG_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT: {
                return validateUiTextField(field, ValidatorFactory.VALIDATOR_TYPE_SHORT, JAVA_SHORT_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE: {
                return validateUiTextField(field, ValidatorFactory.VALIDATOR_TYPE_DATE, JAVA_DATE_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE_LIST: {
                return validateTblStringList(field, ValidatorFactory.VALIDATOR_TYPE_BYTE, JAVA_BYTE_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN_LIST: {
                StringListTable booleanList = (StringListTable)field.gComponent;
                Vector theBooleanVector = new Vector();
                
                // Each row becomes a Boolean in the same way as the scalar field; an empty row
                // gives a null element.
                String[] theBooleanDataAsArray = booleanList.getData();
                if(theBooleanDataAsArray!=null){
                    
                    for(int x=0; x<theBooleanDataAsArray.length; x++){
                        Boolean currentBoolean = (Boolean)getBooleanConstrainedObjectsData(theBooleanDataAsArray[x] );
                        theBooleanVector.add( currentBoolean );
                        
                    }
                }
                // An empty list gives null, not an empty array.
                if(theBooleanVector.size()==0)
                    return null;
                else
                    return (Boolean[])theBooleanVector.toArray(new Boolean[0]);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER_LIST: {
                
                return validateTblStringList(field, ValidatorFactory.VALIDATOR_TYPE_CHARACTER, JAVA_CHARACTER_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE_LIST: {
                return validateTblStringList(field, ValidatorFactory.VALIDATOR_TYPE_DOUBLE, JAVA_DOUBLE_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT_LIST: {
                
                return validateTblStringList(field, ValidatorFactory.VALIDATOR_TYPE_FLOAT, JAVA_FLOAT_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER_LIST: {
                
                return validateTblStringList(field, ValidatorFactory.VALIDATOR_TYPE_INTEGER, JAVA_INTEGER_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG_LIST: {
                return validateTblStringList(field, ValidatorFactory.VALIDATOR_TYPE_LONG, JAVA_LONG_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT_LIST: {
                return validateTblStringList(field, ValidatorFactory.VALIDATOR_TYPE_SHORT, JAVA_SHORT_TYPE);
            }
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE_LIST: {
                return validateTblStringList(field, ValidatorFactory.VALIDATOR_TYPE_DATE, JAVA_DATE_TYPE);
            }
            case FormFactory.FIELD_FORM:
            case FormFactory.FIELD_BORDERLESS_FORM: {
                Form dynamicForm = (Form) field.gComponent;
                // The nested form gets this form's include-empty setting before it is read, so the
                // setting applies at every level.
                dynamicForm.setIncludeEmptyValues(gIncludeEmptyValues);
                
                Object returnObject = dynamicForm.getData();
                // A nested conversion error is merged up here so callers only need to check the
                // top form.
                if(dynamicForm.hadDataConversionError()){
                  // If this form has no error yet, it takes over the nested flag and exception
                  // object, and the nested form is cleared so the same error is not merged again.
                  if(!hadDataConversionError()){
                    /*
                    * Take over the error of the nested form so it can be read from this form.
                    * Errors of further nested forms are added to the existing reason.
                    */
                    dataConversionErrorFlag = dynamicForm.hadDataConversionError();
                    dataConversionUiException = dynamicForm.getDataConversionUiException();
                    dynamicForm.resetDataConversionUiException();
                  }
                  else{
                    // Otherwise the nested reason is appended: with "A\n" here and "B\n" in the
                    // nested form the result is "A\nB\n\n". The nested form is not cleared in this
                    // branch.
                    String originalReason = getDataConversionUiException().getReason();
                    String newReason = null;
                    if(originalReason!=null){
                      newReason = originalReason + dynamicForm.getDataConversionUiException().getReason() + "\n";
                    } else{
                      newReason = dynamicForm.getDataConversionUiException().getReason();
                    }
                    getDataConversionUiException().setReason(newReason);
                  }
                }
                return returnObject;
            }
            case FormFactory.FIELD_FORMLIST:
            case FormFactory.FIELD_LOCALIZABLE_FORMLIST:
            {
                JComponent theFieldGComponent = field.gComponent;
                // Both list table classes return their rows as they are.
                if (theFieldGComponent instanceof IDataListTable) {
                    IDataListTable valuesList = (IDataListTable)field.gComponent;
                    return valuesList.getData();
                } else {  
                    //This will be a ValidatingIDataListTable...
                    ValidatingIDataListTable valuesList = (ValidatingIDataListTable)field.gComponent;
                    return valuesList.getData();
                }
            }
            case FormFactory.FIELD_ARBITRARY_FORM: {
                IDataTable valuesTable = (IDataTable)field.gComponent;
                // The table receives this form's include-empty setting.
                return valuesTable.getData(gIncludeEmptyValues);
            }
            case FormFactory.FIELD_CHECKBOX: {
                JCheckBox checkBox = (JCheckBox)field.gComponent;
                // Always returns "true" or "false", so a checkbox key is written even when empty
                // values are left out.
                return (checkBox.isSelected() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            }
            case FormFactory.FIELD_STRINGLIST:
            case FormFactory.FIELD_RO_STRINGLIST: {
                StringListTable stringList = (StringListTable)field.gComponent;
                // Read-only lists are read the same way as editable ones.
                return stringList.getData();
            }
            case FormFactory.FIELD_STRINGTABLE: {
                StringTable stringTable = (StringTable)field.gComponent;
                return stringTable.getData();
            }
            case FormFactory.FIELD_RADIOBUTTONS:
            case FormFactory.FIELD_HORIZONTAL_RADIOBUTTONS: {
                RadioButtonPanel buttonPanel = (RadioButtonPanel)field.gComponent;
                return buttonPanel.getData();
            }
            // Unknown object types never give a value, so they are written only as null with
            // gNullForEmpty and gIncludeEmptyValues.
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_UNKNOWN: {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Validates the text of a constrained text field and returns the converted value.
     * On a validation failure the conversion error is recorded and the unconverted
     * results value is returned; on an exception the raw text is returned.
     */
    private Object validateUiTextField(FormField field, Integer validType, String validTypeString){
        
        boolean hadError = false;
        // The field must hold a CaffeineTextField; the validator reads the text from the component
        // itself.
        CaffeineTextField currentUiTextField = (CaffeineTextField)field.gComponent;
        try{
            
            ValidatorFactory.getInstance();
            Validator focusLostValidator = ValidatorFactory.getValidatorInstance(validType);
            ValidationResults results = focusLostValidator.validate(currentUiTextField);
            
            // On failure the error is recorded and the value the validator produced is returned
            // without conversion.
            if(!results.didPass()){
                hadError = true;
                Integer validationErrorType = results.getValidationErrorType();
                // A wrong-class result is thrown into this method's own catch, so no error is
                // recorded and the raw text is returned.
                if(validationErrorType==AbstractValidator.VALIDATION_ERROR_VALUE_CLASS_WRONG)
                    throw new Exception(" We passed data that was not a String to a String only Validator!");
                showObjectCastError(field, validTypeString );
            }
            // Each branch below returns this same object, so the result has whatever runtime type
            // the validator produced.
            Object castIt = results.getResultsValue();
            if(hadError){
                return castIt;
            }
            if(castIt instanceof Integer){
                return (Integer)castIt;
            } else if(castIt instanceof Long){
                return (Long)castIt;
            } else if(castIt instanceof Short){
                return (Short)castIt;
            } else if(castIt instanceof Byte){
                return (Byte)castIt;
            } else if(castIt instanceof Double){
                return (Double)castIt;
            } else if(castIt instanceof Float){
                return (Float)castIt;
            } else if(castIt instanceof Character){
                return (Character)castIt;
            } else if(castIt instanceof Date){
                return (Date)castIt;
            } else
                return castIt;
        } catch (Exception e){
            // Any exception is printed to standard error and the text is returned as it is.
            e.printStackTrace();
            return currentUiTextField.getText();
        }
    }
    
    /**
     * Validates every entry of a constrained string list and returns the converted values
     * as a typed array. On a validation failure the conversion error is recorded and an
     * Object array of the results values is returned.
     */
    private Object[] validateTblStringList(FormField field, Integer validType, String validTypeString){
        boolean hadError = false;
        
        //An object vector at the end just for the toArray method.
        Vector returnValues = new Vector();
        // The field must hold a StringListTable; each row is validated on its own.
        StringListTable currentTblStringList = (StringListTable)field.gComponent;
        try{
            ValidatorFactory.getInstance();
            Validator focusLostValidator = ValidatorFactory.getValidatorInstance(validType);
            
            String[] allTheData = currentTblStringList.getData();
            // A list with no data gives null.
            if(allTheData==null)
                return null;
            
            for(int x=0; x<allTheData.length; x++){
                String currentString = allTheData[x];
                // Every row is validated even after one fails, so the reason gets one line per bad
                // row.
                ValidationResults results = focusLostValidator.validate(currentString);
                
                if(!results.didPass()){
                    hadError = true;
                    Integer validationErrorType = results.getValidationErrorType();
                    if(validationErrorType==AbstractValidator.VALIDATION_ERROR_VALUE_CLASS_WRONG)
                        throw new Exception(" We passed data that was not a String to a String only Validator!");
                    showObjectCastError(field, validTypeString );
                }
                // The validator's value is kept for each row, failed or not, so the result keeps
                // one element per row.
                returnValues.add( results.getResultsValue() );
            }
            // A list with no rows gives null.
            if(returnValues.size()==0){
                return null;
                
            }else if(hadError){
                // After any failure an Object array is returned, since the values may be of mixed
                // types.
                return returnValues.toArray();
            }
            // The array type follows the first element: if it is an Integer the rows go into an
            // Integer array. If a later element has another type, toArray throws
            // ArrayStoreException, which the catch turns into null.
            if(returnValues.elementAt(0) instanceof Integer){
                return (Integer[])returnValues.toArray( new Integer[0] );
            } else if(returnValues.elementAt(0) instanceof Long){
                return (Long[])returnValues.toArray( new Long[0] );
            } else if(returnValues.elementAt(0) instanceof Short){
                return (Short[])returnValues.toArray( new Short[0] );
            } else if(returnValues.elementAt(0) instanceof Byte){
                return (Byte[])returnValues.toArray( new Byte[0] );
            } else if(returnValues.elementAt(0) instanceof Double){
                return (Double[])returnValues.toArray( new Double[0] );
            } else if(returnValues.elementAt(0) instanceof Float){
                return (Float[])returnValues.toArray( new Float[0] );
            } else if(returnValues.elementAt(0) instanceof Character){
                return (Character[])returnValues.toArray( new Character[0] );
            } else if(returnValues.elementAt(0) instanceof Date){
                return (Date[])returnValues.toArray( new Date[0] );
            } else{
                return returnValues.toArray();
            }
        } catch (Exception e){
            // Any exception, including the one thrown for a wrong-class result, is printed and
            // gives null.
            e.printStackTrace();
            return null;
            
        }
    }
    
    /**
     * Boolean field - Transform
     *
     * @param  currentBooleanData   the string data entered into the CaffeineTextField
     * @return                      null or a Boolean object
     */
    private static Object getBooleanConstrainedObjectsData(String currentBooleanData){
        Object theBooleanObject = null;
        // Null or empty text gives null so the key can be left out.
        if(currentBooleanData==null || currentBooleanData.length()==0){
            return null;
        } else{
            // Parses without throwing: "true" in any case gives true, anything else such as "yes"
            // gives false.
            theBooleanObject = new Boolean(currentBooleanData);
        }
        return theBooleanObject;
    }
    /**
     * Records a conversion error for the given field and remembers its component.
     */
    private void showObjectCastError(FormField field, String theTypeString){
        // The first error of a pass creates the exception with the problem text and an empty
        // reason and sets the flag; later errors only append.
        if(dataConversionUiException==null){
            dataConversionErrorFlag = true;
            dataConversionUiException = new FormattedException(new Exception());
            dataConversionUiException.setProblem(DATA_ENTRY_ERROR_PROBLEM);
            dataConversionUiException.setReason("");
        }
        // One line per failing field is appended, built from the field label and type name; two
        // failing fields give two lines.
        String concatString = dataConversionUiException.getReason();
        String[] args = {field.gLabel, theTypeString };
        String errorReason = concatString + CaffeineStrings.get(CaffeineStrings.CONSTRAINED_OBJECT_CONVERSION_REASON, args) + "\n";
        // The component is saved after the reason, and each new error replaces it, so it names the
        // last failing field.
        dataConversionUiException.setReason( errorReason );
        
        // NOW set the dataConversionComponent...
        dataConversionComponent = field.gComponent;
        
    }
    
    
    /**
     * Returns the component whose data could not be converted.
     */
    public JComponent getDataConversionComponent() {
        // Only fields of this form set it; merging a nested error copies the flag and exception
        // but not this component, and resetDataConversionUiException does not clear it.
        return dataConversionComponent;
    }
    
    
    /**
     * set the constraints for the given fieldType.
     *
     * @param field - the field whose component is laid out.
     * @param gbc - the constraints to set.
     *
     */
    private void setConstraints(FormField field, GridBagConstraints gbc) {
        
        // Per-type layout defaults, applied before the field's own constraint table.
        switch (field.gType) {
            case FormFactory.FIELD_STRING:
            case FormFactory.FIELD_RO_STRING:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_UNKNOWN:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE:
            case FormFactory.FIELD_ASCII_STRING:
            case FormFactory.FIELD_NON_EMPTY_STRING: {
                // Single-line editors stretch only in width and get no vertical weight.
                gbc.fill = GridBagConstraints.HORIZONTAL;
                break;
            }
            case FormFactory.FIELD_COMBOBOX:
            case FormFactory.FIELD_EDITCOMBOBOX:
            case FormFactory.FIELD_BUTTON: {
                // Combos and buttons keep their natural size.
                gbc.fill = GridBagConstraints.NONE;
                break;
            }
            case FormFactory.FIELD_STRINGLIST:
            case FormFactory.FIELD_STRINGTABLE:
            case FormFactory.FIELD_RO_STRINGLIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT_LIST:
            case FormFactory.FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE_LIST:
            {
                // A Double parameter sets the list's vertical weight; otherwise lists get
                // RESIZABLE_WEIGHTY.
                if (field.gParm instanceof Double) gbc.weighty = ((Double) field.gParm).doubleValue();
                else gbc.weighty = RESIZABLE_WEIGHTY;
                break;
            }
            case FormFactory.FIELD_FORM:
            case FormFactory.FIELD_BORDERLESS_FORM:
            {
                Form dynamicForm = (Form)field.gComponent;
                // The nested form's total weight is used, so a nested form with only text fields
                // gets 0 and one holding a list gets 1. The nested filler panel does not count.
                gbc.weighty = dynamicForm.getTotalWeightY();
                break;
            }
            case FormFactory.FIELD_TEXTAREA:
            case FormFactory.FIELD_RO_TEXTAREA: {
                
                // A Double parameter sets the weight; otherwise the area is made four lines tall,
                // a preferred height of 20 becoming 80, and gets weight 1.
                if (field.gParm instanceof Double) gbc.weighty = ((Double) field.gParm).doubleValue();
                else {
                    field.gComponent.setPreferredSize(new Dimension(field.gComponent.getPreferredSize().width, 4*field.gComponent.getPreferredSize().height));
                    gbc.weighty = RESIZABLE_WEIGHTY;
                }
                break;
            }
            case FormFactory.FIELD_FORMLIST:
            case FormFactory.FIELD_ARBITRARY_FORM:
            case FormFactory.FIELD_LOCALIZABLE_FORMLIST:
            {
                // Document lists and arbitrary document tables always take extra height.
                gbc.weighty = RESIZABLE_WEIGHTY;
                break;
            }
            case FormFactory.FIELD_CHECKBOX: {
                // Checkboxes get no top inset so they sit closer to the row above.
                gbc.insets = new Insets(0, 5, 0, 5);
                break;
            }
        }
    }
    
    
    /**
     * Test method for the Form.
     */
    
    public static void main(String[] args) {
        
        
        // Standalone tester: sets up the application objects, then shows a form with a top label
        // and a borderless nested form holding horizontal radio buttons.
        final ApplicationMediator app= ApplicationMediator.create();
        app.setProductionBuild(false);
        app.processArgs( args );
        Icons.create();
        CaffeinePreferences.create();
        final DefaultFrame frame = new DefaultFrame("Form tester");
        frame.getContentPane().setLayout(new BorderLayout());
        IData labels = IDataFactory.create();
        IDataCursor cursor = labels.getCursor();
        cursor.first();
        cursor.insertAfter("buttons", "buttonsLabel");
        cursor.destroy();
        
        IData input = IDataFactory.create();
        
        IDataCursor cursor2 = input.getCursor();
        cursor2.first();
        String[] buttonData = { "a", "b", "c" };
        cursor2.insertAfter("buttons", buttonData);
        cursor2.destroy();
        
        // The outer schema holds the top label and the nested form; the nested schema holds the
        // radio field.
        FormSchema schema = new FormSchema();
        FormField label0 = new FormField("topLabel", "topLabelkey", FormFactory.FIELD_TOPLABEL);
        schema.addField(label0);
        
        FormSchema subSchema = new FormSchema();
        
        // The String array parameter gives the radio choices "a", "b" and "c".
        FormField buttonField = new FormField(null, "buttonsKey", FormFactory.FIELD_HORIZONTAL_RADIOBUTTONS, buttonData);
        subSchema.addField(buttonField);
        
        // The nested schema is passed as the field parameter, as createComponent expects for this
        // type.
        FormField subForm = new FormField(null, "subform", FormFactory.FIELD_BORDERLESS_FORM, subSchema);
        schema.addField(subForm);
        
        final Form instance = FormFactory.createFormView(schema);
        
        JButton getDataButton = new JButton();
        
        getDataButton.addActionListener(new ActionListener(){
            
            public void actionPerformed(final ActionEvent e){
                // Reads the current form data each time the bottom button is pressed.
                IData output = (IData)instance.getData();
                
            }
        });
        
        
        JButton setDataButton = new JButton();
        
        setDataButton.addActionListener(new ActionListener(){
            
            public void actionPerformed(final ActionEvent e){
                
                // Builds a new IData with one entry and loads it into the form each time the top
                // button is pressed.
                IData newInput = IDataFactory.create();
                IDataCursor newInputCursor = newInput.getCursor();
                newInputCursor.first();
                newInputCursor.insertAfter("buttonsKey", "c");
                newInputCursor.destroy();
                
                instance.setData(newInput);
                
                
            }
            
        });
        
        
        // The layout component is added, which is the scroll pane when the form is scrollable.
        frame.getContentPane().add(instance.getComponentForLayout(), BorderLayout.CENTER);
        frame.getContentPane().add(getDataButton, BorderLayout.SOUTH);
        frame.getContentPane().add(setDataButton, BorderLayout.NORTH);
        
        
        frame.setSize(500, 500);
        frame.addAppCloser();
        frame.setVisible(true);
        
        
        
    }
    
    
    
}
