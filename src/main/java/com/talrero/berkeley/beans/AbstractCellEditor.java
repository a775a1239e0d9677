/*
 * Keeps cell editor listeners in an EventListenerList and notifies them with a ChangeEvent whose
 * source is this editor when stopCellEditing or cancelCellEditing is called. By default every
 * event makes a cell editable, selection is not requested and the editor value is null.
 */
package com.talrero.berkeley.beans;

import java.util.EventObject;

import javax.swing.CellEditor;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

/**
 * Base of the tree table's cell editors: it keeps the editor listeners and tells them when
 * editing stops or is cancelled.
 */
public class AbstractCellEditor implements CellEditor {

    /**
     * Holds class and listener pairs side by side; cleanup swaps in a new list, so listeners added
     * earlier get no later events.
     */
    protected EventListenerList listenerList = new EventListenerList();

    public Object getCellEditorValue() {
        return null;
    }

    public boolean isCellEditable(EventObject e) {
        return true;
    }

    public boolean shouldSelectCell(EventObject anEvent) {
        return false;
    }

    /**
     * Stopping always succeeds: the listeners are told first, then true is returned.
     */
    public boolean stopCellEditing() {
        fireEditingStopped();
        return true;
    }

    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    public void addCellEditorListener(CellEditorListener l) {
        listenerList.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        listenerList.remove(CellEditorListener.class, l);
    }

    /**
     * Forgets every listener, so a replaced editor keeps nothing alive.
     */
    public void cleanup() {
        listenerList = new EventListenerList();
    }

    protected void fireEditingStopped() {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent event = null;
        // The flat array holds class, listener pairs, so the loop steps by two from the last pair
        // down, newest listener first; with two listeners the length is 4 and i runs 2, then 0.
        // One event is made lazily and shared by all.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CellEditorListener.class) {
                if (event == null) {
                    event = new ChangeEvent(this);
                }
                ((CellEditorListener) listeners[i + 1]).editingStopped(event);
            }
        }
    }

    /**
     * Same walk as fireEditingStopped, calling editingCanceled instead.
     */
    protected void fireEditingCanceled() {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent event = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CellEditorListener.class) {
                if (event == null) {
                    event = new ChangeEvent(this);
                }
                ((CellEditorListener) listeners[i + 1]).editingCanceled(event);
            }
        }
    }
}
