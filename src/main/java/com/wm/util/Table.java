/*
 * Holds column names and a Vector of Object[] rows, both as public fields, and turns each row into
 * an IData record.
 */
package com.wm.util;

import com.wm.data.IData;

import java.io.Serializable;
import java.util.Vector;

/**
 * Rows of values under named columns.
 */
public class Table implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String[] cols;
    public Vector rows = new Vector();

    public Table()
    {
    }

    public Table(String[] cols)
    {
        this.cols = cols;
    }

    public void addRow(Object[] row)
    {
        rows.addElement(row);
    }

    public Object[] getRow(int index)
    {
        // An element put straight into rows that is not an Object[] throws ClassCastException
        // here.
        return (Object[]) rows.elementAt(index);
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public String[] getColumnNames()
    {
        return cols;
    }

    /**
     * Each row as an IData keyed by the column names.
     */
    public IData[] getValues()
    {
        IData[] v = new IData[rows.size()];
        for (int i = 0; i < v.length; i++)
        {
            Object[] row = getRow(i);
            Values r = new Values();
            // Cells are matched to columns by position, so a short row gets null for the missing
            // cells and extra cells are dropped. For cols {"id","name"} and row {7}, the record is
            // id=7, name=null.
            for (int j = 0; cols != null && j < cols.length; j++)
                r.put(cols[j], row != null && j < row.length ? row[j] : null);
            v[i] = r;
        }
        return v;
    }
}
