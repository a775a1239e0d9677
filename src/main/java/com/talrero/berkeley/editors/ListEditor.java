package com.talrero.berkeley.editors;

import com.talrero.caffeine.plaf.CaffeineComboBoxUI;
import com.talrero.caffeine.utils.ComboBoxUtils;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Supplies choices either from a fixed list or from a QueryListInterface; a non-null fixed list
 * always takes precedence over the query.
 */
public class ListEditor extends GenericEditor implements ComplexEditor
{
	protected JComboBox _combo;
	protected JComboBox _renderBox;
	protected DefaultComboBoxModel _renderModel;
	protected ComboBoxModel _model;
	protected List _fixedList;
	List _dynamicList; // cached from query in _query
	QueryListInterface _query;
	protected Object _selectedItem;

	public ListEditor() {
		_model = new ComboModel();
	}
	
	public ListEditor(List fixedValueSet, int selected) {
		_fixedList = fixedValueSet;
		// Throws if selected is outside the list bounds; the chosen element becomes the initial
		// selection.
		_selectedItem = _fixedList.get(selected);
		_model = new ComboModel();
	}

	public void setQueryHandler( QueryListInterface query )
	{
		_query = query;
	}
	
	public List getAllEditorValues()
	{
		// Returns null when neither a fixed list nor a query has been supplied.
		if (_fixedList == null)
		{
			if (_query != null)
				return _query.getValues();
			return null;
		}
		return _fixedList;
	}
	
	/**
	 * This function expects the first element of the arguments array to be a List or array of values
	 * for this editor, or a QueryListInterface supplying them.
	 */
	public void setupEditorContext(Object bean, Object[] args, ErrorReporter errorReporter)
	{
		if (args != null && args.length > 0
         && args[0] != null)
		{
			// Only the first argument is inspected; a value of any other type leaves the current
			// list and query unchanged.
			if (args[0] instanceof List)
				_fixedList = (List) args[0];
			else
			if (args[0] != null
             && args[0].getClass().isArray()) 
				_fixedList = Arrays.asList((Object[]) args[0]);
			else
			if (args[0] instanceof QueryListInterface)
				_query = (QueryListInterface) args[0];
		}
	}


	/**
	 * This function expects the first element of the arguments array to be a List or array of values
	 * for this editor, or a QueryListInterface supplying them.
	 */
	public void setupEditorContext(Object bean, Object[] args, ErrorReporter errorReporter, boolean editable)
	{
		if (args != null && args.length > 0
         && args[0] != null)
		{
			if (args[0] instanceof List)
				_fixedList = (List) args[0];
			else
			if (args[0] != null
             && args[0].getClass().isArray()) 
				_fixedList = Arrays.asList((Object[]) args[0]);
			else
			if (args[0] instanceof QueryListInterface)
				_query = (QueryListInterface) args[0];
		}
		// Editability is applied even when args carries no values.
		setEditable(editable);
	}

	public void setInitialValue(Object value)
	{
		_selectedItem = value;
	}

	public boolean stopCellEditing()
	{
		// Commits typed text in an editable combo, but only while the popup is closed so a popup
		// choice is not overwritten.
		if (isEditable() && !_combo.isPopupVisible())
		{
			// Simulate the situation where the cell editor was left through the Enter key
			_combo.actionPerformed(null);
		}
		return super.stopCellEditing();
	}

	public Object getEditorValue()
	{
		// The query may designate one item as meaning "no value", which is reported as null.
		if (_query != null) {
			if (_query.isNullItem(_selectedItem) )
				return null;
			else
				return _selectedItem;
		}
		else
			return _selectedItem;
	}
	
	// Index of the fixed list item selected when no value has been set.
	public int getSelectedItem()
	{
		// Subclasses override this to choose a different default; an index at or past the list
		// size leaves the selection null.
		return 0;
	}
	
	protected class ComboModel implements ComboBoxModel {
		Vector _listeners = new Vector();
		public ComboModel() {}
		public void addListDataListener(ListDataListener l) {
			_listeners.add(l);
		}
		public void removeListDataListener(ListDataListener l) {
			_listeners.remove(l);
		}
		public Object getElementAt(int index) {
			if (_fixedList != null)
				return _fixedList.get(index);
			// The query result is cached on first access here, while getSize refreshes it on every
			// call.
			if (_dynamicList == null)
				_dynamicList = _query.getValues();
			return _dynamicList.get(index);
		}
		public int getSize() {
			if (_fixedList != null)
				return _fixedList.size();
			// Re-queries each time so a changing query result is picked up; this throws if neither
			// list nor query is set.
			_dynamicList = _query.getValues();
			return _dynamicList.size();
		}
		public Object getSelectedItem() {
			if (_selectedItem == null) {
				if (_query != null) {
					if (_dynamicList == null)
						_dynamicList = _query.getValues();
					// query item selection normally handled by setSelectedItem(anItem)
				}
				else {
					// Without a query, an unset selection falls back to the default index of the
					// fixed list.
					if (_fixedList.size() > ListEditor.this.getSelectedItem())
						_selectedItem = _fixedList.get(ListEditor.this.getSelectedItem());
				}
			}
			return _selectedItem;
		}
		public void setSelectedItem(Object anItem) {
			_selectedItem = anItem;
		}
	}

    /**
     * subclasses which want to roll their own query interface can implement
     * this.
     */
	public interface QueryListInterface
	{
		public List getValues();
		
		public boolean isNullItem(Object item);
	}

    public Component getEditorComponent(JComponent table, Object value, boolean isSelected, int row, int column, boolean expanded, boolean leaf)
    {
        return getEditorComponent();
    }

	public Component getEditorComponent()
	{
		if (_combo == null)
		{
			// The combo is built once and reused; later calls only push the current selection into
			// it.
			_combo = new JComboBox(_model);
			// stop or cancel editing when the popup closes
			_combo.addPopupMenuListener( new PopupMenuListener()
			{
				public void popupMenuWillBecomeVisible( PopupMenuEvent e)
				{
				}
				public void popupMenuWillBecomeInvisible( PopupMenuEvent e)
				{
					// A cancel already ended the edit, so stopping it again is skipped.
					if (editingWasCancelled())
					{
						return;
					}
					stopCellEditing();
				}
				public void popupMenuCanceled( PopupMenuEvent e)
				{
					cancelCellEditing();
				}
			});
			ComboBoxUtils.addCutCopyAndPaste(_combo);
		}
		else
			_combo.setSelectedItem(_selectedItem);
        setComponentProperties(_combo);
		return _combo;
	}

	public void showPopup()
	{
		// showPopup on a combo that is not on screen would fail, so the call is skipped.
		if (!_combo.isShowing())
		{
			return;
		}

		_combo.showPopup();
	}

	public Component getRendererComponent(JComponent container, Object value, boolean isSelected, int row, int column)
	{
		// A fresh single-item model is built on every render so the box shows only the cell's
		// value.
		_renderModel = createComponentModel(value);
        if (_renderBox == null) {
			_renderBox = new JComboBox(_renderModel);
			_renderBox.setUI( new CaffeineComboBoxUI(_renderBox));
        }
        else {
        	_renderBox.setModel(_renderModel);
        }
        setComponentProperties(_renderBox);
        return _renderBox;
	}
	
    private DefaultComboBoxModel createComponentModel(Object value) {
    	DefaultComboBoxModel model = new DefaultComboBoxModel();
    	value = normalizeValue(value);
    	model.addElement(value);
		return model;
	}

	/**
	 * Converts the rendered value; null becomes an empty string.
	 * Subclasses may override this.
	 */
	protected Object normalizeValue(Object value) {
		
		if (value == null) {
			value = "";
		}
		
		return value;
	}
	
}
