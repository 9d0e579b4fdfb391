/*
 * Generates Java sources for database tables from JDBC metadata. For each table name, generate
 * reads the primary key and column metadata over a fresh connection, builds a Table, and closes
 * the connection. It then writes four files: an entity, a mapper interface, a service interface
 * and a service implementation. write collects the imports that the declaration hooks add into a
 * sorted set before it assembles the package line, the imports and the body. The protected hooks
 * return plain declarations with no annotations and can be overridden to change names, annotations
 * and supertypes.
 */
package shz.jdbc.generator;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import shz.jdbc.JdbcExecutor;
import shz.jdbc.model.Column;
import shz.jdbc.model.Table;

public class DefaultGenerator {
    /**
     * Generated packages are basePackage.moduleName.subPackage, so com.acme, crm and service.impl
     * give com.acme.crm.service.impl.
     */
    protected final String basePackage, moduleName;
    private final JdbcExecutor jdbcExecutor;

    public DefaultGenerator(String basePackage, String moduleName, JdbcExecutor jdbcExecutor) {
        this.basePackage = basePackage;
        this.moduleName = moduleName;
        this.jdbcExecutor = jdbcExecutor;
    }

    public void generate(String dir, String... tableNames) throws SQLException, IOException {
        for (String tableName : tableNames) {
            final List<Column> columns = new ArrayList<>();
            try (Connection conn = jdbcExecutor.getConnection()) {
                final DatabaseMetaData md = conn.getMetaData();
                // Metadata lookups must use the stored spelling, so on a database that folds
                // unquoted names to upper case, crm_customer is looked up as CRM_CUSTOMER.
                final String stored = md.storesUpperCaseIdentifiers() ? tableName.toUpperCase() : tableName;
                final Set<String> keys = new HashSet<>();
                // Primary keys are read into a set first so that each column can be flagged while
                // the column rows are read.
                try (ResultSet pk = md.getPrimaryKeys(null, null, stored); ResultSet rs = md.getColumns(null, null, stored, null)) {
                    while (pk.next()) keys.add(pk.getString("COLUMN_NAME"));
                    // Key membership is tested with the raw COLUMN_NAME, before lowercasing,
                    // because the set holds the database's spelling.
                    while (rs.next())
                        columns.add(new Column(rs.getString("COLUMN_NAME").toLowerCase(), javaType(rs.getInt("DATA_TYPE")), keys.contains(rs.getString("COLUMN_NAME"))));
                }
            }
            final Table table = new Table(tableName, columns);
            final String className = className(table);
            // Each file gets its own import set, so an import added for one output never leaks
            // into another.
            write(dir, "domain.entity", className, imports -> entity(table, imports));
            write(dir, "mapper", className + "Mapper", imports -> mapperClass(table, imports) + " {\n}\n");
            write(dir, "service", className + "Service", imports -> serviceClass(table, imports) + " {\n}\n");
            write(dir, "service.impl", className + "ServiceImpl", imports -> serviceImplClass(table, imports) + " {\n}\n");
        }
    }

    /**
     * Maps JDBC type codes to boxed Java types; any code not listed, such as VARCHAR, becomes
     * String.
     */
    private static Class<?> javaType(int type) {
        switch (type) {
            case Types.BIGINT: return Long.class;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return Integer.class;
            case Types.DECIMAL: case Types.NUMERIC: return BigDecimal.class;
            case Types.DATE: return LocalDate.class;
            case Types.TIMESTAMP: return LocalDateTime.class;
            case Types.BOOLEAN: case Types.BIT: return Boolean.class;
            case Types.DOUBLE: case Types.FLOAT: return Double.class;
            default: return String.class;
        }
    }

    private String entity(Table table, Set<String> imports) {
        final String annotation = tableAnnotation(table, imports);
        String body = (annotation == null ? "" : annotation + "\n") + entityClass(table, imports) + " {\n";
        for (Column column : table.getColumns()) {
            final String fieldName = camel(column.getName());
            if (ignoreField(fieldName)) continue;
            final String fieldAnnotation = column.isPrimaryKey() ? idAnnotation(table, imports) : columnAnnotation(table, column, imports);
            // Types outside java.lang need an import, so java.time.LocalDate adds one and Long or
            // String add none; the TreeSet removes duplicates.
            if (!column.getType().getName().startsWith("java.lang.")) imports.add("import " + column.getType().getName() + ";");
            body += (fieldAnnotation == null ? "" : "    " + fieldAnnotation + "\n") + "    private " + column.getType().getSimpleName() + " " + fieldName + ";\n";
        }
        return body + "}\n";
    }

    private void write(String dir, String subPackage, String className, Function<Set<String>, String> declaration) throws IOException {
        final Set<String> imports = new TreeSet<>();
        // The declaration runs before the header is built, so the imports its hooks add appear in
        // the file.
        final String body = declaration.apply(imports);
        final String pkg = basePackage + "." + moduleName + "." + subPackage;
        // The package is turned into directories under dir, giving for example
        // target/gen/com/acme/crm/service/impl/CrmCustomerServiceImpl.java.
        final Path file = Paths.get(dir, pkg.replace('.', '/'), className + ".java");
        Files.createDirectories(file.getParent());
        Files.write(file, ("package " + pkg + ";\n\n" + (imports.isEmpty() ? "" : String.join("\n", imports) + "\n\n") + body).getBytes(StandardCharsets.UTF_8));
    }

    private static String camel(String name) {
        final StringBuilder sb = new StringBuilder();
        // Uppercases each character that follows an underscore and then removes all underscores:
        // user_name gives userName. A doubled underscore adds nothing extra, and a trailing one is
        // dropped.
        for (int i = 0; i < name.length(); ++i)
            sb.append(i > 0 && name.charAt(i - 1) == '_' ? Character.toUpperCase(name.charAt(i)) : name.charAt(i));
        return sb.toString().replace("_", "");
    }

    protected String tableName(Table table) {
        return table.getName();
    }

    protected String className(Table table) {
        final String name = camel(tableName(table));
        // The camel-cased name must be non-empty, or charAt(0) throws; crm_customer gives
        // CrmCustomer.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    protected String columnName(Table table, Column column, boolean withTableName) {
        return withTableName ? tableName(table) + "." + column.getName() : column.getName();
    }

    /**
     * Returning true for a camel-cased field name leaves that column out of the entity.
     */
    protected boolean ignoreField(String fieldName) {
        return false;
    }

    /**
     * A non-null result is written on its own line above the entity declaration; the same applies
     * to the field-level annotation hooks.
     */
    protected String tableAnnotation(Table table, Set<String> imports) {
        return null;
    }

    protected String entityClass(Table table, Set<String> imports) {
        return "public class " + className(table);
    }

    protected String idAnnotation(Table table, Set<String> imports) {
        return null;
    }

    protected String columnAnnotation(Table table, Column column, Set<String> imports) {
        return null;
    }

    protected String mapperClass(Table table, Set<String> imports) {
        return "public interface " + className(table) + "Mapper";
    }

    protected String serviceClass(Table table, Set<String> imports) {
        return "public interface " + className(table) + "Service";
    }

    protected String serviceImplClass(Table table, Set<String> imports) {
        // The service interface lives in a sibling package, so the implementation must import it.
        imports.add("import " + basePackage + "." + moduleName + ".service." + className(table) + "Service;");
        return "public class " + className(table) + "ServiceImpl implements " + className(table) + "Service";
    }
}
