// Stand-in of the host platform: the types of data set fields.
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, StringType
}
