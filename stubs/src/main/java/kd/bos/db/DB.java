// Stand-in of the host platform's database access: one in-memory H2 database, its tables and id
// sequences made on first use from the entity metadata.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kd.bos.servicehelper.MetadataServiceHelper;

public class DB {
    private static final Connection CONNECTION = open();

    private static Connection open() {
        try {
            Connection connection = DriverManager.getConnection("jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1");
            try (Statement statement = connection.createStatement()) {
                for (String sql : MetadataServiceHelper.getTableSql()) {
                    statement.execute(sql);
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection that every query, batch and transaction of the stand-in uses. */
    public static Connection getConnection() {
        return CONNECTION;
    }

    /**
     * The route argument is ignored and every batch runs on the one H2 connection, whereas the
     * platform sends it to the database of the route.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement statement = CONNECTION.prepareStatement(sql)) {
            for (Object[] values : params) {
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, values[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ids are drawn from the table's H2 sequence, which starts at 100000, and not from the
     * platform's own id service.
     */
    public static long[] genLongIds(String table, int count) {
        try (PreparedStatement statement = CONNECTION.prepareStatement(
                "select next value for " + table + "_seq from system_range(1, ?)")) {
            statement.setInt(1, count);
            long[] ids = new long[count];
            try (ResultSet resultSet = statement.executeQuery()) {
                for (int i = 0; resultSet.next(); i++) {
                    ids[i] = resultSet.getLong(1);
                }
            }
            return ids;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long genLongId(String table) {
        return genLongIds(table, 1)[0];
    }
}
