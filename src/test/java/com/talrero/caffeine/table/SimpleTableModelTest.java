/*
 * Checks column classes and change events of the table model behind CaffeineTable, and the undo of
 * a column removal in a StringListTable, which needs a display and is skipped without one.
 */
package com.talrero.caffeine.table;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import com.talrero.caffeine.ApplicationMediator;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table model behind CaffeineTable: column classes of empty or null cells, and edits told to
 * the table's listeners; a ToolBarTable's column removal taken back by undo.
 */
public class SimpleTableModelTest
{
    @BeforeClass
    public static void useTheDisplayWhereThereIsOne()
    {
        // Where DISPLAY is set, headless mode is turned off before AWT reads it, so the Swing test
        // can run.
        if (System.getenv("DISPLAY") != null) {
            System.setProperty("java.awt.headless", "false");
        }
    }

    @Test
    public void columnsWithoutAFirstValueAreOfObjectsAndAnEditIsToldToTheListeners()
    {
        String[] names = { "name", "count" };
        boolean[] editable = { true, true };
        // The column class comes from the first row: an empty model or a null cell gives Object,
        // and the Integer cell gives Integer.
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
        // Exactly one change event is expected, naming row 0 and column 0.
        model.setValueAt("a", 0, 0);
        assertEquals(1, events.size());
        assertEquals(0, events.get(0).getFirstRow());
        assertEquals(0, events.get(0).getColumn());
    }

    @Test
    public void undoOfRemovingTheOnlyColumnBringsBackTheColumnWithItsRows()
    {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // The application mediator is created before the table is built.
        ApplicationMediator.create();
        StringListTable table = new StringListTable();
        table.setData(new String[] { "a", "b" }, "name");
        table.setColumnSelectionInterval(0, 0);
        table.gRemoveColumnAction.actionPerformed(null);
        // Removing the only column leaves no rows; undo must restore the column with both rows in
        // order.
        assertEquals(0, table.getRowCount());
        table.gUndoManager.undo();
        assertEquals(1, table.getColumnCount());
        assertEquals(2, table.getRowCount());
        assertEquals("b", table.getValueAt(1, 0));
    }
}
