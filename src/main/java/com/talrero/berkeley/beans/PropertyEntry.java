package com.talrero.berkeley.beans;

import com.talrero.berkeley.editors.BooleanEditor;
import com.talrero.berkeley.editors.ComplexEditor;
import com.talrero.berkeley.editors.ErrorReporter;
import com.talrero.berkeley.editors.GenericEditor;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.table.TableCellEditor;

/**
 * A row of the property sheet: one property of a bean, read and written through its descriptor,
 * with the editors that show and change its value. Rows that group other rows keep them in their
 * sub vector.
 */
public class PropertyEntry {

    /**
     * These are the choices of the boolean editor, in this order.
     */
    private static final String[] BOOLEAN_VALUES = { "True", "False" };

    private PropertyDescriptor descriptor;
    private Object bean;
    private Object parent;
    private PropertiesPanel.ClientCallback clientHandler;
    private ErrorReporter errorReporter;
    private Vector subVector = new Vector();

    /**
     * This is set once the lookup has run, so a property with no editor is not searched again.
     */
    private boolean editorsLooked;
    private PropertyEditor propertyEditor;
    private GenericEditor genericEditor;
    private TableCellPropertyEditor tcPropertyEditor;
    private TableCellPropertyEditor tcPropertyRenderer;
    private GenericEditor booleanEditor;

    /**
     * @param aDescriptor the property, or null for a row that only groups others
     * @param aBean the bean the property belongs to
     * @param aParent the object that owns the row's value: the bean shown in the sheet
     */
    public PropertyEntry(PropertyDescriptor aDescriptor, Object aBean, Object aParent,
                         PropertiesPanel.ClientCallback aClientHandler, ErrorReporter anErrorReporter) {
        descriptor = aDescriptor;
        bean = aBean;
        parent = aParent;
        clientHandler = aClientHandler;
        errorReporter = anErrorReporter;
    }

    public PropertyDescriptor getDescriptor() {
        return descriptor;
    }

    public Object getBean() {
        return bean;
    }

    public Object getParent() {
        return parent;
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getDisplayName() {
        return descriptor.getDisplayName();
    }

    public String getDescription() {
        return descriptor.getShortDescription();
    }

    public String getTooltipText() {
        return getDescription();
    }

    public String toString() {
        return getDisplayName();
    }

    /**
     * A property is read-only when it cannot be written or its descriptor says it is not editable.
     */
    public boolean isReadOnly() {
        if (descriptor.getWriteMethod() == null) {
            return true;
        }
        // Only an EDITABLE attribute of Boolean.FALSE makes a writable property read-only. A
        // missing attribute leaves it editable.
        return Boolean.FALSE.equals(descriptor.getValue(GenericEditor.EDITABLE));
    }

    /**
     * The rows shown under this one.
     */
    public Vector getSubVector() {
        return subVector;
    }

    public void clearSubVector() {
        // Children are cleared depth first, before they are removed here.
        for (int i = 0; i < subVector.size(); i++) {
            Object child = subVector.elementAt(i);
            if (child instanceof PropertyEntry) {
                ((PropertyEntry) child).clearSubVector();
            }
        }
        subVector.removeAllElements();
    }

    /**
     * The property's current value, or null when it cannot be read.
     */
    public Object getValue() {
        if (descriptor == null || bean == null) {
            return null;
        }
        Method readMethod = descriptor.getReadMethod();
        if (readMethod == null) {
            return null;
        }
        try {
            // A getter that fails is reported and gives null. So null can mean either a null value
            // or a failed read.
            return readMethod.invoke(bean, new Object[0]);
        } catch (IllegalAccessException e) {
            reportError(e);
        } catch (InvocationTargetException e) {
            reportError(e);
        }
        return null;
    }

    /**
     * Writes the property. Text given for a property of another type is converted by the
     * property's editor. Returns whether the value was written.
     */
    public boolean setValue(Object value) {
        Method writeMethod = descriptor.getWriteMethod();
        // Without a setter or a bean, false is returned and nothing is reported.
        if (writeMethod == null || bean == null) {
            return false;
        }
        try {
            Class type = descriptor.getPropertyType();
            // Only text for a property whose type is neither String nor Object is converted. For
            // example, "12" for an int property goes through setAsText and becomes Integer 12.
            // With no editor, the text is passed unchanged, and the setter's rejection is reported
            // below.
            if (value instanceof String && type != String.class && type != Object.class) {
                PropertyEditor editor = getConversionEditor();
                if (editor != null) {
                    // setAsText may throw IllegalArgumentException for text it cannot parse. That
                    // is caught and reported below.
                    editor.setAsText((String) value);
                    value = editor.getValue();
                }
            }
            writeMethod.invoke(bean, new Object[] { value });
            return true;
        } catch (IllegalArgumentException e) {
            reportError(e);
        } catch (IllegalAccessException e) {
            reportError(e);
        } catch (InvocationTargetException e) {
            // The setter's own exception is reported, so the message shows its cause. An Error
            // keeps the wrapper.
            reportError(e.getTargetException() instanceof Exception
                    ? (Exception) e.getTargetException() : e);
        }
        return false;
    }

    /**
     * An error goes to the error reporter first, then to the client, and only otherwise to the
     * stack trace.
     */
    private void reportError(Exception e) {
        String message = getDisplayName() + ": " + e.getMessage();
        if (errorReporter != null) {
            errorReporter.reportError(message, e);
        } else if (clientHandler != null) {
            clientHandler.reportError(message, e);
        } else {
            e.printStackTrace();
        }
    }

    private PropertyEditor getConversionEditor() {
        PropertyEditor editor = getEditor();
        if (editor == null) {
            // A property with a generic editor has no java.beans editor, so the editor registered
            // for its type converts text.
            editor = PropertyEditorManager.findEditor(descriptor.getPropertyType());
        }
        return editor;
    }

    /**
     * Finds the editors once: a descriptor's editor class that is a GenericEditor gives the
     * generic editor; any other editor class, or the one registered for the property's type,
     * gives the java.beans property editor.
     */
    private void lookUpEditors() {
        if (editorsLooked || descriptor == null) {
            return;
        }
        // The flag is set before the lookup, so a lookup that fails is not retried.
        editorsLooked = true;
        Class editorClass = descriptor.getPropertyEditorClass();
        // A generic editor takes precedence, and the java.beans editor then stays null.
        if (editorClass != null && GenericEditor.class.isAssignableFrom(editorClass)) {
            genericEditor = constructGenericEditor(editorClass);
            return;
        }
        if (editorClass != null && PropertyEditor.class.isAssignableFrom(editorClass)) {
            try {
                propertyEditor = (PropertyEditor) editorClass.newInstance();
            } catch (InstantiationException e) {
                reportError(e);
            } catch (IllegalAccessException e) {
                reportError(e);
            }
        }
        // The editor registered for the type is used when the descriptor names none, names a class
        // that is not a PropertyEditor, or names one that could not be created.
        if (propertyEditor == null && descriptor.getPropertyType() != null) {
            propertyEditor = PropertyEditorManager.findEditor(descriptor.getPropertyType());
        }
    }

    private GenericEditor constructGenericEditor(Class editorClass) {
        GenericEditor editor = null;
        // The client may construct the editor itself. Otherwise the no-argument constructor is
        // used.
        if (clientHandler != null) {
            editor = clientHandler.constructEditor(editorClass);
        }
        try {
            if (editor == null) {
                editor = (GenericEditor) editorClass.newInstance();
            }
        } catch (InstantiationException e) {
            reportError(e);
            return null;
        } catch (IllegalAccessException e) {
            reportError(e);
            return null;
        }
        // A ComplexEditor gets the bean, the EDITOR_ARGS attribute and the reporter. That
        // attribute must be an Object[] or absent here, since it is cast.
        if (editor instanceof ComplexEditor) {
            ((ComplexEditor) editor).setupEditorContext(bean,
                    (Object[]) descriptor.getValue(GenericEditor.EDITOR_ARGS), errorReporter);
        }
        return editor;
    }

    /**
     * The java.beans editor of the property, or null when it has a generic editor or none.
     */
    public PropertyEditor getEditor() {
        lookUpEditors();
        return propertyEditor;
    }

    /**
     * The generic editor the descriptor names, or null.
     */
    public GenericEditor getGenericEditor() {
        lookUpEditors();
        return genericEditor;
    }

    /**
     * The table cell editor built around the property's java.beans editor.
     */
    public TableCellEditor getTCPropertyEditor() {
        // The cell editor is built once, on first use, around the shared java.beans editor.
        if (tcPropertyEditor == null && getEditor() != null) {
            tcPropertyEditor = new TableCellPropertyEditor(getEditor());
        }
        return tcPropertyEditor;
    }

    /**
     * The renderer built around the property's java.beans editor; it has its own editor
     * instance, so rendering does not disturb an edit in progress.
     */
    public TableCellPropertyEditor getTCPropertyRenderer() {
        if (tcPropertyRenderer == null && getEditor() != null) {
            PropertyEditor rendererEditor = null;
            try {
                // A second instance comes from the editor's no-argument constructor. If that
                // fails, the renderer shares the editor.
                rendererEditor = (PropertyEditor) getEditor().getClass().newInstance();
            } catch (Exception e) {
                rendererEditor = getEditor();
            }
            tcPropertyRenderer = new TableCellPropertyEditor(rendererEditor);
        }
        return tcPropertyRenderer;
    }

    /**
     * The True/False list editor of boolean properties.
     */
    public TableCellEditor getBooleanEditor() {
        if (booleanEditor == null) {
            BooleanEditor editor = new BooleanEditor();
            // The array of choices is passed as the single editor argument.
            editor.setupEditorContext(bean, new Object[] { BOOLEAN_VALUES }, errorReporter);
            booleanEditor = editor;
        }
        return booleanEditor;
    }

    /**
     * The arguments of the validating text field that edits the property as text, or an empty
     * array when it is edited as plain text.
     */
    public Object[] getComplexEditorArguments() {
        Object arguments = (descriptor == null) ? null : descriptor.getValue(GenericEditor.EDITOR_ARGS);
        // An EDITOR_ARGS value that is not an array counts as absent.
        if (arguments instanceof Object[]) {
            return (Object[]) arguments;
        }
        return new Object[0];
    }
}
