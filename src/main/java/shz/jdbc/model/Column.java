/*
 * Immutable description of one table column as the generator reads it: its lowercased name, the
 * Java type chosen from its JDBC type code, and whether it is part of the primary key.
 */
package shz.jdbc.model;

public class Column {
    private final String name;
    private final Class<?> type;
    private final boolean primaryKey;

    public Column(String name, Class<?> type, boolean primaryKey) {
        this.name = name;
        this.type = type;
        this.primaryKey = primaryKey;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }
}
