// Stand-in of the host platform: a named, typed field of a data set.
package kd.bos.algo;

public class Field {
    final String name;
    final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }
}
