// Stand-in of the host platform's query service: turns an entity, a select list and QFilters into
// one SQL select on the H2 tables. An entry name joins its table, a basedata field followed by
// another field joins the base entity's table, "id" and "seq" are the current table's fid and fseq.
package kd.bos.servicehelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        DataSet dataSet = queryDataSet(null, entityName, selectFields, filters, null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            DynamicObject object = result.addNew();
            for (String name : names) {
                object.set(name, row.get(name));
            }
        }
        return result;
    }

    /**
     * The orderBys argument is never read in this stub, so rows come back in whatever order the
     * database returns, whereas the platform's queryDataSet sorts the result by it.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        EntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        Map<String, String> joins = new LinkedHashMap<>();
        List<String> columns = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String select : selectFields.split(",")) {
            String[] pathAndAlias = select.trim().split("\\s+as\\s+");
            columns.add(column(type, pathAndAlias[0], joins));
            names.add(pathAndAlias[pathAndAlias.length - 1]);
        }
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder(" where 1 = 1");
        for (QFilter filter : filters) {
            where.append(" and ").append(filter.toSql(path -> column(type, path, joins), params));
        }
        String sql = "select " + String.join(",", columns) + " from " + type.getTable() + " t"
                + String.join("", joins.values()) + where;
        try (PreparedStatement statement = DB.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                Field[] fields = new Field[names.size()];
                for (int i = 0; i < fields.length; i++) {
                    int sqlType = metaData.getColumnType(i + 1);
                    fields[i] = new Field(names.get(i), sqlType == Types.BIGINT ? DataType.LongType
                            : sqlType == Types.INTEGER ? DataType.IntegerType : DataType.StringType);
                }
                DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
                while (resultSet.next()) {
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = resultSet.getObject(i + 1);
                    }
                    builder.append(values);
                }
                return builder.build();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** The column of a field path, adding to joins the tables that the path passes through. */
    private static String column(EntityType type, String path, Map<String, String> joins) {
        String[] parts = path.split("\\.");
        String alias = "t";
        for (int i = 0; ; i++) {
            EntityType entry = type.getEntries().get(parts[i]);
            IDataEntityProperty field = type.getAllFields().get(parts[i]);
            String column = alias + '.' + (field == null ? "f" + parts[i] : field.getAlias());
            boolean joinsBase = field != null && field.getBaseEntityName() != null && i + 1 < parts.length
                    && !(i + 2 == parts.length && "id".equals(parts[i + 1]));
            if (entry == null && !joinsBase) {
                return column;
            }
            String next = alias + '_' + parts[i];
            if (entry != null) {
                type = entry;
                joins.putIfAbsent(next, " left join " + type.getTable() + ' ' + next + " on " + next + ".fparentid = " + alias + ".fid");
            } else {
                type = MetadataServiceHelper.getDataEntityType(field.getBaseEntityName());
                joins.putIfAbsent(next, " left join " + type.getTable() + ' ' + next + " on " + next + ".fid = " + column);
            }
            alias = next;
        }
    }
}
