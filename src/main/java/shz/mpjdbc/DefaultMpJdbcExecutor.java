/*
 * Adapts the inherited JDBC executor to MyBatis-Plus entity annotations. It resolves a class to a
 * table name and schema through @TableName, and a field to a column name through @TableField. It
 * treats a field as an id when it carries @TableId or its column resolves to "id". The remaining
 * methods are convenience overloads that fill defaults (a leading 0, a fixed 1000, null columns or
 * order-bys), convert a MyBatis-Plus QueryWrapper with MpWhereWrapper.of, and delegate to the
 * inherited filter, page and selectList. Page overloads first turn a SpecialPageVo into PageInfo,
 * then wrap the result and optional mapper with SpecialPageVo.Vo.of.
 */
package shz.mpjdbc;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.sql.DataSource;

import shz.Validator;
import shz.jdbc.DefaultJdbcExecutor;
import shz.jdbc.PageInfo;
import shz.jdbc.TNP;
import shz.jdbc.sql.MultiQueryWrapper;
import shz.mpjdbc.page.SpecialPageVo;

/**
 * Each constructor passes its arguments straight to the matching DefaultJdbcExecutor constructor
 * and adds no state of its own.
 */
public class DefaultMpJdbcExecutor extends DefaultJdbcExecutor {
    public DefaultMpJdbcExecutor(DataSource dataSource) {
        super(dataSource);
    }

    public DefaultMpJdbcExecutor(String url, Properties prop, int capacity, int maxIdle) {
        super(url, prop, capacity, maxIdle);
    }

    public DefaultMpJdbcExecutor(String url, Properties prop) {
        super(url, prop);
    }

    public DefaultMpJdbcExecutor(String driverClassName, String url, String username, String password, int capacity, int maxIdle) {
        super(driverClassName, url, username, password, capacity, maxIdle);
    }

    public DefaultMpJdbcExecutor(String driverClassName, String url, String username, String password) {
        super(driverClassName, url, username, password);
    }

    public final boolean existField(Field field) {
        if (isIdField(field))
            return true;
        final TableField tableField = field.getAnnotation(TableField.class);
        return tableField == null || tableField.exist();
    }

    public final boolean isIdField(Field field) {
        return field.isAnnotationPresent(TableId.class) || "id".equalsIgnoreCase(columnName(field));
    }

    public final String columnName(Field field) {
        final TableField tableField = field.getAnnotation(TableField.class);
        return tableField != null && Validator.nonBlank(tableField.value()) ? tableField.value() : toColumnName(field.getName());
    }

    public final TNP tnp(Class<?> cls) {
        final TableName tableName = cls.getAnnotation(TableName.class);
        return tableName == null ? TNP.of().tableName(toColumnName(cls.getSimpleName())) :
                TNP.of().tableName(Validator.isBlank(tableName.value()) ? toColumnName(cls.getSimpleName()) : tableName.value()).tableSchema(tableName.schema());
    }

    /**
     * Passes 0 and 1000 as fixed arguments, and null for the parameter between the batch value and
     * orderBys; the other filter overload below goes through here with null columns and order-bys.
     */
    public final <T> List<T> filter(final Class<T> cls, Predicate<T> filter, List<String> columns, List<String> orderBys) {
        return filter(cls, 0, filter, 1000, columns, null, orderBys);
    }

    public final <T> List<T> filter(final Class<T> cls, Predicate<T> filter) {
        return filter(cls, filter, null, null);
    }

    /**
     * pageParam must be non-null because toPageInfo is called on it directly. A null wrapper is
     * still handed to MpWhereWrapper.of, as the shorter overloads rely on.
     */
    public final <T, VO> SpecialPageVo.Vo<VO> page(Class<T> cls, SpecialPageVo pageParam, Predicate<T> filter, BiFunction<T, T, Integer> comparator, List<String> columns, QueryWrapper<?> wrapper, Function<T, VO> mapper) {
        return SpecialPageVo.Vo.of(page(cls, pageParam.toPageInfo(), null, filter, comparator, 1000, columns, MpWhereWrapper.of(wrapper)), mapper);
    }

    public final <T, VO> SpecialPageVo.Vo<VO> page(Class<T> cls, SpecialPageVo pageParam, Predicate<T> filter, BiFunction<T, T, Integer> comparator, Function<T, VO> mapper) {
        // The (List<String>) cast is needed because a null fifth argument would otherwise match
        // both this columns-based overload and the one taking MultiQueryWrapper.From.
        return page(cls, pageParam, filter, comparator, (List<String>) null, null, mapper);
    }

    public final <T> SpecialPageVo.Vo<T> page(Class<T> cls, SpecialPageVo pageParam, Predicate<T> filter, BiFunction<T, T, Integer> comparator) {
        return page(cls, pageParam, filter, comparator, (List<String>) null, null, null);
    }

    public final <T, VO> SpecialPageVo.Vo<VO> page(Class<T> cls, SpecialPageVo pageParam, BiFunction<T, T, Integer> comparator, QueryWrapper<?> wrapper, Function<T, VO> mapper) {
        return page(cls, pageParam, null, comparator, (List<String>) null, wrapper, mapper);
    }

    public final <T> SpecialPageVo.Vo<T> page(Class<T> cls, SpecialPageVo pageParam, BiFunction<T, T, Integer> comparator, QueryWrapper<?> wrapper) {
        return page(cls, pageParam, null, comparator, (List<String>) null, wrapper, null);
    }

    /**
     * Joined-query variant: the From describes the tables, and the wrapper becomes the where
     * clause; false is passed for the inherited boolean flag.
     */
    public final <BO> List<BO> selectList(Class<BO> cls, MultiQueryWrapper.From from, QueryWrapper<?> wrapper, List<String> orderBys) {
        return selectList(cls, false, from, MpWhereWrapper.of(wrapper), orderBys);
    }

    public final <BO> List<BO> selectList(Class<BO> cls, MultiQueryWrapper.From from, QueryWrapper<?> wrapper) {
        return selectList(cls, from, wrapper, null);
    }

    public final <BO> PageInfo<BO> page(Class<BO> cls, PageInfo<BO> pageInfo, MultiQueryWrapper.From from, QueryWrapper<?> wrapper, List<String> orderBys) {
        return page(cls, pageInfo, false, from, MpWhereWrapper.of(wrapper), orderBys);
    }

    public final <BO> PageInfo<BO> page(Class<BO> cls, PageInfo<BO> pageInfo, MultiQueryWrapper.From from, QueryWrapper<?> wrapper) {
        return page(cls, pageInfo, from, wrapper, null);
    }

    /**
     * Like the single-class filter, but the rows come from the From join, with 0, null and 1000
     * filled in for the inherited arguments.
     */
    public final <BO> List<BO> filter(Class<BO> cls, Predicate<BO> filter, MultiQueryWrapper.From from, QueryWrapper<?> wrapper, List<String> orderBys) {
        return filter(cls, 0, null, filter, 1000, from, MpWhereWrapper.of(wrapper), orderBys);
    }

    public final <BO> List<BO> filter(Class<BO> cls, Predicate<BO> filter, MultiQueryWrapper.From from) {
        return filter(cls, filter, from, null, null);
    }

    /**
     * Join-based counterpart of the columns-based page above. No cast is needed in the overloads
     * below, because the From argument is always typed.
     */
    public final <BO, VO> SpecialPageVo.Vo<VO> page(Class<BO> cls, SpecialPageVo pageParam, Predicate<BO> filter, BiFunction<BO, BO, Integer> comparator, MultiQueryWrapper.From from, QueryWrapper<?> wrapper, Function<BO, VO> mapper) {
        return SpecialPageVo.Vo.of(page(cls, pageParam.toPageInfo(), null, filter, comparator, 1000, from, MpWhereWrapper.of(wrapper)), mapper);
    }

    public final <BO, VO> SpecialPageVo.Vo<VO> page(Class<BO> cls, SpecialPageVo pageParam, Predicate<BO> filter, BiFunction<BO, BO, Integer> comparator, MultiQueryWrapper.From from, Function<BO, VO> mapper) {
        return page(cls, pageParam, filter, comparator, from, null, mapper);
    }

    public final <BO> SpecialPageVo.Vo<BO> page(Class<BO> cls, SpecialPageVo pageParam, Predicate<BO> filter, BiFunction<BO, BO, Integer> comparator, MultiQueryWrapper.From from) {
        return page(cls, pageParam, filter, comparator, from, null, null);
    }

    public final <BO, VO> SpecialPageVo.Vo<VO> page(Class<BO> cls, SpecialPageVo pageParam, BiFunction<BO, BO, Integer> comparator, MultiQueryWrapper.From from, QueryWrapper<?> wrapper, Function<BO, VO> mapper) {
        return page(cls, pageParam, null, comparator, from, wrapper, mapper);
    }

    public final <BO> SpecialPageVo.Vo<BO> page(Class<BO> cls, SpecialPageVo pageParam, BiFunction<BO, BO, Integer> comparator, MultiQueryWrapper.From from, QueryWrapper<?> wrapper) {
        return page(cls, pageParam, null, comparator, from, wrapper, null);
    }
}
