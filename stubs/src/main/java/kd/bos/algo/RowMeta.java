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
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
