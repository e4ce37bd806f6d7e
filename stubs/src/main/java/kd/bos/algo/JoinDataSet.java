// Stand-in of the host platform: a left join of two data sets; every left row is kept, with each
// matching right row or with nulls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Field> fields = new ArrayList<>();
        for (String name : leftFields) {
            fields.add(left.getRowMeta().fields[left.getRowMeta().indexOf(name)]);
        }
        for (String name : rightFields) {
            fields.add(right.getRowMeta().fields[right.getRowMeta().indexOf(name)]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row leftRow : left) {
            boolean matched = false;
            for (Row rightRow : right) {
                if (keys.stream().allMatch(key -> Objects.equals(leftRow.get(key[0]), rightRow.get(key[1])))) {
                    rows.add(joinValues(leftRow, rightRow));
                    matched = true;
                }
            }
            if (!matched) {
                rows.add(joinValues(leftRow, null));
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    private Object[] joinValues(Row leftRow, Row rightRow) {
        Object[] values = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            values[i] = leftRow.get(leftFields[i]);
        }
        for (int i = 0; i < rightFields.length; i++) {
            values[leftFields.length + i] = rightRow == null ? null : rightRow.get(rightFields[i]);
        }
        return values;
    }
}
