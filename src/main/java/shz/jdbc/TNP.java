/*
 * Fluent holder for a table name and an optional schema; a blank schema leaves the table name
 * unqualified.
 */
package shz.jdbc;

public class TNP {
    String tableName;
    String tableSchema;

    public static TNP of() {
        return new TNP();
    }

    public TNP tableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public TNP tableSchema(String tableSchema) {
        this.tableSchema = tableSchema;
        return this;
    }
}
