// Stand-in of the host platform: one row of a data set; null values stay null.
package kd.bos.algo;

public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String name) {
        return values[rowMeta.indexOf(name)];
    }

    public String getString(String name) {
        return (String) get(name);
    }

    public Long getLong(String name) {
        return (Long) get(name);
    }

    public Integer getInteger(String name) {
        return (Integer) get(name);
    }
}
