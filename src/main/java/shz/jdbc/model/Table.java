/*
 * Pairs a table name with its columns in metadata order; the list passed in is kept as given, not
 * copied.
 */
package shz.jdbc.model;

import java.util.List;

public class Table {
    private final String name;
    private final List<Column> columns;

    public Table(String name, List<Column> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public List<Column> getColumns() {
        return columns;
    }
}
