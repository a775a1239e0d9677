package com.talrero.caffeine.table;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

/**
 * The table model behind CaffeineTable: column classes of empty or null cells, and edits told to
 * the table's listeners.
 */
public class SimpleTableModelTest
{
    @Test
    public void columnsWithoutAFirstValueAreOfObjectsAndAnEditIsToldToTheListeners()
    {
        String[] names = { "name", "count" };
        boolean[] editable = { true, true };
        assertEquals(Object.class, new SimpleTableModel(new Object[0][], names, editable).getColumnClass(0));
        SimpleTableModel model = new SimpleTableModel(new Object[][] { { null, Integer.valueOf(1) } }, names, editable);
        assertEquals(Object.class, model.getColumnClass(0));
        assertEquals(Integer.class, model.getColumnClass(1));
        final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
        model.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                events.add(e);
            }
        });
        model.setValueAt("a", 0, 0);
        assertEquals(1, events.size());
        assertEquals(0, events.get(0).getFirstRow());
        assertEquals(0, events.get(0).getColumn());
    }
}
