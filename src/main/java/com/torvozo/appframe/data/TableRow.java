/*
 * A row map for Table that also accepts enum columns and converts each one to its column name
 * through the owning table. setTable must therefore be called before put(T, Object).
 */
package com.torvozo.appframe.data;

import java.util.HashMap;
import java.util.Map;

public class TableRow<T extends Enum<T>> extends HashMap<String, Object>
{
    private Table<T> table;

    public void setTable(Table<T> table)
    {
        this.table = table;
    }

    public Table<T> getTable()
    {
        return table;
    }

    public void put(T field, Object value)
    {
        super.put(table.getColumnName(field), value);
    }

    public Map<String, Object> toMap()
    {
        // Returns this same map, not a copy.
        return this;
    }
}
