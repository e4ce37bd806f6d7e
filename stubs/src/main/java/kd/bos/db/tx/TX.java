// Stand-in of the host platform's transactions on the H2 connection.
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
    public static TXHandle requiresNew() {
        try {
            DB.getConnection().setAutoCommit(false);
            return new TXHandle();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
