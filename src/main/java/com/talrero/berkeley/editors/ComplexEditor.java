package com.talrero.berkeley.editors;

/**
 * The ComplexEditor interface should be implemented by editors which require additional
 * context to fully initialize.
 */
public interface ComplexEditor
{
    /**
     * This method is called to set up the Editor.
     *
     * @param bean          The property's bean instance
     * @param editorContext The editor arguments
     * @param errorReporter A mechanism for reporting configuration errors.
     */
    void setupEditorContext ( Object bean, Object[] editorContext, ErrorReporter errorReporter );
}
