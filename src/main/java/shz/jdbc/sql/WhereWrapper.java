/*
 * Condition text without the WHERE keyword, plus its values in placeholder order.
 */
package shz.jdbc.sql;

import java.util.List;

public interface WhereWrapper {
    String sql();

    List<?> params();
}
