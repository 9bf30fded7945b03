/*
 * Exposes an in-memory list of rows as an Android Cursor, where each row is an ArrayList whose
 * items line up with the column names. The constructor makes sure an "_id" column exists,
 * appending one with the row index as its value when absent. The typed getters read the row at
 * AbstractCursor's current position mPos and convert numeric items through Number.
 */
package com.syvorio.wowreader.update;

import android.database.AbstractCursor;

import java.util.ArrayList;

public class ArrayListCursor extends AbstractCursor
{
    private String[] columnNames;
    private ArrayList[] rows;

    /**
     * Rows are stored as the caller's own lists, so adding ids changes them. Example: columns
     * {"title","size"} become {"title","size","_id"} and the row at index 2 gets Long 2 appended
     * as its third item.
     */
    public ArrayListCursor(String[] columnNames, ArrayList rows)
    {
        boolean foundID = false;
        for (int i = 0, count = columnNames.length; i < count; i++) {
             // Matching ignores case, so "_ID" or "_Id" also counts as the id column, and then no
             // values are appended.
             if (columnNames[i].compareToIgnoreCase("_id") == 0)
             {
                  this.columnNames = columnNames;
                  foundID = true;
                  break;
             }
        }
        if (!foundID) {
             int len = columnNames.length;
             this.columnNames = new String[len + 1];
             System.arraycopy(columnNames, 0, this.columnNames, 0, columnNames.length);
             this.columnNames[len] = "_id";
        }

        int size = rows.size();
        this.rows = new ArrayList[size];

        for (int i=0; i<size; i++) {
           // Every element of rows must be an ArrayList; anything else throws ClassCastException
           // here.
           this.rows[i] = (ArrayList)rows.get(i);
           if (!foundID)
                //增加id数据
                this.rows[i].add(Long.valueOf(i));
        }
    }

    public int getCount()
    {
        return rows.length;
    }

    public String [] getColumnNames()
    {
        return columnNames;
    }

    @Override
    public String getString(int column)
    {
        // mPos is moved by AbstractCursor's move methods; at the before-first position (-1) or
        // past the end, the array access throws.
        Object value = rows[mPos].get(column);
        return value == null ? null : value.toString();
    }

    public short getShort(int column)
    {
        // The item must be a Number: a null item throws NullPointerException and a String throws
        // ClassCastException, so check isNull first. Wider values are narrowed, e.g. 70000 becomes
        // 4464.
        return ((Number) rows[mPos].get(column)).shortValue();
    }

    public int getInt(int column)
    {
        return ((Number) rows[mPos].get(column)).intValue();
    }

    public long getLong(int column)
    {
        return ((Number) rows[mPos].get(column)).longValue();
    }

    public float getFloat(int column)
    {
        return ((Number) rows[mPos].get(column)).floatValue();
    }

    public double getDouble(int column)
    {
        return ((Number) rows[mPos].get(column)).doubleValue();
    }

    public boolean isNull(int column)
    {
        return rows[mPos].get(column) == null;
    }
}
