// Stand-in of the host platform: an open transaction, committed when the handle closes.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    TXHandle() {
    }

    @Override
    public void close() {
        Connection connection = DB.getConnection();
        try {
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
