/*
 * A table whose columns are the constants of an enum. Rows are maps keyed by string, column names
 * are the constant names, and each column can be mapped to an integer view id. getColumnNames and
 * getViews both index by ordinal, so position k in each array refers to the same column.
 */
package com.torvozo.appframe.data;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Table<T extends Enum<T>>
{
    private List<Map<String, ?>> rows;
    private Class<T> columns;
    /**
     * Only columns passed to mapView have an entry here.
     */
    private EnumMap<T, Integer> viewMap;

    public Table(Class<T> columns)
    {
        rows = new ArrayList<Map<String, ?>>();
        this.columns = columns;
        viewMap = new EnumMap<T, Integer>(columns);
    }

    public String[] getColumnNames()
    {
        T[] constants = columns.getEnumConstants();
        String[] keys = new String[constants.length];

        for (T k : constants)
        {
            keys[k.ordinal()] = getColumnName(k);
        }

        return keys;
    }

    public String getColumnName(T key)
    {
        return key.name();
    }

    public void mapView(T key, Integer value)
    {
        viewMap.put(key, value);
    }

    public int[] getViews()
    {
        Set<T> keys = viewMap.keySet();
        // One slot per column, in the order of getColumnNames; unmapped columns get 0.
        int[] views = new int[columns.getEnumConstants().length];

        for (T k : keys)
        {
            views[k.ordinal()] = viewMap.get(k).intValue();
        }

        return views;
    }

    public List<Map<String, ?>> getRows()
    {
        // Returns the live list, so changes a caller makes to it also change the table.
        return rows;
    }

    public TableRow<T> newRow()
    {
        TableRow<T> tr = new TableRow<T>();
        // The row needs its table before put(T, value) can turn a column into its name.
        tr.setTable(this);
        rows.add(tr);
        return tr;
    }

    public void removeAllRows()
    {
        rows.clear();
    }

}
