/*
 * Runs reflective SELECT queries through a DataSource and maps the rows onto plain Java objects.
 * The sql method renders the select list from the class's non-static fields (or from explicit
 * columns), a FROM clause naming one table or a MultiQueryWrapper join, and an optional WHERE and
 * ORDER BY. execute then binds the where parameters, and rows maps each result column back to a
 * field by its label. Paging either runs a COUNT query plus LIMIT/OFFSET in the database, or loads
 * every matching row and filters, sorts and slices it in Java. tnp, columnName and existField can
 * be overridden to change the naming.
 */
package shz.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.util.ReflectionUtils;

import shz.Validator;
import shz.id.IdProducer;
import shz.jdbc.sql.MultiQueryWrapper;
import shz.jdbc.sql.WhereWrapper;

public class DefaultJdbcExecutor implements JdbcExecutor {
    /**
     * Either supplied by the caller or a DBCP BasicDataSource built by the other constructors;
     * size and the Properties constructor cast to BasicDataSource, which holds only on those
     * constructor paths.
     */
    protected final DataSource dataSource;
    protected IdProducer<?, ?> idProducer;

    public DefaultJdbcExecutor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DefaultJdbcExecutor(String url, Properties prop, int capacity, int maxIdle) {
        this(url, prop);
        size(capacity, maxIdle);
    }

    public DefaultJdbcExecutor(String url, Properties prop) {
        // The driver class, user and password stay null here; each entry of prop is then handed to
        // the pool as a connection property.
        this(null, url, null, null);
        prop.stringPropertyNames().forEach(name -> ((BasicDataSource) dataSource).addConnectionProperty(name, prop.getProperty(name)));
    }

    public DefaultJdbcExecutor(String driverClassName, String url, String username, String password, int capacity, int maxIdle) {
        this(driverClassName, url, username, password);
        size(capacity, maxIdle);
    }

    public DefaultJdbcExecutor(String driverClassName, String url, String username, String password) {
        this(new BasicDataSource());
        final BasicDataSource pool = (BasicDataSource) dataSource;
        pool.setDriverClassName(driverClassName);
        pool.setUrl(url);
        pool.setUsername(username);
        pool.setPassword(password);
    }

    /**
     * capacity becomes the pool's maximum number of open connections, and maxIdle its maximum
     * number of idle ones.
     */
    private void size(int capacity, int maxIdle) {
        ((BasicDataSource) dataSource).setMaxTotal(capacity);
        ((BasicDataSource) dataSource).setMaxIdle(maxIdle);
    }

    public void setIdProducer(IdProducer<?, ?> idProducer) {
        this.idProducer = idProducer;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public String toColumnName(String name) {
        // Inserts an underscore before each capital that follows a lowercase letter or digit, then
        // lowercases the result: userName gives user_name, and UserDeptBo gives user_dept_bo.
        return name.replaceAll("(?<=[a-z0-9])([A-Z])", "_$1").toLowerCase();
    }

    /**
     * Decides which non-static fields take part in the select list and in row mapping; by default
     * every field is kept.
     */
    public boolean existField(Field field) {
        return true;
    }

    public String columnName(Field field) {
        return toColumnName(field.getName());
    }

    /**
     * By default the table is the snake-cased simple class name with no schema, so User maps to
     * user.
     */
    public TNP tnp(Class<?> cls) {
        return TNP.of().tableName(toColumnName(cls.getSimpleName()));
    }

    public <T> List<T> filter(Class<T> cls, int limit, Predicate<T> filter, int fetchSize, List<String> columns, WhereWrapper where, List<String> orderBys) {
        // A limit of 0 or less means no limit; otherwise the limit counts only rows the predicate
        // accepts.
        return execute(sql(cls, false, columns, table(cls), where, orderBys), where, fetchSize, rs -> rows(cls, rs, limit, filter));
    }

    public <T> PageInfo<T> page(Class<T> cls, PageInfo<T> pageInfo, Boolean distinct, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize, List<String> columns, WhereWrapper where) {
        // Every matching row is loaded and filtered in Java before the in-memory slice, so total
        // counts the accepted rows, not the rows the database matched.
        return page(pageInfo, comparator, execute(sql(cls, distinct, columns, table(cls), where, null), where, fetchSize, rs -> rows(cls, rs, 0, filter)));
    }

    public <T> List<T> selectList(Class<T> cls, boolean distinct, MultiQueryWrapper.From from, WhereWrapper where, List<String> orderBys) {
        return filter(cls, 0, distinct, null, 0, from, where, orderBys);
    }

    public <T> PageInfo<T> page(Class<T> cls, PageInfo<T> pageInfo, boolean distinct, MultiQueryWrapper.From from, WhereWrapper where, List<String> orderBys) {
        // Database-side paging applies no Java filter. The count wraps the full query, ORDER BY
        // included, as a derived table. LIMIT and OFFSET come last, so their values follow the
        // where values in the bound array. For example, pageNum 2 with pageSize 3 binds LIMIT 3
        // OFFSET 3.
        final String sql = sql(cls, distinct, null, from.sql(this::table), where, orderBys);
        pageInfo.total = execute("SELECT COUNT(*) FROM (" + sql + ") t", where, 0, rs -> rs.next() ? rs.getLong(1) : 0L);
        pageInfo.data = execute(sql + " LIMIT ? OFFSET ?", where, 0, rs -> rows(cls, rs, 0, null), pageInfo.pageSize, (pageInfo.pageNum - 1) * pageInfo.pageSize);
        return pageInfo;
    }

    public <T> List<T> filter(Class<T> cls, int limit, Boolean distinct, Predicate<T> filter, int fetchSize, MultiQueryWrapper.From from, WhereWrapper where, List<String> orderBys) {
        return execute(sql(cls, distinct, null, from.sql(this::table), where, orderBys), where, fetchSize, rs -> rows(cls, rs, limit, filter));
    }

    public <T> PageInfo<T> page(Class<T> cls, PageInfo<T> pageInfo, Boolean distinct, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize, MultiQueryWrapper.From from, WhereWrapper where) {
        return page(pageInfo, comparator, filter(cls, 0, distinct, filter, fetchSize, from, where, null));
    }

    private <T> PageInfo<T> page(PageInfo<T> pageInfo, BiFunction<T, T, Integer> comparator, List<T> rows) {
        // Sorting comes before slicing, so the page is cut from the ordered list; with a null
        // comparator the query's own order is kept.
        if (comparator != null) rows.sort(comparator::apply);
        // pageNum is 1-based. With 4 rows, pageNum 2 and pageSize 3, start is 3 and the page holds
        // one row; pageNum 5 clamps start to 4 and gives an empty page. A pageNum below 1 makes
        // start negative, and subList then throws.
        final int start = Math.min(rows.size(), (pageInfo.pageNum - 1) * pageInfo.pageSize);
        pageInfo.total = rows.size();
        pageInfo.data = new ArrayList<>(rows.subList(start, Math.min(rows.size(), start + pageInfo.pageSize)));
        return pageInfo;
    }

    private String table(Class<?> cls) {
        final TNP tnp = tnp(cls);
        // A blank schema leaves the table name unqualified; otherwise the result is schema.table.
        return Validator.isBlank(tnp.tableSchema) ? tnp.tableName : tnp.tableSchema + "." + tnp.tableName;
    }

    private String sql(Class<?> cls, Boolean distinct, List<String> columns, String source, WhereWrapper where, List<String> orderBys) {
        // With no explicit columns, each field is selected as its column aliased to the field
        // name, for example user_name AS userName, so rows can match labels by field name. Blank
        // where text drops the WHERE keyword entirely.
        return (Boolean.TRUE.equals(distinct) ? "SELECT DISTINCT " : "SELECT ")
                + (columns == null || columns.isEmpty() ? fields(cls).stream().map(f -> columnName(f) + " AS " + f.getName()).collect(Collectors.joining(", ")) : String.join(", ", columns))
                + " FROM " + source + (where == null || Validator.isBlank(where.sql()) ? "" : " WHERE " + where.sql())
                + (orderBys == null || orderBys.isEmpty() ? "" : " ORDER BY " + String.join(", ", orderBys));
    }

    private List<Field> fields(Class<?> cls) {
        final List<Field> fields = new ArrayList<>();
        // ReflectionUtils.doWithFields visits the fields of cls and of its superclasses, so
        // inherited fields such as BaseEntity's are included.
        ReflectionUtils.doWithFields(cls, fields::add, field -> !Modifier.isStatic(field.getModifiers()) && existField(field));
        return fields;
    }

    private <T> List<T> rows(Class<T> cls, ResultSet rs, int limit, Predicate<T> filter) throws SQLException {
        final List<Field> fields = fields(cls);
        final Field[] targets = new Field[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < targets.length; ++i) {
            // Labels, not column names, are read so that AS aliases are honoured. Each label is
            // matched to a field by field name or by column name, ignoring case; when several
            // fields match, the last one in the list wins, and an unmatched column stays null and
            // is skipped.
            final String label = rs.getMetaData().getColumnLabel(i + 1);
            for (Field field : fields)
                if (field.getName().equalsIgnoreCase(label) || columnName(field).equalsIgnoreCase(label)) ReflectionUtils.makeAccessible(targets[i] = field);
        }
        final List<T> result = new ArrayList<>();
        // The limit is checked before rs.next(), so no extra row is read once the limit is
        // reached.
        while ((limit <= 0 || result.size() < limit) && rs.next()) {
            // BeanUtils needs a no-argument constructor, but it may be package-private, as User's
            // is.
            final T t = BeanUtils.instantiateClass(cls);
            // A field whose declared type is Object, such as BaseEntity's erased id, takes
            // whatever getObject returns; any other field asks the driver to convert the value to
            // its own type.
            for (int i = 0; i < targets.length; ++i)
                if (targets[i] != null)
                    ReflectionUtils.setField(targets[i], t, targets[i].getType() == Object.class ? rs.getObject(i + 1) : rs.getObject(i + 1, targets[i].getType()));
            if (filter == null || filter.test(t)) result.add(t);
        }
        return result;
    }

    private <R> R execute(String sql, WhereWrapper where, int fetchSize, ResultSetExtractor<R> extractor, Object... more) {
        // A template is built on every call so the fetch size applies to that query alone. Spring
        // rethrows any SQLException as an unchecked DataAccessException.
        final JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        jdbcTemplate.setFetchSize(fetchSize);
        // Where parameters are bound first, then the extra values, matching the order of
        // placeholders in the SQL text.
        return jdbcTemplate.query(sql, extractor, Stream.concat(where == null ? Stream.empty() : where.params().stream(), Stream.of(more)).toArray());
    }
}
