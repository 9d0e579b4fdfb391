/*
 * Hands out JDBC connections; DefaultGenerator reads metadata through them and closes each one.
 */
package shz.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface JdbcExecutor {
    Connection getConnection() throws SQLException;
}
