// Stand-in of the host platform: the fields of a data set's rows.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(field -> field.name).toArray(String[]::new);
    }

    int indexOf(String name) {
        return Arrays.asList(getFieldNames()).indexOf(name);
    }
}
