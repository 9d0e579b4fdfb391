/*
 * Turns a MyBatis-Plus QueryWrapper's condition into plain JDBC form. Only the normal condition
 * segment is read. Each named parameter placeholder in that segment is looked up in the wrapper's
 * value map in textual order, and every placeholder is then replaced by ?, so the params list
 * lines up with the question marks.
 */
package shz.mpjdbc;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shz.jdbc.sql.WhereWrapper;

public final class MpWhereWrapper implements WhereWrapper {
    /**
     * Captures the parameter key and skips any trailing options up to the closing brace.
     */
    private static final Pattern PARAM = Pattern.compile("#\\{ew\\.paramNameValuePairs\\.(\\w+)[^}]*}");
    private final List<Object> params = new ArrayList<>();
    private final String sql;

    private MpWhereWrapper(QueryWrapper<?> wrapper) {
        final Matcher matcher = PARAM.matcher(wrapper.getExpression().getNormal().getSqlSegment());
        while (matcher.find()) params.add(wrapper.getParamNameValuePairs().get(matcher.group(1)));
        // replaceAll resets the matcher first, so reusing it after the find loop still rewrites
        // every placeholder.
        sql = matcher.replaceAll("?");
    }

    public static MpWhereWrapper of(QueryWrapper<?> wrapper) {
        // A null wrapper gives null, which the executor treats as no WHERE clause.
        return wrapper == null ? null : new MpWhereWrapper(wrapper);
    }

    @Override
    public String sql() {
        return sql;
    }

    @Override
    public List<?> params() {
        return params;
    }
}
