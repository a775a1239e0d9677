/*
 * Property editor base whose final setEditable stores the flag and then calls the _setEditable
 * hook, which subclasses override.
 */
package com.talrero.berkeley.util;

import java.beans.PropertyEditorSupport;

public class PropertyEditorBase extends PropertyEditorSupport {
    protected boolean _editable = true;

    public final void setEditable(boolean ed) {
	_editable = ed;
	_setEditable(ed);
    }

    protected void _setEditable(boolean ed) {;}

    public boolean isEditable() {return _editable;}
}
